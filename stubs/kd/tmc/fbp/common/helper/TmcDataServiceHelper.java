// Replacement for the treasury common library's TmcDataServiceHelper: whole business objects by filter or id.
package kd.tmc.fbp.common.helper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {
    private TmcDataServiceHelper() {
    }

    /** The objects the filters keep, by primary key, in store order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, selectFields, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingleFromCache(entity, null, filters);
    }

    /** The first object the filters keep, or null. */
    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectFields, filters);
    }

    /** The objects of the entity type with the given ids (a pk may itself be an array or collection of ids). */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            addIds(ids, pk);
        }
        return BusinessDataServiceHelper.load(type.getName(), null, new QFilter[]{new QFilter("id", "in", ids)});
    }

    private static void addIds(List<Object> ids, Object pk) {
        if (pk instanceof Collection) {
            for (Object o : (Collection<?>) pk) {
                addIds(ids, o);
            }
        } else if (pk != null && pk.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(pk); i++) {
                addIds(ids, Array.get(pk, i));
            }
        } else if (pk instanceof DynamicObject) {
            ids.add(((DynamicObject) pk).getPkValue());
        } else if (pk != null) {
            ids.add(pk);
        }
    }
}
