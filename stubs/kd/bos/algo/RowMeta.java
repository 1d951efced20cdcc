// Stand-in for the host platform's RowMeta (kd.bos.algo): the fields of a DataSet.
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();
    private final Map<String, Integer> lower = new HashMap<>();

    public RowMeta(String[] names, DataType[] types) {
        this(fields(names, types));
    }

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.put(fields[i].getName(), i);
            lower.put(fields[i].getName().toLowerCase(), i);
        }
    }

    private static Field[] fields(String[] names, DataType[] types) {
        Field[] f = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            f[i] = new Field(names[i], types == null || i >= types.length ? null : types[i]);
        }
        return f;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /** Index of a field (the later one when a name occurs twice; case-insensitive fallback), or -1. */
    int indexOf(String name) {
        Integer i = index.get(name);
        if (i == null) {
            i = lower.get(name.toLowerCase());
        }
        return i == null ? -1 : i;
    }

    int size() {
        return fields.length;
    }
}
