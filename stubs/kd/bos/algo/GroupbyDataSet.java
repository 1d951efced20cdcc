// Stand-in for the host platform's GroupbyDataSet (kd.bos.algo): aggregates per group; calls work in place.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet min(String field, String alias);

    GroupbyDataSet count(String alias);

    DataSet finish();
}
