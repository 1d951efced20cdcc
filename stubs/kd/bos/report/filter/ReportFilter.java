// Stand-in for the host platform's ReportFilter (kd.bos.report.filter): the filter panel that runs the query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    private final Runnable query;

    public ReportFilter(String key, Runnable query) {
        super(key);
        this.query = query;
    }

    /** Runs the report's query now; its exceptions reach the caller. */
    public void search() {
        query.run();
    }
}
