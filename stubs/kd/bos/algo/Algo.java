// Stand-in for the host platform's Algo (kd.bos.algo): factory of in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder() {
            private final List<Object[]> rows = new ArrayList<>();

            @Override
            public DataSetBuilder append(Object[] values) {
                rows.add(Arrays.copyOf(values, rowMeta.size()));
                return this;
            }

            @Override
            public DataSet build() {
                return new MemDataSet(rowMeta, new ArrayList<>(rows));
            }
        };
    }
}
