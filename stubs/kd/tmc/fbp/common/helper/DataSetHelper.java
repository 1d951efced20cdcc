// Replacement for the treasury common library's DataSetHelper: independent copies of a DataSet.
package kd.tmc.fbp.common.helper;

import kd.bos.algo.DataSet;

public class DataSetHelper {
    private DataSetHelper() {
    }

    /** Two independent copies of ds. */
    public static DataSet[] copy(DataSet ds) {
        return new DataSet[]{ds.copy(), ds.copy()};
    }
}
