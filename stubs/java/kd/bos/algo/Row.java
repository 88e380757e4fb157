// Stand-in for the host platform's Algo API: one row of a DataSet; getters return boxed values, null for null.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int i) {
        return values[i];
    }

    /** Throws IllegalArgumentException for a field the row does not have. */
    public Object get(String field) {
        return values[meta.requireIndex(field)];
    }

    public Long getLong(int i) {
        return Values.toLong(get(i));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Integer getInteger(int i) {
        return Values.toInteger(get(i));
    }

    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    public String getString(int i) {
        return Values.str(get(i));
    }

    public String getString(String field) {
        return Values.str(get(field));
    }

    public BigDecimal getBigDecimal(int i) {
        return Values.toDecimal(get(i));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    public Boolean getBoolean(int i) {
        return Values.toBoolean(get(i));
    }

    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    public Date getDate(int i) {
        return Values.toDate(get(i));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(meta.getFieldNames()) + "=" + Arrays.toString(values);
    }
}
