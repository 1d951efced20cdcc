// Stand-in for the host platform's IDataModel (kd.bos.entity.datamodel): the field values of an open form.
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String key);

    /** Sets the value, typed as the field says, and fires propertyChanged. */
    void setValue(String key, Object value);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);
}
