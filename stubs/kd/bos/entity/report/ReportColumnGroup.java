// Stand-in for the host platform's ReportColumnGroup (kd.bos.entity.report): a captioned group of columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private String fieldKey;
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** The live list of the group's columns. */
    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
