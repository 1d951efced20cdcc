// Stand-in for the host platform's QFilter (kd.bos.orm.query): a condition on an entity property, combined left to right.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>(); // {"and"|"or", QFilter}

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ").replace("<>", "!=");
        this.value = normalize(value);
    }

    private static Object normalize(Object v) {
        if (v instanceof Collection || v != null && v.getClass().isArray()) {
            Object[] a = v instanceof Collection ? ((Collection<?>) v).toArray() : null;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < (a != null ? a.length : Array.getLength(v)); i++) {
                list.add(normalize(a != null ? a[i] : Array.get(v, i)));
            }
            return list;
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Evaluates the filter; values gives the candidate values of a property path (several when the path
     * crosses an entry that the query does not expand: any of them may match).
     */
    public boolean test(Function<String, List<Object>> values) {
        boolean r = false;
        for (Object v : values.apply(property)) {
            if (match(v)) {
                r = true;
                break;
            }
        }
        for (Object[] n : nests) {
            boolean and = "and".equals(n[0]);
            if (and ? r : !r) {
                r = ((QFilter) n[1]).test(values);
            }
        }
        return r;
    }

    private boolean match(Object v) {
        List<?> list = value instanceof List ? (List<?>) value : Collections.singletonList(value);
        if (v == null) {
            // a stored property is never null on the platform: compare its type's default instead
            v = list.isEmpty() ? null : defaultLike(list.get(0));
        }
        switch (cp) {
            case "=":
                return value == null ? v == null : Expr.eq(v, value);
            case "!=":
                return value == null ? v != null : v != null && !Expr.eq(v, value);
            case "in":
            case "not in":
                if (v == null) {
                    return false;
                }
                boolean found = false;
                for (Object x : list) {
                    found = found || Expr.eq(v, x);
                }
                return found == cp.equals("in");
            case "like":
                return v != null && value != null && v.toString().matches(("\\Q" + value + "\\E")
                        .replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            // An operator not matched above, such as is null, ends here; with a null value it
            // always gives false in this stub, while the platform's query tests the column for
            // null.
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = Expr.compare(v, value);
                return cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : cp.equals("<=") && c <= 0;
        }
    }

    private static Object defaultLike(Object sample) {
        if (sample instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (sample instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (sample instanceof String) {
            return "0".equals(sample) || "1".equals(sample) ? "0" : "";
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.insert(0, "(").append(' ').append(n[0]).append(' ').append(n[1]).append(')');
        }
        return sb.toString();
    }
}
