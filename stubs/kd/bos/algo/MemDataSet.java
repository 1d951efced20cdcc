// Stand-in for the host platform's DataSet implementation (kd.bos.algo): rows held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.rows = rows;
        Field[] f = meta.getFields();
        for (int i = 0; i < f.length; i++) {
            if (f[i].getDataType() == null) {
                Object v = null;
                for (Object[] r : rows) {
                    if (r[i] != null) {
                        v = r[i];
                        break;
                    }
                }
                f[i] = new Field(f[i].getName(), DataType.of(v));
            }
        }
        this.meta = new RowMeta(f);
    }

    private static MemDataSet of(String[] names, DataType[] types, List<Object[]> rows) {
        return new MemDataSet(new RowMeta(names, types), rows);
    }

    private static MemDataSet mem(DataSet ds) {
        return (MemDataSet) ds;
    }

    static Object value(RowMeta meta, Object[] row, String name, boolean strict) {
        int i = meta.indexOf(name);
        if (i < 0) {
            if (strict) {
                throw new IllegalArgumentException("no field '" + name + "' in " + Arrays.toString(meta.getFieldNames()));
            }
            return null;
        }
        return row == null ? null : row[i];
    }

    private Function<String, Object> scope(Object[] row) {
        return n -> value(meta, row, n, true);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call starts again from the first row, so in this stub a DataSet can be read any
        // number of times, and it stays usable after filter, select, join or groupBy, because
        // those build new row lists without draining this one. The platform's DataSet is used up
        // by one pass or by one such operation, and code meant to run there must call copy()
        // before reading the same data twice.
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new RowImpl(meta, it.next());
            }
        };
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.truthy(e.eval(scope(r)))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String[] exprs) {
        List<Expr.Item> items = new ArrayList<>();
        for (String s : exprs) {
            items.addAll(Expr.items(s));
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] o = new Object[names.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = items.get(i).expr.eval(scope(r));
            }
            out.add(o);
        }
        return of(names, null, out);
    }

    @Override
    public DataSet select(String exprs) {
        return select(new String[]{exprs});
    }

    @Override
    public DataSet updateField(String field, String expr) {
        return updateFields(new String[]{field}, new String[]{expr});
    }

    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        int[] idx = new int[fields.length];
        Expr[] es = new Expr[fields.length];
        Field[] f = meta.getFields();
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.indexOf(fields[i]);
            if (idx[i] < 0) {
                throw new IllegalArgumentException("updateField: no field '" + fields[i] + "'");
            }
            es[i] = Expr.parse(exprs[i]);
            f[idx[i]] = new Field(f[idx[i]].getName(), null);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] o = r.clone();
            for (int i = 0; i < idx.length; i++) {
                o[idx[i]] = es[i].eval(scope(r));
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(f), out);
    }

    @Override
    public DataSet addField(String expr, String name) {
        return addFields(new String[]{expr}, new String[]{name});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] names) {
        Expr[] es = new Expr[exprs.length];
        for (int i = 0; i < es.length; i++) {
            es[i] = exprs[i] == null ? null : Expr.parse(exprs[i]);
        }
        List<Field> f = new ArrayList<>(Arrays.asList(meta.getFields()));
        for (int i = 0; i < names.length; i++) {
            f.add(new Field(names[i], es[i] != null ? null : DataType.StringType));
        }
        List<Object[]> out = new ArrayList<>();
        int w = meta.size();
        for (Object[] r : rows) {
            Object[] o = Arrays.copyOf(r, w + names.length);
            for (int i = 0; i < es.length; i++) {
                o[w + i] = es[i] == null ? null : es[i].eval(scope(r));
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(f.toArray(new Field[0])), out);
    }

    @Override
    public DataSet addNullField(String... names) {
        return addFields(new String[names.length], names);
    }

    @Override
    public DataSet removeFields(String... names) {
        Set<String> drop = new HashSet<>();
        for (String n : names) {
            drop.add(n.toLowerCase());
        }
        List<Field> keep = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();
        Field[] f = meta.getFields();
        for (int i = 0; i < f.length; i++) {
            if (!drop.contains(f[i].getName().toLowerCase())) {
                keep.add(f[i]);
                idx.add(i);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            Object[] o = new Object[idx.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = r[idx.get(i)];
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(keep.toArray(new Field[0])), out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String spec : fields) {
            String[] p = spec.trim().split("\\s+");
            boolean desc = p.length > 1 && p[1].equalsIgnoreCase("desc");
            int i = meta.indexOf(p[0]);
            if (i < 0) {
                throw new IllegalArgumentException("orderBy: no field '" + p[0] + "'");
            }
            Comparator<Object[]> c = (a, b) -> Expr.compareNullsFirst(a[i], b[i]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        Map<List<String>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rows) {
            seen.putIfAbsent(key(r, null), r);
        }
        return new MemDataSet(meta, new ArrayList<>(seen.values()));
    }

    private static List<String> key(Object[] r, int[] idx) {
        List<String> k = new ArrayList<>();
        int n = idx == null ? r.length : idx.length;
        for (int i = 0; i < n; i++) {
            k.add(Expr.key(r[idx == null ? i : idx[i]]));
        }
        return k;
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows);
        for (Object[] r : mem(other).rows) {
            out.add(Arrays.copyOf(r, meta.size()));
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new Grouper(fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new Joiner(mem(right), JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new Joiner(mem(right), type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Joiner(mem(right), JoinType.LEFT);
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return new Joiner(mem(right), JoinType.FULL);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rows) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }

    private int[] indexes(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = meta.indexOf(fields[i]);
            if (idx[i] < 0) {
                throw new IllegalArgumentException("no field '" + fields[i] + "' in " + Arrays.toString(meta.getFieldNames()));
            }
        }
        return idx;
    }

    private final class Grouper implements GroupbyDataSet {
        private final String[] fields;
        private final List<String[]> aggs = new ArrayList<>(); // kind, field, alias

        Grouper(String[] fields) {
            this.fields = fields;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return sum(field, field);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            aggs.add(new String[]{"sum", field, alias});
            return this;
        }

        @Override
        public GroupbyDataSet min(String field, String alias) {
            aggs.add(new String[]{"min", field, alias});
            return this;
        }

        @Override
        public GroupbyDataSet count(String alias) {
            aggs.add(new String[]{"count", null, alias});
            return this;
        }

        @Override
        public DataSet finish() {
            int[] idx = indexes(fields);
            Map<List<String>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] r : rows) {
                groups.computeIfAbsent(key(r, idx), k -> new ArrayList<>()).add(r);
            }
            if (groups.isEmpty() && fields.length == 0 && !aggs.isEmpty()) {
                groups.put(Collections.emptyList(), new ArrayList<>());
            }
            Field[] all = meta.getFields();
            Field[] f = new Field[idx.length + aggs.size()];
            for (int i = 0; i < idx.length; i++) {
                f[i] = all[idx[i]];
            }
            int[] src = new int[aggs.size()];
            for (int j = 0; j < src.length; j++) {
                String[] a = aggs.get(j);
                src[j] = a[1] == null ? -1 : indexes(new String[]{a[1]})[0];
                f[idx.length + j] = new Field(a[2], a[0].equals("count") ? DataType.LongType : null);
            }
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> g : groups.values()) {
                Object[] o = new Object[f.length];
                for (int i = 0; i < idx.length; i++) {
                    o[i] = g.get(0)[idx[i]];
                }
                for (int j = 0; j < src.length; j++) {
                    o[idx.length + j] = aggregate(aggs.get(j)[0], g, src[j]);
                }
                out.add(o);
            }
            return new MemDataSet(new RowMeta(f), out);
        }

        private Object aggregate(String kind, List<Object[]> g, int col) {
            if (kind.equals("count")) {
                return (long) g.size();
            }
            Object acc = null;
            for (Object[] r : g) {
                Object v = r[col];
                if (v == null) {
                    continue;
                }
                if (kind.equals("min")) {
                    acc = acc == null || Expr.compare(v, acc) < 0 ? v : acc;
                } else if (acc == null) {
                    acc = Expr.isIntegral(v) ? (Object) ((Number) v).longValue() : Expr.num(v);
                } else if (acc instanceof Long && Expr.isIntegral(v)) {
                    acc = (Long) acc + ((Number) v).longValue();
                } else {
                    acc = Expr.num(acc).add(Expr.num(v));
                }
            }
            return acc;
        }
    }

    private final class Joiner implements JoinDataSet {
        private final MemDataSet right;
        private final JoinType type;
        private final List<String[]> keys = new ArrayList<>();
        private String[] both;
        private String[] leftSel;
        private String[] rightSel;

        Joiner(MemDataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            both = fields;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            leftSel = leftFields;
            rightSel = rightFields;
            return this;
        }

        private Function<String, Object> scope(RowMeta m1, Object[] r1, RowMeta m2, Object[] r2) {
            return n -> m1.indexOf(n) >= 0 ? value(m1, r1, n, true) : value(m2, r2, n, true);
        }

        @Override
        public DataSet finish() {
            int[] li = new int[keys.size()];
            int[] ri = new int[keys.size()];
            for (int i = 0; i < li.length; i++) {
                li[i] = indexes(new String[]{keys.get(i)[0]})[0];
                ri[i] = right.indexes(new String[]{keys.get(i)[1]})[0];
            }
            Map<List<String>, List<Object[]>> index = new HashMap<>();
            for (Object[] r : right.rows) {
                index.computeIfAbsent(key(r, ri), k -> new ArrayList<>()).add(r);
            }
            List<Object[][]> pairs = new ArrayList<>();
            Set<Object[]> matched = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            String nullKey = Expr.key(null);
            for (Object[] l : rows) {
                List<String> k = key(l, li);
                List<Object[]> m = k.contains(nullKey) ? null : index.get(k);
                if (m != null) {
                    for (Object[] r : m) {
                        pairs.add(new Object[][]{l, r});
                        matched.add(r);
                    }
                } else if (type != JoinType.INNER) {
                    pairs.add(new Object[][]{l, null});
                }
            }
            if (type == JoinType.FULL) {
                for (Object[] r : right.rows) {
                    if (!matched.contains(r)) {
                        pairs.add(new Object[][]{null, r});
                    }
                }
            }
            List<Expr.Item> items = new ArrayList<>();
            List<Boolean> rightFirst = new ArrayList<>();
            if (both == null && leftSel == null) {
                leftSel = meta.getFieldNames();
                rightSel = right.meta.getFieldNames();
            }
            String[][] lists = both != null ? new String[][]{both} : new String[][]{leftSel, rightSel};
            for (int s = 0; s < lists.length; s++) {
                for (String text : lists[s] == null ? new String[0] : lists[s]) {
                    for (Expr.Item it : Expr.items(text)) {
                        items.add(it);
                        rightFirst.add(s == 1);
                    }
                }
            }
            String[] names = new String[items.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = items.get(i).name;
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[][] p : pairs) {
                Function<String, Object> ls = scope(meta, p[0], right.meta, p[1]);
                Function<String, Object> rs = scope(right.meta, p[1], meta, p[0]);
                Object[] o = new Object[names.length];
                for (int i = 0; i < o.length; i++) {
                    o[i] = items.get(i).expr.eval(rightFirst.get(i) ? rs : ls);
                }
                out.add(o);
            }
            return of(names, null, out);
        }
    }

    static final class RowImpl implements Row {
        private final RowMeta meta;
        private final Object[] values;

        RowImpl(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return value(meta, values, field, true);
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            if (v == null || v instanceof Long) {
                return (Long) v;
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? 1L : 0L;
            }
            return v instanceof Number ? ((Number) v).longValue() : Expr.num(v).longValue();
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : Expr.str(v);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : Expr.num(v);
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : Expr.truthy(v);
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
