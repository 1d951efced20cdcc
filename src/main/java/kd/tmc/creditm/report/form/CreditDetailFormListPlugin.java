/*
 * Drives a credit detail report: clicks on the credit number or the source bill number in the
 * report list open the matching record read-only in a new main tab. When the report is opened from
 * another page, initQueryParam decodes a Base64 filter from the custom parameters, copies its
 * items into the filter fields and runs one search. Before each query, beforeQuery adds the
 * statistics dimension, the pre-use and release flags and the chosen agreement to the filter. It
 * also reorders and hides columns in the "lineofcredit" group. Changing the dimension or the
 * pre-use flag runs the search again.
 */
package kd.tmc.creditm.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditDetailFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The list control is cast to ReportList so this plugin can receive its hyperlink clicks;
        // toolbar item clicks are registered as well.
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
        this.addItemClickListeners(new String[] { "toolbarap" });
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt){
        /** 与行下标相同，可以直接通过行下标获取行数据 */
        int rowIndex = evt.getRowIndex();
        // The event source is the report list, so its model returns the clicked row; a click on
        // any field other than the two link fields does nothing.
        ReportList reportList = (ReportList)evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "number" :
                showCreditlimit(rowData);
                break;
            case "u_sourcebillno" :
                showBill(rowData);
                break;
            default:
                break;
        }
    }

    /**
     * 显示授信
     * @param rowData  行数据
     */
    public void showCreditlimit(DynamicObject rowData) {
        // An empty number stops early with the same "data not found" tip that every lookup branch
        // in this class shows.
        String number = rowData.getString("number");
        if (EmptyUtil.isEmpty(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "CreditDetailFormListPlugin_4", "tmc-creditm-report", new Object[0]));
            return;
        }
        IFormView view = this.getView();
        BaseShowParameter parameter = new BaseShowParameter();
        // 查询数据
        DynamicObjectCollection creditLimit = QueryServiceHelper.query("cfm_creditlimit",
            "id,number", new QFilter[]{new QFilter("number", "=", number)});
        // Only the id is read, and when several credit limits share the number, the first row
        // returned is opened.
        if (creditLimit.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "CreditDetailFormListPlugin_4", "tmc-creditm-report", new Object[0]));
            return;
        }
        Long creditLimitID = creditLimit.get(0).getLong("id");
        // 设置打开单据的id、打开状态为查看状态，在主页面新标签页显示
        parameter.setPkId(creditLimitID);
        // The parent form id is copied from this report's own show parameter.
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("cfm_creditlimit");
        this.getView().showForm(parameter);
    }

    /**
     * 显示关联单据
     * @param rowData  行数据
     */
    public void showBill(DynamicObject rowData) {
        String sourcebillno = rowData.getString("u_sourcebillno");
        if (EmptyUtil.isEmpty(sourcebillno)) {
            this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "CreditDetailFormListPlugin_4", "tmc-creditm-report", new Object[0]));
            return;
        }
        //不同接单据需要去分支查询
        DynamicObject creditUse = BusinessDataServiceHelper.loadSingle("cfm_credituse", "sourcetype",
            new QFilter("sourcebillno", "=", sourcebillno).toArray());
        if (creditUse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "CreditDetailFormListPlugin_4", "tmc-creditm-report", new Object[0]));
            return;
        }
        // sourcetype holds the entity name of the originating bill, so the next query runs against
        // that entity. For the two loan entities, loantype is also fetched because getFormId needs
        // it to choose the concrete form.
        String entity = creditUse.getString("sourcetype");
        StringBuilder fields = new StringBuilder();
        fields.append("id,billno");
        if (entity.equals("cfm_loanbill") || entity.equals("cfm_loancontractbill")){
            fields.append(",loantype");
        }
        // 查询数据
        DynamicObjectCollection bills = QueryServiceHelper.query(entity, fields.toString(),
            new QFilter[]{new QFilter("billno", "=", sourcebillno)});
        if (bills.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "CreditDetailFormListPlugin_4", "tmc-creditm-report", new Object[0]));
            return;
        }
        IFormView view = this.getView();
        BaseShowParameter parameter = new BaseShowParameter();
        // 设置打开单据的id、打开状态为查看状态，在主页面新标签页显示
        DynamicObject bill = bills.get(0);
        Long billId = bill.getLong("id");
        parameter.setPkId(billId);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The opened form id can differ from the queried entity; getFormId maps loan bills to
        // their specific forms.
        parameter.setFormId(getFormId(bill,entity));
        this.getView().showForm(parameter);
    }

    /**
     * 得到实际的表单
     * @param  bill 单据数据
     * @param  entity 对象标识
     * @return 实际表单id
     */
    private String getFormId(DynamicObject bill, String entity){
        // Entities other than the two loan bills open under their own id. For cfm_loanbill,
        // loantype "loan" or "sl" gives cfm_loanbill_b_l, and "ec" or "entrust" gives
        // cfm_loanbill_e_l. For cfm_loancontractbill the same pairs give cfm_loancontract_bl_l and
        // cfm_loancontract_ic_l. Any other loantype leaves the entity unchanged.
        if (!(entity.equals("cfm_loanbill") || entity.equals("cfm_loancontractbill"))){
            return entity;
        }
        String loantype = bill.getString("loantype");
        boolean isLoandBill = entity.equals("cfm_loanbill");
        switch (loantype){
            case "loan" :
            case "sl" :
                entity = isLoandBill ? "cfm_loanbill_b_l" : "cfm_loancontract_bl_l";
                break;
            case "ec" :
            case "entrust" :
                entity = isLoandBill ? "cfm_loanbill_e_l" : "cfm_loancontract_ic_l";
                break;
        }
        return entity;
    }

    /**
     * Applies the base defaults first, then overlays the values passed in by the calling page.
     */
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        initQueryParam();
    }

    private void initQueryParam() {
        ReportShowParameter showParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // 获取列表页面点击过来跳转到明细表传递到值对象
        FilterInfo filter = null;
        // 反序列化列表界面传过来的filter
        if (!EmptyUtil.isEmpty(customParams.get("filter"))){
            // The filter arrives as a Base64 string. If it is absent or decodes to null, the form
            // keeps its defaults and no search is triggered.
            filter = (FilterInfo)SerializationUtils.deSerializeFromBase64((String)customParams.get("filter"));
        }
        if(null == filter) {
            return;
        }
        List<FilterItemInfo> filterItems = filter.getFilterItems();
        // Once a filter is present, each of isincludeclose, isincludeallreleas and statdim is cast
        // directly, so a caller passing the filter must also pass all three. The two flags only
        // ever switch their fields on, and statdim is copied only when it equals "companybank".
        boolean isincludeclose = (boolean)customParams.get("isincludeclose");
        if (isincludeclose){
            this.getModel().setValue("filter_isincludeclose", isincludeclose);
        }
        // 列表界面是是否释放的数据
        boolean isIncludeAllRelease = (boolean)customParams.get("isincludeallreleas");
        if (isIncludeAllRelease) {
            this.getModel().setValue("filter_isincludeallreleas", isIncludeAllRelease);
        }
        //当前统计维度
        String statdim = (String)customParams.get("statdim");
        if(statdim.equals("companybank")) {
            this.getModel().setValue("filter_statdim", statdim);
        }
        // 给前端参数赋值
        for(FilterItemInfo filterItem : filterItems){
            String propName = filterItem.getPropName();
            Object value = filterItem.getValue();
            // For the query-way item, the unused org control is hidden: the ORG value hides
            // filter_orgview, and any other value hides filter_org.
            if("filter_queryway".equals(propName)){
                getView().setVisible(false, new String[]{ReportOrgQueryWayEnum.ORG.getValue().equals(value) ? "filter_orgview" : "filter_org"});
            }
            // The custom start or end date input is visible only when its range value equals the
            // CUSTOM enum value.
            if((propName.equals("startdateranges") || propName.equals("enddateranges")) && null != value) {
                String controlName = propName.equals("startdateranges") ? "startdefinedate" : "enddefinedate";
                getView().setVisible(RptDateRangeEnum.CUSTOM.getValue().equals(value.toString()), new String[]{controlName});
            }
            // Date-range sub-fields are written to the model directly, whether or not the view has
            // a control for them.
            if (propName.startsWith("startdateranges_") || propName.startsWith("enddateranges_")){
                this.getModel().setValue(propName,value);
            }
            // Items with no control of that name are skipped after the handling above.
            if (this.getView().getControl(propName) == null) {
                continue;
            }
            // List values are converted to an array before setValue; every other value goes
            // through the helper instead.
            if (value instanceof ArrayList) {
               this.getModel().setValue(propName, ((ArrayList)value).stream().toArray());
            } else {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), propName, value);
            }
        }
        // One explicit search runs after all items have been copied.
        ReportFilter rptFilter = (ReportFilter)this.getControl("reportfilterap");
        rptFilter.search();
    }

    public void beforeQuery(ReportQueryParam param) {
        ReportShowParameter showParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // The dimension is read from the model rather than from the custom parameters, so it
        // reflects the current filter field. It is also passed on to initQueryColumn.
        String statdim = (String)this.getModel().getValue("filter_statdim");
        param.getFilter().addFilterItem("statdim", statdim);
        // credittypeid and bankid are forwarded unchanged from the show parameter's custom
        // parameters to the query.
        param.getCustomParam().put("credittypeid", customParams.get("credittypeid"));
        param.getCustomParam().put("bankid", customParams.get("bankid"));
        // The flag is cast to a primitive boolean, so filter_ispreuse must hold a value when a
        // query runs.
        boolean ispreuse = (boolean)this.getModel().getValue("filter_ispreuse");
        param.getFilter().addFilterItem("ispreuse", ispreuse);
        // 授信协议
        DynamicObject creditlimitagree = (DynamicObject) this.getModel().getValue("creditlimitagree");
        if (creditlimitagree != null) {
            param.getFilter().addFilterItem("creditlimitagree.id", creditlimitagree.getLong("id"));
        }
        // 是否包括全部释放
        boolean isAllRelease = (Boolean) this.getModel().getValue("filter_isincludeallreleas");
        param.getFilter().addFilterItem("isincludeallreleas", isAllRelease);
        // Columns are reordered before the base beforeQuery runs.
        initQueryColumn(statdim, param);
        param.getCustomParam().put("appid", this.getView().getFormShowParameter().getAppId());
        super.beforeQuery(param);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        return ReportCommonHelper.verifyQueryFilter(param);
    }

    /**
     * Scans the group's direct ReportColumn children, remembers the orgid and bank columns, and
     * hides preamt unless filter_ispreuse is set. It then puts bank first when statdim is "bank"
     * and company first for any other value, and appends the remaining children in their original
     * order. Example: [orgid, bank, amt] with statdim "bank" becomes [bank, orgid, amt].
     */
    private void reOrderColumn(String statdim, ReportColumnGroup group){
        ReportColumn companyColumn = null,bankColumn = null;
        List<AbstractReportColumn> children = group.getChildren();
        List<AbstractReportColumn> rebuildColumns = new ArrayList<>(children.size());
        for (AbstractReportColumn column : children) {
            if (!(column instanceof ReportColumn)){
                continue;
            }

            ReportColumn reportColumn = (ReportColumn)column;
            if(reportColumn.getFieldKey().equals("orgid")){
                companyColumn = reportColumn;
            }
            if(reportColumn.getFieldKey().equals("bank")){
                bankColumn = reportColumn;
            }

            if(reportColumn.getFieldKey().equals("preamt")) {
                boolean ispreuse = (boolean)this.getModel().getValue("filter_ispreuse");
                reportColumn.setHide(!ispreuse);
            }
        }
        if ("bank".equals(statdim)) {
            rebuildColumns.add(bankColumn);
            rebuildColumns.add(companyColumn);
        } else {
            rebuildColumns.add(companyColumn);
            rebuildColumns.add(bankColumn);
        }
        for(AbstractReportColumn column : children) {
            if (!rebuildColumns.contains(column)) {
                rebuildColumns.add(column);
            }
        }
        // The new order is applied by rewriting the list returned by getChildren in place.
        children.clear();
        children.addAll(rebuildColumns);
    }

    private void initQueryColumn(String statdim, ReportQueryParam param){
        ReportList listTable = (ReportList)this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        for (AbstractReportColumn column : columns) {
            // Only a top-level column group keyed "lineofcredit" is reordered; nested groups are
            // not searched.
            if (column instanceof ReportColumnGroup && "lineofcredit".equals(((ReportColumnGroup) column).getFieldKey())) {
                reOrderColumn(statdim, (ReportColumnGroup)column);
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A change to either field runs the query again, provided the filter control is found.
        if (propName.equals("filter_statdim") || propName.equals("filter_ispreuse")) {
            ReportFilter rptFilter = (ReportFilter) this.getControl("reportfilterap");
            if (!EmptyUtil.isEmpty(rptFilter)) {
                rptFilter.search();
            }
        }
    }
}
