// Stand-in for the host platform's DynamicObject (kd.bos.dataentity.entity): a row or business object by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.db.MemoryStore;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Set<String> getPropertyNames() {
        return values.keySet();
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = scalar(name);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    /** The value, an object standing for its id (typed getters read a reference as its id). */
    private Object scalar(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public long getLong(String name) {
        Object v = scalar(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = scalar(name);
        if (v == null || v instanceof BigDecimal) {
            return v == null ? BigDecimal.ZERO : (BigDecimal) v;
        }
        return v instanceof Number && !(v instanceof Double || v instanceof Float)
                ? BigDecimal.valueOf(((Number) v).longValue()) : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = scalar(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        return MemoryStore.object(v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=')
                    .append(v instanceof DynamicObject ? "#" + ((DynamicObject) v).getPkValue() : v);
        }
        return sb.append('}').toString();
    }
}
