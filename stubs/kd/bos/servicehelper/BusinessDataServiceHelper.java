// Stand-in for the host platform's BusinessDataServiceHelper (kd.bos.servicehelper): whole business objects.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The first object that the filters keep, whole (all properties, not only the selected), or null. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] all = MemoryStore.objects(entity, filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, null, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return MemoryStore.objects(entity, filters);
    }
}
