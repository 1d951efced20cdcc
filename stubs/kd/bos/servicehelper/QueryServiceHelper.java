// Stand-in for the host platform's QueryServiceHelper (kd.bos.servicehelper): ORM queries on the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /**
     * The algoKey is ignored in this stub, which reads the in-memory store; the platform uses it
     * to label the query.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return MemoryStore.query(entity, selectFields, filters, orderBy);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DataSet ds = MemoryStore.query(entity, selectFields, filters, null);
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Row r : ds) {
            DynamicObject o = new DynamicObject();
            for (String n : names) {
                o.set(n, r.get(n));
            }
            out.add(o);
        }
        return out;
    }
}
