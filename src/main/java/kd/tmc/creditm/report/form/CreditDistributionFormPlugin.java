/*
 * Configures a credit distribution report shown as a tree list. A query proceeds only when
 * filter_statcurrency passes the helper's required-input check. banklevel and filter_statdim are
 * passed from the model as filter items, and changing either one runs the search again. Any
 * business exception from that search is shown as an error notification.
 */
package kd.tmc.creditm.report.form;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditDistributionFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Marks the report list as a tree so its rows display hierarchically.
        event.setTreeReportList(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "banklevel" :
            case "filter_statdim" :
                search();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The query runs only when the helper returns true for filter_statcurrency.
        return TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "filter_statcurrency");
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        // The base beforeQuery is not called here; only these two model values are added to the
        // filter.
        param.getFilter().addFilterItem("banklevel", this.getModel().getValue("banklevel"));
        param.getFilter().addFilterItem("filter_statdim", this.getModel().getValue("filter_statdim"));
    }

    private void search() {
        ReportFilter rptFilter = (ReportFilter)this.getControl("reportfilterap");
        if (!EmptyUtil.isEmpty(rptFilter)) {
            // A business exception thrown by the search is turned into an error notification
            // instead of propagating from the property change.
            try {
                rptFilter.search();
            } catch (KDBizException bizEx) {
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }

}
