/*
 * Copies the statistics dimension from filter field filter_statdim into the query filter as item
 * statdim, then runs the inherited query preparation.
 */
package kd.tmc.creditm.report.form;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 *@description 授信额度报表的公共父类，查询前传入统计维度
 */
public abstract class AbstractCreditAmountFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void beforeQuery(ReportQueryParam param){
        String statdim = (String) this.getModel().getValue("filter_statdim");
        param.getFilter().addFilterItem("statdim",statdim);
        super.beforeQuery(param);
    }
}
