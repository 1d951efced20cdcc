/*
 * Drives the credit available amount detail report form. It caps the date filter at today and
 * requires currency, dimension and date before a query runs. Before each query it passes the
 * list's field keys and the chosen dimension into the filter, then reorders the columns. A
 * hyperlink on the number column looks up the credit limit bill with that number and opens it
 * read-only in a new main tab, or shows a tip when none is found.
 */
package kd.tmc.creditm.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditAvailAmountDetailFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportList = (ReportList)getControl("reportlistap");
        // Hyperlink clicks on the report list come back to hyperLinkClick on this instance.
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DateEdit filterDate = (DateEdit) getView().getControl("filter_date");
        filterDate.setMaxDate(DateUtils.getCurrentDate());
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return TmcViewInputHelper.checkMustInput(getView(), getModel(), false,
                "filter_statcurrency", "filter_statdim", "filter_date");
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        super.beforeQuery(param);

        // 业务字段
        param.getFilter().addFilterItem("fields", this.getAllFields());
        // 统计维度
        String statdim = (String) getModel().getValue("filter_statdim");
        param.getFilter().addFilterItem("statdim", statdim);

        // 将统计维度所在的列放在首位
        initQueryColumn();
    }

    public void hyperLinkClick(HyperLinkClickEvent evt){
        int rowIndex = evt.getRowIndex();
        ReportList reportList = (ReportList)evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        // The row is read from the report model by the clicked row index, so it holds that row's
        // values, including number.
        DynamicObject rowData = reportModel.getRowData(rowIndex);

        String fieldName = evt.getFieldName();
        switch(fieldName){
            // Only the number column opens a bill; links in other columns do nothing here.
            case"number":
                showCreditlimit(rowData);
                break;
            default:
                break;
        }
    }

    /**
     * 按编号打开授信额度单查看，单据不存在时给出提示
     * @param rowData
     */
    public void showCreditlimit(DynamicObject rowData){
        String number = rowData.getString("number");
        BaseShowParameter parameter = new BaseShowParameter();
        // 查找授信额度单
        DynamicObjectCollection creditLimit = QueryServiceHelper.query("cfm_creditlimit", "id,number", new QFilter[]{new QFilter("number", "=", number)});
        if (EmptyUtil.isNoEmpty(creditLimit)) {
            Long creditLimitID = creditLimit.get(0).getLong("id");
            parameter.setPkId(creditLimitID);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("cfm_creditlimit");
            this.getView().showForm(parameter);
        } else {
            // The missing number fills the %s placeholder of the message.
            getView().showTipNotification(ResManager.loadKDString("授信额度单[%s]不存在，请检查。", "CreditAmountDetailFormPlugin_0",
                    "tmc-creditm-report", new Object[]{number}));
        }
    }

    private Set<String> getAllFields() {
        // A set is used so that a field key repeated across columns is passed only once.
        Set<String> fields = new HashSet<>(16);
        ReportList reportList = (ReportList)getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        for (AbstractReportColumn column : columns) {
            fields.add(((ReportColumn)column).getFieldKey());
        }
        return fields;
    }

    // 与filter_statdim联动设置列
    private void initQueryColumn() {
        String statdim = (String) getModel().getValue("filter_statdim");
        ReportList listTable = (ReportList) getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        //将所有列进行重新排序
        List<AbstractReportColumn> rebuildColumns = new ArrayList<>(columns.size());
        ReportColumn companyColumn = null;
        ReportColumn credittypeColumn = null;
        for (AbstractReportColumn column : columns) {
            if(!(column instanceof ReportColumn)){
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) column;
            if (reportColumn.getFieldKey().equals("org")) {
                companyColumn = reportColumn;
            }
            if (reportColumn.getFieldKey().equals("credittype")) {
                credittypeColumn = reportColumn;
            }
        }
        if("org".equals(statdim)){
            rebuildColumns.add(companyColumn);
        } else {
            rebuildColumns.add(credittypeColumn);
        }
        for (AbstractReportColumn column : columns) {
            // The contains check skips the column already placed first, so it is not listed twice.
            if(!rebuildColumns.contains(column)){
                rebuildColumns.add(column);
            }
        }
        // Clears and refills the same list object returned by getColumns instead of assigning a
        // new one.
        columns.clear();
        columns.addAll(rebuildColumns);
    }
}
