// Stand-in for the host platform's query API: a filter on the properties of an entity, evaluated by
// the stand-in's store over the stored records (paths go through base data and entries). Besides
// (property, operator, value) it takes an expression such as "a = ? and (b <> 'x' or c is null)".
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private String expression;
    private Object[] params;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(null, "expr", null);
        f.expression = expression;
        f.params = params;
        return f;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The properties that this filter and its nested filters read. */
    public void collectProperties(Set<String> into) {
        if (expression != null) {
            new Expr(expression, params, p -> null).collect(into);
        } else {
            into.add(property);
        }
        for (Object[] n : nests) {
            ((QFilter) n[1]).collectProperties(into);
        }
    }

    /** Evaluates the filter; the resolver gives the value of a property path. */
    public boolean test(Function<String, Object> resolver) {
        // The filter is evaluated in memory against the resolver's values, where the platform
        // turns it into a database query.
        boolean result = expression != null ? new Expr(expression, params, resolver).evaluate()
                : compare(resolver.apply(property), cp, value);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(resolver);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(expression != null ? expression : property + " " + cp + " " + value);
        for (Object[] n : nests) {
            s.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- values

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static boolean isEmpty(Object v) {
        v = plain(v);
        return v == null || "".equals(v);
    }

    /** Compares two values as the DataSet engine does (numbers by value, dates by time, the rest as text); null first. */
    public static int compareValues(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        return x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1) : Values.compare(x, y);
    }

    private static List<Object> items(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            java.util.Collections.addAll(list, (Object[]) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    static boolean compare(Object actual, String cp, Object expected) {
        switch (cp) {
            case "is null": return isEmpty(actual);
            case "is not null": return !isEmpty(actual);
            case "=": return expected == null ? isEmpty(actual) : actual != null && compareValues(actual, expected) == 0;
            case "<>": case "!=":
                return expected == null ? !isEmpty(actual) : actual == null || compareValues(actual, expected) != 0;
            case ">": return actual != null && compareValues(actual, expected) > 0;
            case ">=": return actual != null && compareValues(actual, expected) >= 0;
            case "<": return actual != null && compareValues(actual, expected) < 0;
            case "<=": return actual != null && compareValues(actual, expected) <= 0;
            case "in": case "not in":
                boolean found = false;
                for (Object item : items(expected)) {
                    if (actual != null && item != null && compareValues(actual, item) == 0) {
                        found = true;
                        break;
                    }
                }
                return "in".equals(cp) == found;
            case "like": case "not like":
                String regex = Pattern.quote(String.valueOf(expected)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                boolean match = actual != null && Pattern.compile(regex, Pattern.DOTALL).matcher(String.valueOf(plain(actual))).matches();
                return "like".equals(cp) == match;
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
    }

    /** A small parser and evaluator of filter expressions. */
    private static final class Expr {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private final Function<String, Object> resolver;
        private int pos;
        private int param;

        Expr(String text, Object[] params, Function<String, Object> resolver) {
            this.params = params == null ? new Object[0] : params;
            this.resolver = resolver;
            java.util.regex.Matcher m = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*|-?\\d+(?:\\.\\d+)?|<>|!=|>=|<=|[=<>(),?]")
                    .matcher(text);
            while (m.find()) {
                tokens.add(m.group());
            }
        }

        /** The fields that the expression reads; an expression that does not parse throws. */
        void collect(Set<String> into) {
            evaluate();
            for (String t : tokens) {
                if (Character.isLetter(t.charAt(0)) && !t.matches("(?i)and|or|not|in|is|null|like|true|false")) {
                    into.add(t);
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        boolean evaluate() {
            boolean v = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("bad filter expression at " + peek());
            }
            return v;
        }

        private boolean or() {
            boolean v = and();
            while (accept("or")) {
                boolean r = and();
                v = v || r;
            }
            return v;
        }

        private boolean and() {
            boolean v = unary();
            while (accept("and")) {
                boolean r = unary();
                v = v && r;
            }
            return v;
        }

        private boolean unary() {
            if (accept("not")) {
                return !unary();
            }
            if (peek().equals("(")) {
                int save = pos;
                pos++;
                try {
                    boolean v = or();
                    if (accept(")")) {
                        return v;
                    }
                } catch (RuntimeException e) {
                    // not a nested condition: read it as a value below
                }
                pos = save;
            }
            Object left = operand();
            if (accept("is")) {
                boolean not = accept("not");
                accept("null");
                return compare(left, not ? "is not null" : "is null", null);
            }
            boolean not = accept("not");
            String op = tokens.get(pos++).toLowerCase();
            if ("in".equals(op)) {
                accept("(");
                List<Object> list = new ArrayList<>();
                while (!accept(")")) {
                    if (!accept(",")) {
                        list.add(operand());
                    }
                }
                return compare(left, not ? "not in" : "in", list);
            }
            Object right = operand();
            return compare(left, not ? "not " + op : op, right);
        }

        private Object operand() {
            String t = tokens.get(pos++);
            if ("?".equals(t)) {
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1).replace("''", "'");
            }
            if (Character.isDigit(t.charAt(0)) || t.startsWith("-")) {
                return new BigDecimal(t);
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
                return Boolean.valueOf(t);
            }
            if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') {
                throw new IllegalArgumentException("bad filter expression at " + t);
            }
            return resolver.apply(t);
        }
    }
}
