// Stand-in for the host platform's DataSetBuilder (kd.bos.algo): collects rows into a DataSet.
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] values);

    DataSet build();
}
