// Stand-in for the host platform's database (kd.bos.db): entities and tables loaded from JSON, queried in memory.
package kd.bos.db;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Expr;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final Map<String, List<Map<String, Object>>> ENTITIES = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final Map<String, String> NAMES = new LinkedHashMap<>();
    private static final Map<Long, Map<String, Object>> BY_ID = new HashMap<>();
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    private MemoryStore() {
    }

    /** Adds the entities, tables and display names of a JSON data file to the store. */
    @SuppressWarnings("unchecked")
    public static void load(String path) {
        Map<String, Object> root;
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            root = (Map<String, Object>) convert(JSON.parse(text, Feature.OrderedField, Feature.UseBigDecimal));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read data file " + path, e);
        }
        for (String section : new String[]{"entities", "tables"}) {
            Map<String, List<Map<String, Object>>> target = section.equals("entities") ? ENTITIES : TABLES;
            Map<String, Object> m = (Map<String, Object>) root.getOrDefault(section, Collections.emptyMap());
            for (Map.Entry<String, Object> e : m.entrySet()) {
                String name = section.equals("tables") ? e.getKey().toLowerCase() : e.getKey();
                for (Object row : (List<Object>) e.getValue()) {
                    target.computeIfAbsent(name, k -> new ArrayList<>()).add((Map<String, Object>) row);
                    Object id = ((Map<String, Object>) row).get("id");
                    if (section.equals("entities") && id instanceof Long) {
                        BY_ID.put((Long) id, (Map<String, Object>) row);
                    }
                }
            }
        }
        Map<String, Object> names = (Map<String, Object>) root.getOrDefault("names", Collections.emptyMap());
        for (Map.Entry<String, Object> e : names.entrySet()) {
            NAMES.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public static void clear() {
        ENTITIES.clear();
        TABLES.clear();
        NAMES.clear();
        BY_ID.clear();
    }

    private static Object convert(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), convert(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) {
                l.add(convert(o));
            }
            return l;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigInteger) {
            return ((BigInteger) v).bitLength() < 64 ? (Object) ((BigInteger) v).longValue() : new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && DATE.matcher((String) v).matches()) {
            String s = (String) v;
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                return s;
            }
        }
        return v;
    }

    /** The entity's display name ("names", else the entity name when it has rows), or null when unknown. */
    public static String displayName(String entity) {
        String n = NAMES.get(entity);
        return n != null ? n : ENTITIES.containsKey(entity) ? entity : null;
    }

    /** The whole object of the row with this id (references as objects, entries and multi-selects as collections). */
    public static DynamicObject object(Object id) {
        Map<String, Object> row = id == null ? null : BY_ID.get(toLong(id));
        return row == null ? null : toObject(row, new HashMap<>());
    }

    /** Whole objects of the entity's rows that the filters keep. */
    public static DynamicObject[] objects(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> row : ENTITIES.getOrDefault(entity, Collections.emptyList())) {
            if (keep(row, Collections.emptyMap(), filters)) {
                out.add(toObject(row, new HashMap<>()));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static Long toLong(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
    }

    private static DynamicObject toObject(Map<String, Object> row, Map<Long, DynamicObject> cache) {
        DynamicObject o = new DynamicObject();
        Object id = row.get("id");
        if (id instanceof Long) {
            cache.put((Long) id, o);
        }
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (e.getKey().equals("id")) {
                o.set("id", v);
            } else if (v instanceof List) {
                DynamicObjectCollection c = new DynamicObjectCollection();
                for (Object el : (List<?>) v) {
                    if (el instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> m = (Map<String, Object>) el;
                        c.add(toObject(m, cache));
                    } else {
                        DynamicObject d = new DynamicObject();
                        d.set("fbasedataid", ref(el, cache));
                        d.set("fbasedataid_id", el);
                        c.add(d);
                    }
                }
                o.set(e.getKey(), c);
            } else {
                o.set(e.getKey(), v instanceof Long && BY_ID.containsKey(v) ? ref(v, cache) : v);
            }
        }
        return o;
    }

    private static DynamicObject ref(Object id, Map<Long, DynamicObject> cache) {
        if (!(id instanceof Number)) {
            return null;
        }
        DynamicObject o = cache.get(toLong(id));
        Map<String, Object> row = BY_ID.get(toLong(id));
        return o != null || row == null ? o : toObject(row, cache);
    }

    // ---- ORM queries ----

    /** Runs an ORM select ("path [as] alias, ...") on an entity; entries and multi-selects in the select expand. */
    public static DataSet query(String entity, String selects, QFilter[] filters, String orderBy) {
        List<Expr.Item> items = Expr.items(selects);
        Set<String> names = new LinkedHashSet<>();
        for (Expr.Item it : items) {
            it.expr.names(names);
        }
        List<Map<String, Object>> rows = ENTITIES.getOrDefault(entity, Collections.emptyList());
        List<String> levels = new ArrayList<>();
        for (String n : names) {
            String[] s = n.split("\\.");
            for (int k = 1; k <= s.length; k++) {
                String p = String.join(".", java.util.Arrays.copyOf(s, k));
                if (!levels.contains(p) && isCollection(rows, s, k)) {
                    levels.add(p);
                }
            }
        }
        levels.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        List<Object[]> found = new ArrayList<>(); // {header, bound}
        for (Map<String, Object> row : rows) {
            for (Map<String, Object> ctx : expand(row, levels)) {
                if (keep(row, ctx, filters)) {
                    found.add(new Object[]{row, ctx});
                }
            }
        }
        sort(found, orderBy);
        String[] cols = new String[items.size()];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = items.get(i).name;
        }
        DataSetBuilder b = Algo.create("orm").createDataSetBuilder(new RowMeta(cols, null));
        for (Object[] f : found) {
            Function<String, Object> scope = scope(f);
            Object[] vals = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                vals[i] = items.get(i).expr.eval(scope);
            }
            b.append(vals);
        }
        return b.build();
    }

    @SuppressWarnings("unchecked")
    private static Function<String, Object> scope(Object[] found) {
        return n -> values((Map<String, Object>) found[0], n, (Map<String, Object>) found[1]).get(0);
    }

    @SuppressWarnings("unchecked")
    private static void sort(List<Object[]> found, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String spec : orderBy.split(",")) {
            String[] p = spec.trim().split("\\s+");
            Comparator<Object[]> c = (a, b) -> Expr.compareNullsFirst(scope(a).apply(p[0]), scope(b).apply(p[0]));
            cmp = cmp.thenComparing(p.length > 1 && p[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        found.sort(cmp);
    }

    private static boolean keep(Map<String, Object> row, Map<String, Object> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(n -> values(row, n, ctx))) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static boolean isCollection(List<Map<String, Object>> rows, String[] s, int k) {
        List<Object> cur = new ArrayList<>(rows);
        for (int i = 0; i < k; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                Object v = o instanceof Map ? field((Map<String, Object>) o, s[i]) : null;
                if (i == k - 1 && v instanceof List) {
                    return true;
                }
                if (v instanceof List) {
                    next.addAll((List<Object>) v);
                } else if (v instanceof Map) {
                    next.add(v);
                }
            }
            cur = next;
        }
        return false;
    }

    /** One binding of every expanded collection prefix per combination of elements (null: none). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> expand(Map<String, Object> row, List<String> levels) {
        List<Map<String, Object>> ctxs = new ArrayList<>();
        ctxs.add(new HashMap<>());
        for (String p : levels) {
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> ctx : ctxs) {
                String parent = null;
                for (String q : ctx.keySet()) {
                    if (p.startsWith(q + ".") && (parent == null || q.length() > parent.length())) {
                        parent = q;
                    }
                }
                Object holder = parent == null ? row : ctx.get(parent);
                String[] rel = (parent == null ? p : p.substring(parent.length() + 1)).split("\\.");
                for (String seg : rel) {
                    holder = holder instanceof Map ? field((Map<String, Object>) holder, seg) : null;
                }
                List<Object> list = holder instanceof List ? (List<Object>) holder : Collections.emptyList();
                for (Object el : list.isEmpty() ? Collections.singletonList(null) : list) {
                    Map<String, Object> c = new HashMap<>(ctx);
                    c.put(p, el);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** Candidate values of a path in a row (several when it crosses a collection not bound in ctx). */
    private static List<Object> values(Map<String, Object> row, String path, Map<String, Object> ctx) {
        List<Object> out = new ArrayList<>();
        walk(row, path.split("\\."), 0, null, ctx, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static boolean idLike(String seg) {
        return seg.equalsIgnoreCase("id") || seg.equalsIgnoreCase("pid") || seg.toLowerCase().endsWith("_id");
    }

    private static Object none(String[] s) {
        return idLike(s[s.length - 1]) ? (Object) 0L : null;
    }

    @SuppressWarnings("unchecked")
    private static void walk(Map<String, Object> holder, String[] s, int i, String prefix, Map<String, Object> ctx,
                             List<Object> out) {
        String p = prefix == null ? s[i] : prefix + "." + s[i];
        boolean last = i == s.length - 1;
        if (ctx.containsKey(p)) {
            Object el = ctx.get(p);
            if (el == null) {
                out.add(none(s));
            } else if (el instanceof Map) {
                if (last) {
                    out.add(field((Map<String, Object>) el, "id"));
                } else {
                    walk((Map<String, Object>) el, s, i + 1, p, ctx, out);
                }
            } else {
                element(el, s, i + 1, out);
            }
            return;
        }
        Object v = field(holder, s[i]);
        if (v instanceof List) {
            List<?> l = (List<?>) v;
            if (l.isEmpty()) {
                out.add(last ? null : none(s));
            }
            for (Object e : l) {
                if (e instanceof Map && !last) {
                    walk((Map<String, Object>) e, s, i + 1, p, ctx, out);
                } else if (e instanceof Map) {
                    out.add(field((Map<String, Object>) e, "id"));
                } else {
                    element(e, s, i + 1, out);
                }
            }
        } else if (last) {
            out.add(v);
        } else if (v instanceof Map) {
            walk((Map<String, Object>) v, s, i + 1, p, ctx, out);
        } else if (v instanceof Number) {
            ref(v, s, i + 1, out);
        } else {
            out.add(none(s));
        }
    }

    /** Path rest after a multi-select element (an id): fbasedataid_id, fbasedataid, fbasedataid.x. */
    private static void element(Object id, String[] s, int j, List<Object> out) {
        if (j >= s.length) {
            out.add(id);
        } else if (s[j].equalsIgnoreCase("fbasedataid") && j < s.length - 1) {
            ref(id, s, j + 1, out);
        } else {
            out.add(s[j].equalsIgnoreCase("fbasedataid") || idLike(s[j]) ? id : null);
        }
    }

    /** Path rest after a reference (an id): reads the referenced top-level row. */
    private static void ref(Object id, String[] s, int j, List<Object> out) {
        if (j == s.length - 1 && s[j].equalsIgnoreCase("id")) {
            out.add(id);
            return;
        }
        Map<String, Object> row = BY_ID.get(toLong(id));
        if (row == null) {
            out.add(none(s));
        } else {
            walk(row, s, j, "\u0000", Collections.emptyMap(), out);
        }
    }

    private static Object field(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v == null && !m.containsKey(k)) {
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (e.getKey().equalsIgnoreCase(k)) {
                    return e.getValue();
                }
            }
        }
        return v;
    }

    // ---- SQL on tables ----

    /** Runs `select EXPR [alias], ... from TABLE [where EXPR]` on a table. */
    public static DataSet sql(String sql) {
        Expr.Sql q = Expr.sql(sql);
        String[] cols = new String[q.items.size()];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = q.items.get(i).name;
        }
        DataSetBuilder b = Algo.create("sql").createDataSetBuilder(new RowMeta(cols, null));
        for (Map<String, Object> row : TABLES.getOrDefault(q.table.toLowerCase(), Collections.emptyList())) {
            Function<String, Object> scope = n -> field(row, n);
            if (q.where == null || Expr.truthy(q.where.eval(scope))) {
                Object[] vals = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    vals[i] = q.items.get(i).expr.eval(scope);
                }
                b.append(vals);
            }
        }
        return b.build();
    }
}
