/*
 * Builds the rows of a credit-limit detail tree report. It reads audited credit limit records that
 * match the query's org, bank type, bank and close filters, and expands them through
 * CreditFrameWorkHelper. For bank types other than FINORG it renames the bank column. It then
 * adjusts the used, pre-used and available amounts by the use and return totals for the filter
 * date. paramMap is set first in queryDataSet and is read afterwards by getFilter, sumNameField
 * and groupFields, so queryDataSet must run before any of them. The overrides give the tree report
 * base class its amount columns, summary name field and grouping field.
 */
package kd.tmc.creditm.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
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

public class CreditAmountDetailDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    /**
     * Stays null until queryDataSet runs, and getFilter, sumNameField and groupFields dereference
     * it, so none of them can be called earlier.
     */
    private Map<String, Object> paramMap = null;

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        this.paramMap = ReportCommonHelper.transQueryParam(queryParam);
        // Fixed columns, with aliases that separate the bank id from its name, are followed by
        // whatever requested fields remain after getSelectFields strips the report-only ones.
        String selFields = "id,org.name org, bank bankid, bank.name bank,framework," + getSelectFields(paramMap);
        //基础数据
        DataSet limitOrFrameWorkDs = getLimitOrFrameWorkDs(queryParam, selFields);
        // An empty result is returned unchanged, so the report still gets the queried columns
        // without running the later joins.
        if (limitOrFrameWorkDs.isEmpty()) return limitOrFrameWorkDs;
        boolean isFrameWork = (boolean) paramMap.get("filter_isframework");
        // A copy is passed so that limitOrFrameWorkDs stays readable for getLimitFrameNotChildren
        // at the end.
        DataSet billDataDs = CreditFrameWorkHelper.getLimitDs(limitOrFrameWorkDs.copy(), isFrameWork, selFields);
        String bankType = (String) paramMap.get("filter_banktype");
        if (!CreditFinTypeEnum.FINORG.getValue().equals(bankType)) {
            // convertOrgName uses the bankid column to fill the bank name column for non-FINORG
            // bank types.
            billDataDs = CreditReportFilterParamHelper.convertOrgName(billDataDs, "bankid", "bank", bankType);
        }
        //本次使用额度以及预占用额度
        DataSet creditUseAndReturnDs = ReportCommonHelper.getCreditUseAndReturnDs(billDataDs.copy(), (Date) paramMap.get("filter_date"));
        // A null result leaves all amounts as queried.
        if (creditUseAndReturnDs != null) {
            // The left join keeps every limit row, and rows with no use or return record get null
            // tamount and tpreamount.
            DataSet billDataDsTemp = billDataDs.leftJoin(creditUseAndReturnDs).on("id", "creditlimit").select(billDataDs.getRowMeta().getFieldNames(), new String[]{"tamount", "tpreamount"}).finish();
            // Nulls are turned into 0 before the arithmetic. For example, useamt 100, tamount 30,
            // preuseamt 20, tpreamount 5 and avaramt 50 become useamt 70, preuseamt 15 and avaramt
            // 85.
            billDataDs = billDataDsTemp.updateField("tamount", "case when tamount is null then 0 else tamount end tamount").updateField("tpreamount", "case when tpreamount is null then 0 else tpreamount end tpreamount").updateField("useamt", "useamt-tamount").
                    updateField("preuseamt", "preuseamt-tpreamount").updateField("avaramt", "avaramt+tamount+tpreamount");
        }
        //处理框架合同下面没有子合同的框架合同额度
        billDataDs = CreditFrameWorkHelper.getLimitFrameNotChildren(limitOrFrameWorkDs, billDataDs, isFrameWork);
        return billDataDs;
    }

    private DataSet getLimitOrFrameWorkDs(ReportQueryParam param, String selFields) {
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(param);
        boolean isFrameWork = (boolean) paramMap.get("filter_isframework");
        // The isframework flag is stored as the string "1" or "0", not as a boolean.
        QFilter filter = getFilter(param).and("isframework", "=", isFrameWork ? "1" : "0");
        DataSet creditLimitDs = QueryServiceHelper.queryDataSet("CreditAmountDetailDataListPlugin", "cfm_creditlimit", selFields, new QFilter[]{filter}, "");
        return creditLimitDs;
    }


    @Override
    protected List<String> orinalAmountField() {
        return Arrays.asList("totalamt", "useamt", "preuseamt", "avaramt");
    }

    @Override
    public List<String> sumAmountFields() {
        List<String> fields = Arrays.asList("totalamt_report", "useamt_report", "preuseamt_report", "avaramt_report");
        return fields;
    }

    @Override
    public String sumNameField() {
        // When statdim is "org", the bank names each summary row; for any other value, including
        // null, the org does.
        String statDim = (String) paramMap.get("statdim");
        return "org".equals(statDim) ? "bank" : "org";
    }

    @Override
    public List<String> groupFields() {
        // Groups by the single field named by statdim, so that value must be a column of the
        // result.
        String statDim = (String) paramMap.get("statdim");
        List<String> groupFields = new ArrayList<>();
        groupFields.add(statDim);
        return groupFields;
    }

    protected QFilter getFilter(ReportQueryParam param) {
        String bankType = (String) paramMap.get("filter_banktype");
        List<Long> orgs = getQueryOrgIds(param);
        // Only audited limits of the chosen bank type are kept, and only for the org ids the
        // report allows the user to query.
        QFilter filter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                .and("banktype", "=", bankType)
                .and("org", "in", orgs);
        filter = ReportCommonHelper.getBankFilter(paramMap, filter);
        filter.and(new QFilter("ismergesrc", "=", "0"));
        // The unboxing cast throws if filter_isclose is absent. When it is false, closed limits
        // are excluded.
        boolean isClose = (boolean) paramMap.get("filter_isclose");
        if (!isClose) {
            filter.and(new QFilter("isclose", "=", "0"));
        }
        return filter;
    }

    /**
     * 过滤所有不需要的
     */
    public static String getSelectFields(Map<String, Object> paramMap) {
        // removeAll changes the "fields" set held in paramMap itself, so the removed names are
        // also gone for later readers of that map.
        Set<String> fields = (Set<String>) paramMap.get("fields");
        Set<String> selectFields = getNotSelectField();
        fields.removeAll(selectFields);
        return String.join(",", fields);
    }


    /**
     * These names are report-only or derived columns that must not be sent to the cfm_creditlimit
     * query.
     */
    public static Set<String> getNotSelectField() {
        Set<String> fields = new HashSet<>(2);
        fields.add("org");
        fields.add("bank");
        fields.add("totalamt_report");
        fields.add("useamt_report");
        fields.add("preuseamt_report");
        fields.add("avaramt_report");
        fields.add("tarcurrency");
        fields.add("statcurrency");
        fields.add("sumlevel");
        return fields;
    }
}
