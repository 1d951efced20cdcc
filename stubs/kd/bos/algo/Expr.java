// Stand-in for the host platform's expression language (kd.bos.algo): one parser and evaluator for DataSet, ORM and SQL.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class Expr {
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("and", "or", "not", "is", "null",
            "in", "like", "case", "when", "then", "else", "end", "as", "from", "where", "select", "true", "false"));

    private static final Set<String> CMP = new HashSet<>(Arrays.asList("=", "!=", ">", ">=", "<", "<="));

    private final String op;
    private final Object val;
    private final Expr[] kids;

    private Expr(String op, Object val, Expr... kids) {
        this.op = op;
        this.val = val;
        this.kids = kids;
    }

    /** One select item: an expression and its output name (alias, else the source text). */
    public static final class Item {
        public final Expr expr;
        public final String name;

        Item(Expr expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    /** A parsed `select ITEMS from TABLE [where EXPR]`. */
    public static final class Sql {
        public List<Item> items;
        public String table;
        public Expr where;
    }

    /** Parses one expression; a trailing alias is allowed and ignored. */
    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Item it = p.item();
        p.expectEnd();
        return it.expr;
    }

    /** Parses a comma-separated list of items (empty items are skipped). */
    public static List<Item> items(String text) {
        Parser p = new Parser(text);
        List<Item> out = p.itemList();
        p.expectEnd();
        return out;
    }

    public static Sql sql(String text) {
        Parser p = new Parser(text);
        Sql s = new Sql();
        p.expectKw("select");
        s.items = p.itemList();
        p.expectKw("from");
        s.table = p.ident();
        if (p.isKw("where")) {
            p.pos++;
            s.where = p.expr();
        }
        p.expectEnd();
        return s;
    }

    /** Adds every field name or path the expression reads. */
    public void names(Set<String> out) {
        if ("ref".equals(op)) {
            out.add((String) val);
        }
        for (Expr k : kids) {
            k.names(out);
        }
    }

    String refName() {
        return "ref".equals(op) ? (String) val : null;
    }

    public Object eval(Function<String, Object> scope) {
        switch (op) {
            case "lit": return val;
            case "ref": return scope.apply((String) val);
            case "or": return truthy(kids[0].eval(scope)) || truthy(kids[1].eval(scope));
            case "and": return truthy(kids[0].eval(scope)) && truthy(kids[1].eval(scope));
            case "not": return !truthy(kids[0].eval(scope));
            case "isnull": return kids[0].eval(scope) == null;
            case "notnull": return kids[0].eval(scope) != null;
            case "neg": {
                Object v = kids[0].eval(scope);
                return v == null ? null : arith('-', 0, v);
            }
            case "in":
            case "notin": {
                Object v = kids[0].eval(scope);
                if (v == null) {
                    return false;
                }
                boolean found = false;
                for (int i = 1; i < kids.length && !found; i++) {
                    found = eq(v, kids[i].eval(scope));
                }
                return found == "in".equals(op);
            }
            case "case": {
                int n = kids.length - ((Boolean) val ? 1 : 0);
                for (int i = 0; i + 1 < n; i += 2) {
                    if (truthy(kids[i].eval(scope))) {
                        return kids[i + 1].eval(scope);
                    }
                }
                return (Boolean) val ? kids[kids.length - 1].eval(scope) : null;
            }
            case "fn": return call((String) val, scope);
            default: break;
        }
        Object a = kids[0].eval(scope);
        Object b = kids[1].eval(scope);
        switch (op) {
            case "=": return eq(a, b);
            case "!=": return a != null && b != null && !eq(a, b);
            case ">": return a != null && b != null && compare(a, b) > 0;
            case ">=": return a != null && b != null && compare(a, b) >= 0;
            case "<": return a != null && b != null && compare(a, b) < 0;
            case "<=": return a != null && b != null && compare(a, b) <= 0;
            case "like": return a != null && b != null && like(a.toString(), b.toString());
            default: return a == null || b == null ? null : arith(op.charAt(0), a, b);
        }
    }

    private Object call(String fn, Function<String, Object> scope) {
        if ("concat".equals(fn)) {
            StringBuilder sb = new StringBuilder();
            for (Expr k : kids) {
                Object v = k.eval(scope);
                sb.append(v == null ? "" : str(v));
            }
            return sb.toString();
        }
        Object x = kids[0].eval(scope);
        if (x == null) {
            return null;
        }
        if ("round".equals(fn)) {
            Object n = kids.length > 1 ? kids[1].eval(scope) : null;
            if (isIntegral(x)) {
                return x;
            }
            return num(x).setScale(n == null ? 0 : num(n).intValue(), RoundingMode.HALF_UP);
        }
        if ("to_char".equals(fn)) {
            Object f = kids.length > 1 ? kids[1].eval(scope) : null;
            return x instanceof Date && f != null ? new SimpleDateFormat(f.toString()).format((Date) x) : str(x);
        }
        String t = kids[1].val.toString().toLowerCase();
        if (t.equals("long") || t.equals("bigint")) {
            return x instanceof Boolean ? Long.valueOf((Boolean) x ? 1 : 0) : Long.valueOf(num(x).longValue());
        }
        if (t.equals("int") || t.equals("integer")) {
            return Integer.valueOf(num(x).intValue());
        }
        if (t.equals("bigdecimal") || t.equals("decimal")) {
            return num(x);
        }
        if (t.equals("boolean")) {
            return truthy(x);
        }
        return str(x);
    }

    // ---- value semantics shared with QFilter and the store ----

    public static boolean truthy(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() != 0;
        }
        return v != null && ("1".equals(v) || "true".equalsIgnoreCase(v.toString()));
    }

    /** Equality of non-null values: numbers numerically, Boolean against 1/0 and "1"/"0". Nulls: false. */
    public static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x != null && x.equals(y);
        }
        return compare(a, b) == 0;
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() != 0;
        }
        String s = v.toString().trim();
        if (s.equals("1") || s.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        return s.equals("0") || s.equalsIgnoreCase("false") || s.isEmpty() ? Boolean.FALSE : null;
    }

    /** Orders non-null values: numbers numerically, dates by time, else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof Boolean) {
            a = (Boolean) a ? 1 : 0;
        }
        if (b instanceof Boolean) {
            b = (Boolean) b ? 1 : 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal x = numOrNull(a);
        BigDecimal y = numOrNull(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return str(a).compareTo(str(b));
    }

    /** compare(), with nulls first. */
    public static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /** A key equal for values that eq() finds equal (for grouping, distinct and join indexes). */
    static String key(Object v) {
        if (v == null) {
            return "\u0000";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return "d" + ((Date) v).getTime();
        }
        BigDecimal n = numOrNull(v);
        if (n == null || v instanceof String && !n.toPlainString().equals(((String) v).trim())) {
            return "s" + v;
        }
        return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
    }

    private static BigDecimal numOrNull(Object v) {
        if (v instanceof Number) {
            return num(v);
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (isIntegral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static String str(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    private static Object arith(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String) && (numOrNull(a) == null || numOrNull(b) == null)) {
            return str(a) + str(b);
        }
        if (isIntegral(a) && isIntegral(b) && op != '/') {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            try {
                long r = op == '+' ? Math.addExact(x, y) : op == '-' ? Math.subtractExact(x, y) : Math.multiplyExact(x, y);
                return a instanceof Integer && b instanceof Integer && r == (int) r ? (Object) (int) r : (Object) r;
            } catch (ArithmeticException overflow) {
                // falls through to decimal arithmetic
            }
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            default:
                if (y.signum() == 0) {
                    return null;
                }
                try {
                    BigDecimal r = x.divide(y);
                    return r.scale() < 0 ? r.setScale(0) : r;
                } catch (ArithmeticException inexact) {
                    return x.divide(y, Math.max(10, Math.max(x.scale(), y.scale())), RoundingMode.HALF_UP);
                }
        }
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return s.matches(re.toString());
    }

    // ---- tokenizer and recursive-descent parser ----

    private static final class Tok {
        final char kind; // n number, s string, i identifier, o operator
        final String text;
        final Object value;
        final int start;
        final int end;

        Tok(char kind, String text, Object value, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.start = start;
            this.end = end;
        }
    }

    private static final class Parser {
        final String src;
        final List<Tok> toks = new ArrayList<>();
        int pos;

        Parser(String src) {
            this.src = src;
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                int s = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw error("unterminated string", s);
                        }
                        char d = src.charAt(i++);
                        if (d == '\'') {
                            if (i < n && src.charAt(i) == '\'') {
                                sb.append('\'');
                                i++;
                            } else {
                                break;
                            }
                        } else {
                            sb.append(d);
                        }
                    }
                    toks.add(new Tok('s', sb.toString(), sb.toString(), s, i));
                } else if (Character.isDigit(c)) {
                    while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
                        i++;
                    }
                    String t = src.substring(s, i);
                    Object v;
                    if (i < n && (src.charAt(i) == 'L' || src.charAt(i) == 'l')) {
                        i++;
                        v = Long.valueOf(t);
                    } else if (t.contains(".")) {
                        v = new BigDecimal(t);
                    } else {
                        java.math.BigInteger d = new java.math.BigInteger(t);
                        v = d.bitLength() < 32 ? (Object) d.intValue() : d.bitLength() < 64 ? (Object) d.longValue() : new BigDecimal(d);
                    }
                    toks.add(new Tok('n', t, v, s, i));
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_.$".indexOf(src.charAt(i)) >= 0)) {
                        i++;
                    }
                    toks.add(new Tok('i', src.substring(s, i), null, s, i));
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    if (two.equals("<>") || two.equals("!=") || two.equals(">=") || two.equals("<=") || two.equals("==")) {
                        i += 2;
                        toks.add(new Tok('o', two.equals("<>") ? "!=" : two.equals("==") ? "=" : two, null, s, i));
                    } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                        i++;
                        toks.add(new Tok('o', String.valueOf(c), null, s, i));
                    } else {
                        throw error("unexpected character '" + c + "'", i);
                    }
                }
            }
        }

        IllegalArgumentException error(String msg, int at) {
            return new IllegalArgumentException(msg + " at " + at + " in expression: " + src);
        }

        Tok peek() {
            return pos < toks.size() ? toks.get(pos) : null;
        }

        boolean isKw(String kw) {
            Tok t = peek();
            return t != null && t.kind == 'i' && t.text.equalsIgnoreCase(kw);
        }

        boolean isOp(String o) {
            Tok t = peek();
            return t != null && t.kind == 'o' && t.text.equals(o);
        }

        void expectKw(String kw) {
            if (!isKw(kw)) {
                throw error("expected " + kw, here());
            }
            pos++;
        }

        void expectOp(String o) {
            if (!isOp(o)) {
                throw error("expected " + o, here());
            }
            pos++;
        }

        void expectEnd() {
            if (peek() != null) {
                throw error("unexpected '" + peek().text + "'", here());
            }
        }

        int here() {
            return pos < toks.size() ? toks.get(pos).start : src.length();
        }

        String ident() {
            Tok t = peek();
            if (t == null || t.kind != 'i') {
                throw error("expected a name", here());
            }
            pos++;
            return t.text;
        }

        List<Item> itemList() {
            List<Item> out = new ArrayList<>();
            while (true) {
                if (!(isOp(",") || peek() == null || isKw("from"))) {
                    out.add(item());
                }
                if (!isOp(",")) {
                    return out;
                }
                pos++;
            }
        }

        Item item() {
            int from = here();
            Expr e = expr();
            int to = pos > 0 ? toks.get(pos - 1).end : from;
            String name = e.refName() != null ? e.refName() : src.substring(from, to).trim();
            Tok t = peek();
            if (isKw("as")) {
                pos++;
                name = ident();
            } else if (t != null && t.kind == 'i' && !RESERVED.contains(t.text.toLowerCase())) {
                name = ident();
            }
            return new Item(e, name);
        }

        Expr expr() {
            Expr e = and();
            while (isKw("or")) {
                pos++;
                e = new Expr("or", null, e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (isKw("and")) {
                pos++;
                e = new Expr("and", null, e, not());
            }
            return e;
        }

        Expr not() {
            if (isKw("not")) {
                pos++;
                return new Expr("not", null, not());
            }
            return cmp();
        }

        Expr cmp() {
            Expr a = add();
            Tok t = peek();
            if (t == null) {
                return a;
            }
            if (t.kind == 'o' && CMP.contains(t.text)) {
                pos++;
                Expr b = add();
                if ("lit".equals(b.op) && b.val == null && (t.text.equals("=") || t.text.equals("!="))) {
                    return new Expr(t.text.equals("=") ? "isnull" : "notnull", null, a);
                }
                return new Expr(t.text, null, a, b);
            }
            if (isKw("is")) {
                pos++;
                boolean neg = isKw("not");
                if (neg) {
                    pos++;
                }
                expectKw("null");
                return new Expr(neg ? "notnull" : "isnull", null, a);
            }
            boolean neg = false;
            if (isKw("not") && pos + 1 < toks.size() && (toks.get(pos + 1).text.equalsIgnoreCase("in")
                    || toks.get(pos + 1).text.equalsIgnoreCase("like"))) {
                pos++;
                neg = true;
            }
            if (isKw("in")) {
                pos++;
                expectOp("(");
                List<Expr> list = new ArrayList<>();
                list.add(a);
                while (!isOp(")")) {
                    list.add(expr());
                    if (!isOp(")")) {
                        expectOp(",");
                    }
                }
                pos++;
                return new Expr(neg ? "notin" : "in", null, list.toArray(new Expr[0]));
            }
            if (isKw("like")) {
                pos++;
                Expr e = new Expr("like", null, a, add());
                return neg ? new Expr("not", null, e) : e;
            }
            return a;
        }

        Expr add() {
            Expr e = mul();
            while (isOp("+") || isOp("-")) {
                String o = toks.get(pos++).text;
                e = new Expr(o, null, e, mul());
            }
            return e;
        }

        Expr mul() {
            Expr e = unary();
            while (isOp("*") || isOp("/")) {
                String o = toks.get(pos++).text;
                e = new Expr(o, null, e, unary());
            }
            return e;
        }

        Expr unary() {
            if (isOp("-")) {
                pos++;
                return new Expr("neg", null, unary());
            }
            if (isOp("+")) {
                pos++;
                return unary();
            }
            return primary();
        }

        Expr primary() {
            Tok t = peek();
            if (t == null) {
                throw error("unexpected end", src.length());
            }
            pos++;
            if (t.kind == 'n' || t.kind == 's') {
                return new Expr("lit", t.value);
            }
            if (t.kind == 'o') {
                if (!t.text.equals("(")) {
                    throw error("unexpected '" + t.text + "'", t.start);
                }
                Expr e = expr();
                expectOp(")");
                return e;
            }
            String w = t.text.toLowerCase();
            if (w.equals("null")) {
                return new Expr("lit", null);
            }
            if (w.equals("true") || w.equals("false")) {
                return new Expr("lit", Boolean.valueOf(w));
            }
            if (w.equals("case")) {
                List<Expr> parts = new ArrayList<>();
                while (isKw("when")) {
                    pos++;
                    parts.add(expr());
                    expectKw("then");
                    parts.add(expr());
                }
                boolean hasElse = isKw("else");
                if (hasElse) {
                    pos++;
                    parts.add(expr());
                }
                expectKw("end");
                if (parts.isEmpty()) {
                    throw error("case without when", t.start);
                }
                return new Expr("case", hasElse, parts.toArray(new Expr[0]));
            }
            if (RESERVED.contains(w)) {
                throw error("unexpected '" + t.text + "'", t.start);
            }
            if (!isOp("(")) {
                return new Expr("ref", t.text);
            }
            pos++;
            List<Expr> args = new ArrayList<>();
            if (w.equals("cast")) {
                args.add(expr());
                expectKw("as");
                args.add(new Expr("lit", ident()));
            } else if (w.equals("round") || w.equals("concat") || w.equals("to_char")) {
                while (!isOp(")")) {
                    args.add(expr());
                    if (!isOp(")")) {
                        expectOp(",");
                    }
                }
            } else {
                throw error("unknown function " + t.text, t.start);
            }
            expectOp(")");
            if (args.isEmpty() && !w.equals("concat")) {
                throw error(t.text + " needs an argument", t.start);
            }
            return new Expr("fn", w, args.toArray(new Expr[0]));
        }
    }
}
