/*
 * Builds the credit-limit summary report, grouped by org, by bank or by currency. It reads audited
 * limit rows with the LIMIT_SQL columns and expands framework contracts. It then subtracts the use
 * and return totals for the filter date and recomputes avaramt as totalamt minus useamt minus
 * preuseamt. The rows are shaped according to statdim: per-limit rows for org, bank and currency
 * sums for bank, and currency sums otherwise. statDim is set in queryDataSet and read by
 * groupFields, so the query must run first. The remaining overrides ask the base class for an org
 * tree with a root node, pair org with orgname, and group the tree by currency and cname.
 */
package kd.tmc.creditm.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.CreditFrameWorkHelper;
import kd.tmc.creditm.report.helper.CreditReportFilterParamHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>授信额度汇总表</p>
 *
 */
public class CreditAmountSumDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    /**
     * cname is an alias for the currency's name and is later used as a grouping and display
     * column.
     */
    public static final String LIMIT_SQL = "id,org,bank,currency,framework,currency.name cname,totalamt,useamt,preuseamt,avaramt";
    /**
     * Null until queryDataSet sets it; groupFields then returns only currency.
     */
    private String statDim;

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
        DataSet limitOrFrameWorkDs = getLimitOrFrameWorkDs(queryParam, LIMIT_SQL);
        // An empty result is returned as is, skipping every later step.
        if (limitOrFrameWorkDs.isEmpty()) return limitOrFrameWorkDs;
        boolean isFrameWork = (boolean) paramMap.get("filter_isframework");
        DataSet creditDs = CreditFrameWorkHelper.getLimitDs(limitOrFrameWorkDs.copy(), isFrameWork, LIMIT_SQL);
        // The date is read straight from the filter item here rather than from paramMap.
        DataSet creditUseAndReturnDs = ReportCommonHelper.getCreditUseAndReturnDs(creditDs.copy(), queryParam.getFilter().getFilterItem("filter_date").getDate());
        if (creditUseAndReturnDs != null) {
            creditDs = creditDs.leftJoin(creditUseAndReturnDs).on("id", "creditlimit").select(creditDs.getRowMeta().getFieldNames(), new String[]{"tamount", "tpreamount"}).finish();
            // tamount, tpreamount, useamt and preuseamt are all zeroed when null, so the
            // subtractions never meet a null operand.
            creditDs = creditDs.updateField("tamount", "case when tamount is null then 0 else tamount end tamount").updateField("tpreamount", "case when tpreamount is null then 0 else tpreamount end tpreamount").updateField("useamt", "case when useamt is null then 0 else useamt end").
                    updateField("preuseamt", "case when preuseamt is null then 0 else preuseamt end").updateField("useamt", "useamt-tamount").updateField("preuseamt", "preuseamt-tpreamount");
            // avaramt is recomputed rather than adjusted. For example, totalamt 1000, useamt
            // 300-50=250 and preuseamt 100-20=80 give avaramt 670.
            creditDs = creditDs.select(creditDs.getRowMeta().getFieldNames()).updateField("avaramt", "totalamt-useamt-preuseamt");
        }
        //处理框架合同下面没有子合同的框架合同额度
        creditDs = CreditFrameWorkHelper.getLimitFrameNotChildren(limitOrFrameWorkDs, creditDs, isFrameWork);
        if (!creditDs.isEmpty()) {
            // Narrows the result to the nine columns every statdim branch expects, dropping
            // framework. The isEmpty guard skips this step when there are no rows.
            creditDs = creditDs.select(new String[]{"id", "org", "bank", "currency", "cname", "totalamt", "useamt", "preuseamt", "avaramt"});
        }
        statDim = (String) paramMap.get("statdim");
        if ("org".equals(statDim)) {
            // For the org dimension, rows stay one per limit without id and bank, and org is left
            // for getBizAndReportOrgProp to pair with orgname.
            creditDs = creditDs.removeFields(new String[]{"id", "bank"});
        } else if ("bank".equals(statDim)) {
            creditDs = getDsByBankAndCurrency(creditDs, paramMap);
        } else {
            // Any other statdim, including "currency" or a missing value, sums the amounts per
            // currency and copies cname into orgname so that sumNameField finds a value.
            creditDs = creditDs.groupBy(new String[]{"currency", "cname"}).sum("totalamt").sum("useamt").sum("preuseamt").sum("avaramt").finish().addField("cname", "orgname");
        }
        // The bank branch can return null from its helpers, and an empty data set is returned in
        // that case instead.
        if (creditDs == null) {
            return ReportCommonHelper.createEmptyDataSet();
        }
        return creditDs;
    }


    @Override
    protected List<String> orinalAmountField() {
        return Arrays.asList("totalamt", "useamt", "preuseamt", "avaramt");
    }

    @Override
    public Pair<String, String> treeGroupField() {
        return Pair.of("currency", "cname");
    }

    /**
     * currency always comes first. The bank dimension adds orgname, the currency dimension adds
     * cname, and org adds nothing.
     */
    @Override
    public List<String> groupFields() {
        List<String> groupFields = new ArrayList<>();
        groupFields.add("currency");
        if ("bank".equals(statDim)) {
            groupFields.add("orgname");
        } else if ("currency".equals(statDim)) {
            groupFields.add("cname");
        }
        return groupFields;
    }

    @Override
    public List<String> sumAmountFields() {
        List<String> fields = Arrays.asList("totalamt_report", "useamt_report", "preuseamt_report", "avaramt_report");
        return fields;
    }

    @Override
    public String sumNameField() {
        return "orgname";
    }

    @Override
    protected boolean isNeedOrgTree() {
        return true;
    }

    @Override
    protected boolean isOrgNeedAddRootNode() {
        return true;
    }

    @Override
    public List<String> amountFields() {
        // Lists both the raw amounts and their _report counterparts, whereas sumAmountFields names
        // only the _report ones.
        List<String> fields = Arrays.asList("totalamt", "totalamt_report", "useamt", "useamt_report", "preuseamt", "preuseamt_report", "avaramt", "avaramt_report");
        return fields;
    }

    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgname");
    }

    /**
     * Grouping by bank and currency first leaves one row per bank per currency, with summed
     * amounts, before any naming.
     */
    private DataSet getDsByBankAndCurrency(DataSet billDataDs, Map<String, Object> paramMap) {
        String bankType = (String) paramMap.get("filter_banktype");
        boolean isFinOrg = CreditFinTypeEnum.FINORG.getValue().equals(bankType);
        DataSet bankGroupDs = billDataDs.groupBy(new String[]{"bank", "currency"}).sum("totalamt").sum("useamt").sum("preuseamt").sum("avaramt").finish();
        DataSet dateDsByBankType = null;
        if (isFinOrg) {
            dateDsByBankType = getDateDsByBankType(bankGroupDs, paramMap);
        } else {
            // An empty orgname column is added so that convertOrgName has a target to fill from
            // the bank id.
            billDataDs = bankGroupDs.addField("''", "orgname");
            dateDsByBankType = CreditReportFilterParamHelper.convertOrgName(billDataDs, "bank", "orgname", bankType);
        }
        return dateDsByBankType;
    }

    /**
     * 按银行层级取金融机构类别名称或金融机构名称作为汇总名称
     */
    private DataSet getDateDsByBankType(DataSet bankGroupDs, Map<String, Object> paramMap) {
        // With banklevel "1", rows are regrouped by the case-derived typeid and orgname together
        // with currency, so banks sharing a category can merge. For example, two CNY rows of 100
        // and 200 become one row of 300. Other levels keep one row per bank and currency, named by
        // bankname.
        String bankLevel = (String) paramMap.get("banklevel");
        DataSet bankTypeDs = getBankTypeDs(bankGroupDs);
        DataSet bankCurrDs = null;
        if ("1".equals(bankLevel)) {
            DataSet bankDs = bankGroupDs.leftJoin(bankTypeDs).on("bank", "bankid").select(bankGroupDs.getRowMeta().getFieldNames(), new String[]{"case when typename=null then bankname else typename end orgname", "case when typeid=0 then bankid else typeid end typeid"}).finish();
            bankCurrDs = bankDs.groupBy(new String[]{"typeid", "orgname", "currency"}).sum("totalamt").sum("useamt").sum("preuseamt").sum("avaramt").finish();
        } else {
            bankCurrDs = bankGroupDs.leftJoin(bankTypeDs).on("bank", "bankid").select(bankGroupDs.getRowMeta().getFieldNames(), new String[]{"bankname orgname"}).finish();
        }
        return bankCurrDs;
    }

    /**
     * 查询金融机构及其类别信息
     */
    private DataSet getBankTypeDs(DataSet bankGroupDs) {
        // Collects the distinct bank ids, loads their finance-org records with the bank_cate
        // category, then loads the category records by typeid.
        Set<Long> bankIds = ReportCommonHelper.getDsIds(bankGroupDs, "bank");
        DataSet bankTypeDs = ReportCommonHelper.getBdFinorgInfo(bankIds, "bank_cate");
        Set<Long> bankTypeIds = ReportCommonHelper.getDsIds(bankTypeDs, "typeid");
        DataSet bdFinorgTypeDs = ReportCommonHelper.getBdFinorgTypeInfo(bankTypeIds);
        // The left join keeps banks that have no category record, leaving typename empty for them.
        bankTypeDs = bankTypeDs.leftJoin(bdFinorgTypeDs).on("typeid", "typeid").select(new String[]{"bankid", "typeid", "bankname", "typename"}).finish();
        return bankTypeDs;
    }

    private DataSet getLimitOrFrameWorkDs(ReportQueryParam param, String selFields) {
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(param);
        boolean isFrameWork = (boolean) paramMap.get("filter_isframework");
        QFilter filter = getFilter(param).and("isframework", "=", isFrameWork ? "1" : "0");
        DataSet creditLimitDs = QueryServiceHelper.queryDataSet("CreditAmountDetailDataListPlugin", "cfm_creditlimit", selFields, new QFilter[]{filter}, "");
        return creditLimitDs;
    }

    private QFilter getFilter(ReportQueryParam param) {
        // The query parameters are converted again into a local map; this class keeps no paramMap
        // field.
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(param);
        List<Long> orgs = getQueryOrgIds(param);
        String bankType = (String) paramMap.get("filter_banktype");
        QFilter filter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                .and("banktype", "=", bankType)
                .and("org", "in", orgs);
        filter = ReportCommonHelper.getBankFilter(paramMap, filter);
        filter.and(new QFilter("ismergesrc", "=", "0"));
        boolean isClose = (boolean) paramMap.get("filter_isclose");
        if (!isClose) {
            // When filter_isclose is false, closed limits are dropped, the same as in the detail
            // report.
            filter.and("isclose", "=", "0");
        }
        return filter;
    }

}
