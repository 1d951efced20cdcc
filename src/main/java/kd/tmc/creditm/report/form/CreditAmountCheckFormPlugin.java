/*
 * Drives the credit amount check report, which works in two ways chosen by filter_way: by approved
 * business ("biz") or by approved limit. Before each query it narrows the credit limit picker from
 * the other filter fields and trims the report columns to suit the chosen way. It also shows the
 * bank filter only when the bank types include financial institutions. Clicks on linked cells open
 * a follow-up form in a new main tab: the credit limit, its audited credit use bills, the compare
 * result, or the business bills behind a dynamic cm_ column. A cm_ column key resolves only if it
 * equals "cm_" plus the absolute hashCode of a strategy key; any other cm_ key falls back to
 * credit use bills.
 */
package kd.tmc.creditm.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.creditm.report.helper.bizStrategy.ICreditBizStrategy;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 授信额度检查
 */
public class CreditAmountCheckFormPlugin extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Registers this plugin on the credit limit field and the report list, so that beforeF7Select
     * and hyperLinkClick receive events from those two controls.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit creditF7 = this.getControl("filter_creditlimit");
        creditF7.addBeforeF7SelectListener(this);

        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    /**
     * Limits the credit limit picker to limits that have the selected credit property and isclose
     * "0". Each of org, bank type and bank narrows the list further only when that filter holds a
     * value.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String prop = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();

        switch (prop) {
            case "filter_creditlimit":
                DynamicObjectCollection orgs = ((DynamicObjectCollection) this.getModel().getValue("filter_org"));
                String bankType = (String) this.getModel().getValue("filter_banktype");
                DynamicObjectCollection banks = ((DynamicObjectCollection) this.getModel().getValue("filter_bank"));
                String creditProp = (String) this.getModel().getValue("filter_creditprop");
                QFilter filter = new QFilter("creditprop", QCP.equals, creditProp).and(new QFilter("isclose", QCP.equals, "0"));
                // Org and bank are multi-select basedata collections: each row's fbasedataid holds
                // the chosen object, so only its id goes into the IN set.
                if (EmptyUtil.isNoEmpty(orgs)) {
                    filter.and(new QFilter("org",
                        QCP.in, orgs.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet())));
                }

                if (EmptyUtil.isNoEmpty(bankType)) {
                    // filter_banktype is a comma-separated string, and empty pieces are dropped;
                    // for example ",a,b," becomes {a, b}.
                    Set<String> bankTypes = Arrays.stream(bankType.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
                    filter.and(new QFilter("banktype",
                        QCP.in, bankTypes));
                }

                if (EmptyUtil.isNoEmpty(banks)) {
                    filter.and(new QFilter("bank",
                        QCP.in, banks.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet())));
                }

                formShowParameter.getListFilterParameter().getQFilters().add(filter);
                formShowParameter.setCustomParam("selectF7", "1");
                break;
        }
    }

    /**
     * Hides and clears filter_bank when the bank types no longer include bd_finorginfo, so a
     * hidden bank selection can't keep narrowing the credit limit picker in beforeF7Select.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "filter_banktype":
                String bankTypes = (String) this.getModel().getValue("filter_banktype");
                // contains is a substring test on the whole comma-separated string, so the bank
                // field shows if any entry contains bd_finorginfo.
                boolean isFinorg = EmptyUtil.isNoEmpty(bankTypes) && bankTypes.contains("bd_finorginfo");
                this.getView().setVisible(isFinorg, "filter_bank");
                if (!isFinorg) {
                    this.getModel().setValue("filter_bank", null);
                }
                break;
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Runs the inherited preparation first, then trims the list's columns for the chosen way
        // on every query.
        super.beforeQuery(queryParam);
        this.initReportField(queryParam);
    }

    /**
     * 根据维度方式的不同隐藏特定字段
     */
    private void initReportField(ReportQueryParam queryParam) {
        // Edits the list control's own column list: whole columns are dropped, and the org child
        // is removed from inside the limitgroup group. Way "biz" drops ouseamt and tuseamt; any
        // other way, including an empty one, drops bizamt and billgroup and strips org from
        // limitgroup.
        ReportList listTable = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        // Columns are collected here and removed after the loop, because removing them from
        // columns during the for-each would throw ConcurrentModificationException.
        List<AbstractReportColumn> removeCol = new ArrayList<>();
        String way = (String) this.getModel().getValue("filter_way");
        // "biz".equals tolerates a null way, which then counts as the approved-limit way.
        boolean isBiz = "biz".equals(way);
        for (AbstractReportColumn column : columns) {
            String columnName = "";
            // Groups and leaf columns each expose getFieldKey on their own type, so the cast
            // matches the column's actual class.
            if (column instanceof ReportColumnGroup) {
                columnName = ((ReportColumnGroup) column).getFieldKey();
            } else {
                columnName = ((ReportColumn) column).getFieldKey();
            }

            //核批业务维度
            if (isBiz && ("ouseamt".equals(columnName) || "tuseamt".equals(columnName))) {
                removeCol.add(column);
                continue;
            }

            //核批额度维度
            if (!isBiz) {
                if ("bizamt".equals(columnName) || "billgroup".equals(columnName)) {
                    removeCol.add(column);
                    continue;
                }
                //去除掉行转列中固定的机构列
                if ("limitgroup".equals(columnName)) {
                    // Every child of limitgroup must be a ReportColumn for this cast to succeed.
                    List<AbstractReportColumn> childrens = ((ReportColumnGroup) column).getChildren();
                    List<AbstractReportColumn> orgFields = childrens.stream().filter(o -> "org".equals(((ReportColumn) o).getFieldKey())).collect(Collectors.toList());
                    // Children are removed from the group's own list, so limitgroup stays in the
                    // report without its org column.
                    childrens.removeAll(orgFields);
                    continue;
                }
            }
        }
        columns.removeAll(removeCol);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Loads the clicked row from the report model and dispatches on the column key to the
        // matching form opener.
        int rowIndex = evt.getRowIndex();
        ReportList reportList = (ReportList) evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);

        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "number":
                showCreditlimit(rowData);
                break;
            case "detailsumamt":
                showCreditUseDetails(rowData);
                break;
            case "ispass":
                showDiffResult(rowData);
                break;
        }
        // Business columns are created per strategy, so they are matched by prefix rather than in
        // the switch.
        if (fieldName != null && fieldName.startsWith("cm_")) {
            showBizBills(rowData, fieldName);
        }
    }

    /**
     * 打开比对结果界面
     */
    private void showDiffResult(DynamicObject rowData) {
        // Opens creditm_compare_result in a new main tab with the row's number and the current way
        // and credit property passed as custom params.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("creditm_compare_result");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("number", rowData.getString("number"));

        parameter.setCustomParam("filter_way", this.getModel().getValue("filter_way"));
        parameter.setCustomParam("filter_creditprop", this.getModel().getValue("filter_creditprop"));
        this.getView().showForm(parameter);
    }

    /**
     * 到具体的业务单据进行查询
     */
    private void showBizBills(DynamicObject rowData, String fieldName) {
        String number = rowData.getString("number");

        //<业务标识:业务策略>
        Map<String, ICreditBizStrategy> strategyMap = ReportCommonHelper.getStrategyMap();
        // Rebuilds each strategy's column key as "cm_" plus the absolute hashCode of the strategy
        // key. For example, a key hashing to -12345 maps to "cm_12345", so a click on that column
        // resolves back to that key.
        Map<String, String> bizTypeMap = new HashMap<>(strategyMap.size());
        for (Map.Entry<String, ICreditBizStrategy> strategy : strategyMap.entrySet()) {
            int code = strategy.getKey().hashCode();
            if (code < 0) {
                code *= -1;
            }
            bizTypeMap.put("cm_" + code, strategy.getKey());
        }

        String bizType = bizTypeMap.get(fieldName);
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (EmptyUtil.isNoEmpty(bizType)) {
            //已有的业务
            ICreditBizStrategy strategy = strategyMap.get(bizType);
            Set<Long> limitIds = new HashSet<>();
            // Collects the id of the limit with this number together with the ids of the limits it
            // was merged from, so bills booked on those earlier limits are also listed.
            this.getCreditlimit(number, null, limitIds);

            //释放额度的业务
            QFilter qfilter = strategy.getQfilter(limitIds);
            // Adds entity-specific rules. For ifm_loanbill, only settlement-centre creditors are
            // kept. For cim_invest_loanbill, only entrust or ec loans that are not in save status
            // and have no settlement-centre creditor are kept.
            if ("ifm_loanbill".equals(bizType)) {
                qfilter.and(new QFilter("creditortype", QCP.equals, CreditorTypeEnum.SETTLECENTER.getValue()));
            } else if ("cim_invest_loanbill".equals(bizType)) {
                qfilter.and(new QFilter("loantype", QCP.in, new String[]{"entrust", "ec"}))
                    .and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.SAVE.getValue()))
                    .and(new QFilter("creditortype", QCP.not_equals, CreditorTypeEnum.SETTLECENTER.getValue()));
            }

            // For cfm_loancontractbill, loan and sl contracts count in any status, but ec and
            // entrust contracts count only when not saved, and all must have datasource cfm. For
            // cim_invest_contract, only unsaved ec and entrust contracts with datasource invest
            // count.
            QFilter statusFilter = new QFilter("billstatus", QCP.not_equals, BillStatusEnum.SAVE.getValue());
            if ("cfm_loancontractbill".equals(bizType)) {
                qfilter.and(new QFilter("loantype", QCP.in, new String[]{"loan", "sl"})
                        .or(new QFilter("loantype", QCP.in, new String[]{"ec", "entrust"}).and(statusFilter)))
                    .and(new QFilter("datasource", QCP.equals, "cfm"));
            } else if ("cim_invest_contract".equals(bizType)) {
                qfilter.and(new QFilter("loantype", QCP.in, new String[]{"ec", "entrust"}))
                    .and(new QFilter("datasource", QCP.equals, "invest"))
                    .and(statusFilter);
            }

            // Only ids are fetched; each one becomes a link-query key, so the list opens showing
            // just these bills.
            DynamicObjectCollection bills = QueryServiceHelper.query(bizType, "id", new QFilter[]{qfilter});

            for (DynamicObject bill : bills) {
                parameter.addLinkQueryPkId(bill.getLong("id"));
            }

        } else {
            //其他业务，从授信额度使用单查询
            DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse", "id",
                new QFilter[]{
                    new QFilter("creditlimit.number", QCP.equals, number),
                    new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()),
                    //业务类型不在策略业务类型列表的授信使用单
                    new QFilter("sourcetype", QCP.not_in, strategyMap.keySet())});
            for (DynamicObject bill : creditUses) {
                parameter.addLinkQueryPkId(bill.getLong("id"));
            }
            // The form id is switched so the list opens credit use bills instead of a business
            // entity.
            bizType = "cfm_credituse";
        }
        parameter.setBillFormId(bizType);
        this.getView().showForm(parameter);
    }

    /**
     * 支持按编码或者ID查询的授信额度
     */
    private DynamicObject getCreditlimit(String number, Set<Long> ids, Set<Long> limitIds) {
        // Finds a limit by number on the first call and by id on recursive calls; a non-empty ids
        // set replaces the number filter rather than being combined with it. The found id goes
        // into limitIds, and if ismergenew is set, each source limit is loaded the same way.
        // Example: L3 merged from L1 and L2 yields {L3, L1, L2}, plus the sources of L1 if L1 was
        // itself merged. If nothing is found, limitIds is unchanged and null is returned.
        QFilter filter = new QFilter("number", QCP.equals, number);
        if (ids != null && ids.size() > 0) {
            filter = new QFilter("id", QCP.in, ids);
        }
        DynamicObject limit = TmcDataServiceHelper.loadSingleFromCache("cfm_creditlimit",
            "id,number,sourcebillids,ismergenew", new QFilter[]{filter});

        if (limit != null) {
            limitIds.add(limit.getLong("id"));
            DynamicObjectCollection sourcebillIds = limit.getDynamicObjectCollection("sourcebillids");
            if (limit.getBoolean("ismergenew") && EmptyUtil.isNoEmpty(sourcebillIds)) {
                sourcebillIds.forEach(o -> this.getCreditlimit(null,
                    Collections.singleton(o.getDynamicObject("fbasedataid").getLong("id")), limitIds));
            }
        }
        return limit;
    }

    private void showCreditUseDetails(DynamicObject rowData) {
        // Opens, in a new main tab, a credit use list restricted to the audited bills whose credit
        // limit has the row's number.
        String number = rowData.getString("number");
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse", "id",
            new QFilter[]{new QFilter("creditlimit.number", "=", number), new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue())});
        for (DynamicObject use : creditUses) {
            parameter.addLinkQueryPkId(use.getLong("id"));
        }
        parameter.setBillFormId("cfm_credituse");
        this.getView().showForm(parameter);
    }

    public void showCreditlimit(DynamicObject rowData){
        // Opens the first limit with the row's number in view mode, with setHasRight(true). If
        // none exists, it shows a tip naming the number, using the same resource key as the detail
        // report's message.
        String number = rowData.getString("number");
        BaseShowParameter parameter = new BaseShowParameter();
        DynamicObjectCollection creditLimit = QueryServiceHelper.query("cfm_creditlimit",
            "id,number", new QFilter[]{new QFilter("number", QCP.equals, number)});
        if(EmptyUtil.isNoEmpty(creditLimit)){
            Long creditLimitID = creditLimit.get(0).getLong("id");
            parameter.setPkId(creditLimitID);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("cfm_creditlimit");
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }else{
            this.getView().showTipNotification(
                    ResManager.loadKDString("授信额度单[%s]不存在，请检查。", "CreditAmountDetailFormPlugin_0", "tmc-creditm-report", new Object[]{number}));
        }
    }


}
