// Stand-in for the host platform's Algo API: the column types of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

public final class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    /** Values of no known type; they are kept as they are. */
    public static final DataType ObjectType = new DataType("Object");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type of a Java value; null gives StringType. */
    public static DataType of(Object value) {
        if (value == null || value instanceof String || value instanceof Character) {
            return StringType;
        }
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        }
        if (value instanceof BigDecimal || value instanceof BigInteger) {
            return BigDecimalType;
        }
        if (value instanceof Double || value instanceof Float) {
            return DoubleType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof Timestamp) {
            return TimestampType;
        }
        if (value instanceof Date) {
            return DateType;
        }
        return ObjectType;
    }

    /** The type named in {@code Cast(x as Name)}, or null. */
    static DataType named(String name) {
        switch (name.toLowerCase()) {
            case "string": case "varchar": case "char": return StringType;
            case "long": case "bigint": return LongType;
            case "integer": case "int": return IntegerType;
            case "bigdecimal": case "decimal": case "numeric": return BigDecimalType;
            case "double": case "float": return DoubleType;
            case "boolean": return BooleanType;
            case "date": return DateType;
            case "timestamp": case "datetime": return TimestampType;
            default: return null;
        }
    }

    boolean isIntegral() {
        return this == LongType || this == IntegerType;
    }

    /** Converts a value to this type; null stays null. */
    Object convert(Object v) {
        if (v == null || this == ObjectType) {
            return v;
        }
        try {
            if (this == StringType) return Values.str(v);
            if (this == LongType) return Values.toLong(v);
            if (this == IntegerType) return Values.toInteger(v);
            if (this == BigDecimalType) return Values.toDecimal(v);
            if (this == DoubleType) return Values.toDecimal(v).doubleValue();
            if (this == BooleanType) return Values.toBoolean(v);
            if (this == DateType) return Values.toDate(v);
            Date d = Values.toDate(v);
            return d instanceof Timestamp ? d : new Timestamp(d.getTime());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Cannot convert " + v + " (" + v.getClass().getName() + ") to " + name, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
