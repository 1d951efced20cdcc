// Stand-in for the host platform's IReportListModel (kd.bos.entity.report): the rows of a report grid.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    int getRowCount();

    /** Row i, typed as its columns say. */
    DynamicObject getRowData(int index);
}
