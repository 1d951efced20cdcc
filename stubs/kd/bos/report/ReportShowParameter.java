// Stand-in for the host platform's ReportShowParameter (kd.bos.report): opens a report form.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private final ReportQueryParam reportQueryParam = new ReportQueryParam();

    /** The query parameter that the opener hands on (the home page's filter). */
    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }
}
