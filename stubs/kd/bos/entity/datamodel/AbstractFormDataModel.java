// Stand-in for the host platform's AbstractFormDataModel (kd.bos.entity.datamodel): values and entry rows of a form.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObjectCollection> entries = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    /** The value as field {@code key} (of entry {@code entryKey}, or of the header when null) holds it. */
    protected abstract Object toFieldValue(String entryKey, String key, Object value);

    /** Tells the form's plug-ins that the value of {@code key} changed. */
    protected abstract void firePropertyChanged(String key);

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        values.put(key, toFieldValue(null, key, value));
        if (initDepth == 0) {
            firePropertyChanged(key);
        }
    }

    /** From here to endInit, setValue fires no propertyChanged. */
    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        entries.remove(entryKey);
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Object[] values : setter.rows) {
            DynamicObject row = new DynamicObject();
            for (int i = 0; i < setter.fields.size(); i++) {
                String field = setter.fields.get(i);
                row.set(field, toFieldValue(entryKey, field, i < values.length ? values[i] : null));
            }
            rows.add(row);
        }
    }

    /** The rows of an entry (live). */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entries.computeIfAbsent(entryKey, k -> new DynamicObjectCollection());
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
}
