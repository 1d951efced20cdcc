// Stand-in for the host platform's DB (kd.bos.db): raw SQL over the in-memory tables.
package kd.bos.db;

import kd.bos.algo.DataSet;

public class DB {
    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return MemoryStore.sql(sql);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        if (params != null && params.length > 0) {
            throw new UnsupportedOperationException("SQL parameters are not supported: " + sql);
        }
        return MemoryStore.sql(sql);
    }
}
