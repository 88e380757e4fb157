// Stand-in for the host platform's Algo API: the expression language of filter, addField and select items.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields (any case, dots allowed), numbers, 'strings', null, true/false, = == <> != > >= < <=,
 * and/or/not, parentheses, is [not] null, x = null / x <> null as null tests, Cast(x as Type),
 * + - * / (+ joins text). A comparison with a null side is false.
 */
final class Expr {
    interface Fn {
        Object eval(Object[] row);
    }

    final Fn fn;
    final DataType type;
    /** The field name for a bare field, then the output name of a select item. */
    String name;
    private boolean nullLiteral;

    private Expr(Fn fn, DataType type) {
        this.fn = fn;
        this.type = type;
    }

    Object eval(Object[] row) {
        return fn.eval(row);
    }

    static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.or();
        p.end();
        return e;
    }

    /** {@code expr as alias}, {@code expr alias} or a bare field (named as the field). */
    static Expr item(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.or();
        String alias = p.keyword("as") ? p.ident() : p.peek().kind == 'i' ? p.ident() : null;
        p.end();
        e.name = alias != null ? alias : e.name != null ? e.name : text.trim();
        return e;
    }

    /** One output row: the first expressions on row a, then the second ones on row b. */
    static Object[] evalAll(Expr[] ea, Object[] a, Expr[] eb, Object[] b) {
        int nb = eb == null ? 0 : eb.length;
        Object[] out = new Object[ea.length + nb];
        for (int i = 0; i < ea.length; i++) {
            out[i] = ea[i].eval(a);
        }
        for (int i = 0; i < nb; i++) {
            out[ea.length + i] = eb[i].eval(b);
        }
        return out;
    }

    private static final class Tok {
        final char kind; // i identifier, n number, s string, o operator, e end
        final String text;

        Tok(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private static final class Parser {
        private final String text;
        private final RowMeta meta;
        private final List<Tok> toks = new ArrayList<>();
        private int at;

        Parser(String text, RowMeta meta) {
            this.text = text;
            this.meta = meta;
            tokenize();
        }

        private void tokenize() {
            int i = 0, n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                int s = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isJavaIdentifierStart(c)) {
                    while (i < n && (Character.isJavaIdentifierPart(text.charAt(i)) || text.charAt(i) == '.')) i++;
                    toks.add(new Tok('i', text.substring(s, i)));
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                    while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) i++;
                    toks.add(new Tok('n', text.substring(s, i)));
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    for (i++; ; i++) {
                        if (i >= n) throw error("unclosed string");
                        if (text.charAt(i) == '\'') {
                            if (i + 1 < n && text.charAt(i + 1) == '\'') {
                                i++;
                            } else {
                                break;
                            }
                        }
                        sb.append(text.charAt(i));
                    }
                    i++;
                    toks.add(new Tok('s', sb.toString()));
                } else {
                    String two = i + 1 < n ? text.substring(i, i + 2) : "";
                    if ("<>".equals(two) || "<=".equals(two) || ">=".equals(two) || "!=".equals(two) || "==".equals(two)) {
                        toks.add(new Tok('o', two));
                        i += 2;
                    } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                        toks.add(new Tok('o', String.valueOf(c)));
                        i++;
                    } else {
                        throw error("unexpected '" + c + "'");
                    }
                }
            }
            toks.add(new Tok('e', ""));
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("Expression '" + text + "': " + msg);
        }

        Tok peek() {
            return toks.get(at);
        }

        private boolean op(String o) {
            if (peek().kind == 'o' && peek().text.equals(o)) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(String o) {
            if (!op(o)) throw error("expected '" + o + "' at '" + peek().text + "'");
        }

        boolean keyword(String k) {
            if (peek().kind == 'i' && peek().text.equalsIgnoreCase(k)) {
                at++;
                return true;
            }
            return false;
        }

        String ident() {
            if (peek().kind != 'i') throw error("expected a name at '" + peek().text + "'");
            return toks.get(at++).text;
        }

        void end() {
            if (peek().kind != 'e') throw error("unexpected '" + peek().text + "'");
        }

        private static Expr bool(Fn fn) {
            return new Expr(fn, DataType.BooleanType);
        }

        Expr or() {
            Expr l = and();
            while (keyword("or")) {
                Expr a = l, b = and();
                l = bool(r -> Values.truth(a.eval(r)) || Values.truth(b.eval(r)));
            }
            return l;
        }

        private Expr and() {
            Expr l = not();
            while (keyword("and")) {
                Expr a = l, b = not();
                l = bool(r -> Values.truth(a.eval(r)) && Values.truth(b.eval(r)));
            }
            return l;
        }

        private Expr not() {
            if (keyword("not")) {
                Expr e = not();
                return bool(r -> !Values.truth(e.eval(r)));
            }
            return compare();
        }

        private Expr compare() {
            Expr l = additive();
            if (keyword("is")) {
                boolean neg = keyword("not");
                if (!keyword("null")) throw error("expected null after is");
                return bool(r -> (l.eval(r) == null) != neg);
            }
            Tok t = peek();
            if (t.kind != 'o' || !java.util.Arrays.asList("=", "==", "<>", "!=", "<", "<=", ">", ">=").contains(t.text)) {
                return l;
            }
            at++;
            String o = t.text;
            Expr rt = additive();
            if (l.nullLiteral || rt.nullLiteral) {
                Expr x = l.nullLiteral ? rt : l;
                boolean eq = o.startsWith("=");
                boolean ne = "<>".equals(o) || "!=".equals(o);
                return bool(r -> (eq || ne) && (x.eval(r) == null) == eq);
            }
            return bool(r -> {
                Object a = l.eval(r), b = rt.eval(r);
                if (a == null || b == null) return false;
                int c = Values.compare(a, b);
                switch (o) {
                    case "=": case "==": return c == 0;
                    case "<>": case "!=": return c != 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    default: return c >= 0;
                }
            });
        }

        private Expr additive() {
            Expr l = multiplicative();
            while (true) {
                char o = op("+") ? '+' : op("-") ? '-' : 0;
                if (o == 0) return l;
                l = arith(o, l, multiplicative());
            }
        }

        private Expr multiplicative() {
            Expr l = unary();
            while (true) {
                char o = op("*") ? '*' : op("/") ? '/' : 0;
                if (o == 0) return l;
                l = arith(o, l, unary());
            }
        }

        private static Expr arith(char o, Expr l, Expr r) {
            DataType t = o == '+' && (l.type == DataType.StringType || r.type == DataType.StringType) ? DataType.StringType
                : l.type.isIntegral() && r.type.isIntegral() && o != '/' ? DataType.LongType : DataType.BigDecimalType;
            return new Expr(row -> {
                Object a = l.eval(row), b = r.eval(row);
                if (a == null || b == null) return null;
                if (o == '+' && (a instanceof String || b instanceof String)) return Values.str(a) + Values.str(b);
                if (Values.isIntegral(a) && Values.isIntegral(b) && o != '/') {
                    long x = Values.toLong(a), y = Values.toLong(b);
                    return o == '+' ? x + y : o == '-' ? x - y : x * y;
                }
                BigDecimal x = Values.toDecimal(a), y = Values.toDecimal(b);
                switch (o) {
                    case '+': return x.add(y);
                    case '-': return x.subtract(y);
                    case '*': return x.multiply(y);
                    default: return x.divide(y, MathContext.DECIMAL128);
                }
            }, t);
        }

        private Expr unary() {
            if (op("-")) {
                Expr e = unary();
                return arith('*', new Expr(r -> -1L, DataType.LongType), e);
            }
            return primary();
        }

        private Expr primary() {
            Tok t = peek();
            if (op("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            at++;
            if (t.kind == 'n') {
                Object v = t.text.contains(".") ? new BigDecimal(t.text) : parseWhole(t.text);
                return new Expr(r -> v, DataType.of(v));
            }
            if (t.kind == 's') {
                return new Expr(r -> t.text, DataType.StringType);
            }
            if (t.kind != 'i') {
                throw error("unexpected '" + t.text + "'");
            }
            String w = t.text;
            if ("null".equalsIgnoreCase(w)) {
                Expr e = new Expr(r -> null, DataType.ObjectType);
                e.nullLiteral = true;
                return e;
            }
            if ("true".equalsIgnoreCase(w) || "false".equalsIgnoreCase(w)) {
                Boolean b = Boolean.valueOf(w.toLowerCase());
                return new Expr(r -> b, DataType.BooleanType);
            }
            if ("cast".equalsIgnoreCase(w) && op("(")) {
                Expr e = or();
                if (!keyword("as")) throw error("expected as in Cast");
                String tn = ident();
                DataType dt = DataType.named(tn);
                if (dt == null) throw error("unknown type " + tn);
                expect(")");
                return new Expr(r -> dt.convert(e.eval(r)), dt);
            }
            int i = meta.getFieldIndex(w);
            if (i < 0) {
                throw error("no field '" + w + "' in " + java.util.Arrays.toString(meta.getFieldNames()));
            }
            Expr e = new Expr(r -> r[i], meta.getFieldDataType(i));
            e.name = meta.getField(i).getName();
            return e;
        }

        private static Object parseWhole(String s) {
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException e) {
                return new BigDecimal(s);
            }
        }
    }
}
