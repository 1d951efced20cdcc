/*
 * Drives the credit amount detail report, which shows limit amounts grouped by the chosen
 * statistics dimension. A query runs only when statistics currency, dimension and date are all
 * filled. Before it runs, the list's field keys and the dimension are added to the query filter,
 * and the columns are reordered by dimension. When opened with custom param querydetail, it copies
 * the caller's filter values into the model and starts the search at once. Clicking number opens
 * the credit limit, using the framework form when filter_isframework is set.
 */
package kd.tmc.creditm.report.form;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.resource.CreditmReportResourceEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 授信额度明细
 * 作用：按不同统计维度展示授信额度的金额情况。
 */
public class CreditAmountDetailFormPlugin extends AbstractReportFormPlugin
        implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Subscribes to the report list so clicks on linked cells reach hyperLinkClick.
        super.registerListener(e);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Caps the filter date at today on every data bind, so no future date can be picked.
        DateEdit filterDate = getView().getControl("filter_date");
        filterDate.setMaxDate(DateUtils.getCurrentDate());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The query is rejected unless statistics currency, statistics dimension and date all have
        // values.
        return TmcViewInputHelper.checkMustInput(getView(), getModel(), false,
                new String[]{"filter_statcurrency", "filter_statdim", "filter_date"});
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        // Field keys are read from the columns before initQueryColumn reorders them; the order
        // does not matter because they go into an unordered set.
        super.beforeQuery(param);
        param.getFilter().addFilterItem("fields", getAllFields());
        String statdim = (String) this.getModel().getValue("filter_statdim");
        param.getFilter().addFilterItem("statdim", statdim);

        initQueryColumn();
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the number column is handled; clicks on other linked columns do nothing.
        int rowIndex = evt.getRowIndex();
        ReportList reportList = (ReportList) evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);

        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "number":
                showCreditlimit(rowData);
                break;
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);

        // Only the presence of the querydetail key is tested; its value is never read.
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams.containsKey("querydetail")) {
            this.getModel().setValue("filter_queryway", customParams.get("filter_queryway"));
            Object companyView = customParams.get("filter_orgview");
            this.getModel().setValue("filter_orgview", companyView);
            this.getModel().setValue("filter_banktype", customParams.get("filter_banktype"));
            this.getModel().setValue("filter_date", customParams.get("filter_date"));

            // Multi-select values arrive as fastjson JSONArray and are converted to Object[] for
            // setValue; empty values are skipped, so the field keeps its default. A non-empty
            // value must be a JSONArray, or the cast fails.
            Object orgColls = customParams.get("filter_org");
            if (EmptyUtil.isNoEmpty(orgColls)) {
                this.getModel().setValue("filter_org", ((JSONArray) orgColls).toArray());
            }
            Object bankColls = customParams.get("filter_bank");
            if (EmptyUtil.isNoEmpty(bankColls)) {
                this.getModel().setValue("filter_bank", ((JSONArray) bankColls).toArray());
            }
            Object companyColls = customParams.get("filter_company");
            if (EmptyUtil.isNoEmpty(companyColls)) {
                this.getModel().setValue("filter_company", ((JSONArray) companyColls).toArray());
            }
            Object currencyColls = customParams.get("filter_currency");
            if (EmptyUtil.isNoEmpty(currencyColls)) {
                this.getModel().setValue("filter_currency", ((JSONArray) currencyColls).toArray());
            }


            this.getModel().setValue("filter_isclose", customParams.get("filter_isclose"));
            this.getModel().setValue("filter_isframework", customParams.get("filter_isframework"));
            this.getModel().setValue("filter_statdim", customParams.get("filter_statdim"));
            this.getModel().setValue("filter_statcurrency", customParams.get("filter_statcurrency"));
            this.getModel().setValue("filter_currencyunit", customParams.get("filter_currencyunit"));

            // Starts the search immediately, so a drill-down from another report shows results
            // without the user clicking search.
            ReportFilter rptFilter = this.getControl("reportfilterap");
            rptFilter.search();
        }

    }

    /**
     * 打开授信额度单
     */
    public void showCreditlimit(DynamicObject rowData) {
        // Like the check report's opener, but the target form depends on filter_isframework, which
        // must hold a non-null boolean for the unboxing cast.
        String number = rowData.getString("number");
        BaseShowParameter parameter = new BaseShowParameter();
        DynamicObjectCollection creditLimit = QueryServiceHelper.query("cfm_creditlimit",
            "id,number", new QFilter[]{new QFilter("number", QCP.equals, number)});
        if (EmptyUtil.isNoEmpty(creditLimit)) {
            Long creditLimitID = creditLimit.get(0).getLong("id");
            parameter.setPkId(creditLimitID);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            boolean isFrameWork = (boolean) this.getModel().getValue("filter_isframework");
            parameter.setFormId(isFrameWork ? "creditm_limit_framework" : "cfm_creditlimit");
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("授信额度单[%s]不存在，请检查。", "CreditAmountDetailFormPlugin_0", "tmc-creditm-report", new Object[]{number}));
        }
    }

    private Set<String> getAllFields() {
        // Collects every top-level column's field key; each top-level column must be a
        // ReportColumn, since the cast here does not skip groups.
        Set<String> fields = new HashSet<>(16);
        ReportList reportList = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        for (AbstractReportColumn column : columns) {
            fields.add(((ReportColumn) column).getFieldKey());
        }
        return fields;
    }

    private void initQueryColumn() {
        //按统计维度调整列顺序：银行维度先银行后机构，机构维度先机构后银行，其余维度币种在前。
        String statdim = (String) this.getModel().getValue("filter_statdim");
        ReportList listTable = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        List<AbstractReportColumn> rebuildColumns = new ArrayList<>(columns.size());
        ReportColumn companyColumn = null;
        ReportColumn bankColumn = null;
        ReportColumn currencyColumn = null;
        // Only these six amount columns get the framework caption prefix.
        List<String> colums = Arrays.asList("useamt", "preuseamt", "avaramt", "avaramt_report", "useamt_report", "preuseamt_report");
        boolean isFrameWork  = (boolean) this.getModel().getValue("filter_isframework");
        for (AbstractReportColumn column : columns) {
            // Column groups are skipped, so dimension lookup and caption prefixing only look at
            // top-level leaf columns.
            if (!(column instanceof ReportColumn)) {
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) column;
            String fieldKey = reportColumn.getFieldKey();

            if ("org".equals(fieldKey)) {
                companyColumn = reportColumn;
            }
            if ("bank".equals(fieldKey)) {
                bankColumn = reportColumn;
            }
            if ("currency".equals(fieldKey)) {
                currencyColumn = reportColumn;
            }
            //框架额度时金额列标题加前缀
            if(isFrameWork && colums.contains(fieldKey)){
                column.setCaption(new LocaleString(CreditmReportResourceEnum.CreditAmountSumFormPlugin_0.loadKDString() + column.getCaption().getLocaleValue()));
            }
        }

        if ("bank".equals(statdim)) {
            rebuildColumns.add(bankColumn);
            rebuildColumns.add(companyColumn);
        } else if ("org".equals(statdim)) {
            rebuildColumns.add(companyColumn);
            rebuildColumns.add(bankColumn);
        } else {
            rebuildColumns.add(currencyColumn);
        }
        // Dimension columns already placed at the front are skipped, so each column appears
        // exactly once.
        for (AbstractReportColumn column : columns) {
            if (rebuildColumns.contains(column)) {
                continue;
            }
            rebuildColumns.add(column);
        }
        // The list returned by getColumns is refilled in place rather than replaced, so the
        // control's own columns take the new order.
        columns.clear();
        columns.addAll(rebuildColumns);
    }

}
