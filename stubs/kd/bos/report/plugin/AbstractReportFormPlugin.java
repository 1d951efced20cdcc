// Stand-in for the host platform's AbstractReportFormPlugin (kd.bos.report.plugin): base of report form plug-ins.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.TreeReportListEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    private ReportQueryParam queryParam;

    public void setTreeReportList(TreeReportListEvent event) {
    }

    /** Receives the form's query parameter (kept for getQueryParam). */
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
