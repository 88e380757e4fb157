// Stand-in for the host platform's Algo API: value conversion and comparison shared by the engine.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public final class Values {
    private Values() {
    }

    static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte
            || v instanceof BigInteger;
    }

    static String str(Object v) {
        if (v == null) return null;
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    static Long toLong(Object v) {
        if (v == null || v instanceof Long) return (Long) v;
        if (v instanceof BigDecimal) return ((BigDecimal) v).longValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.isEmpty() ? null : new BigDecimal(s).longValue();
        }
        throw new ClassCastException(v.getClass().getName() + " is not a number: " + v);
    }

    static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) return (Integer) v;
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
        if (v instanceof Number) return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.isEmpty() ? null : new BigDecimal(s);
        }
        throw new ClassCastException(v.getClass().getName() + " is not a number: " + v);
    }

    static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return toDecimal(v).signum() != 0;
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) return Boolean.TRUE;
            if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) return Boolean.FALSE;
        }
        throw new ClassCastException(v.getClass().getName() + " is not a boolean: " + v);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) return (Date) v;
        if (v instanceof LocalDateTime) return Timestamp.valueOf((LocalDateTime) v);
        if (v instanceof LocalDate) return java.sql.Date.valueOf((LocalDate) v);
        throw new ClassCastException(v.getClass().getName() + " is not a date: " + v);
    }

    /** Truth of a filter result: only a true value (or a non-zero number) keeps the row. */
    static boolean truth(Object v) {
        return v != null && toBoolean(v);
    }

    /** Compares two non-null values: numbers by value, dates by time, otherwise by compareTo or text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        boolean an = a instanceof Number || a instanceof Boolean;
        boolean bn = b instanceof Number || b instanceof Boolean;
        if (an && bn) return toDecimal(a).compareTo(toDecimal(b));
        if ((an && b instanceof String) || (bn && a instanceof String)) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (RuntimeException e) {
                return str(a).compareTo(str(b));
            }
        }
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        if (a.getClass() == b.getClass() && a instanceof Comparable) return ((Comparable) a).compareTo(b);
        return str(a).compareTo(str(b));
    }

    /** A key with value equality for grouping and joining: 1, 1L and 1.00 are the same key. */
    static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) return new Date(((Date) v).getTime());
        return v;
    }
}
