// Stand-in for the host platform's DataSet (kd.bos.algo): rows in memory, re-iterable; operations return new DataSets.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {
    RowMeta getRowMeta();

    DataSet copy();

    /** Releases the rows; in memory, nothing to release. */
    void close();

    boolean isEmpty();

    DataSet filter(String expr);

    DataSet select(String[] exprs);

    DataSet select(String exprs);

    DataSet updateField(String field, String expr);

    DataSet updateFields(String[] fields, String[] exprs);

    DataSet addField(String expr, String name);

    DataSet addFields(String[] exprs, String[] names);

    DataSet addNullField(String... names);

    DataSet removeFields(String... names);

    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet union(DataSet other);

    GroupbyDataSet groupBy(String... fields);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet fullJoin(DataSet right);
}
