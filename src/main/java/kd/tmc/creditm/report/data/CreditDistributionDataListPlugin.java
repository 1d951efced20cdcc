/*
 * Builds a credit-line distribution report: audited, unexpired, non-framework credit limits for
 * the queried orgs are converted to the target currency, summed per org and per bank (or bank
 * category), and spread into cm_ columns keyed by bank value. queryDataSet must run first. It
 * fills columStrs, which getColumns, getSumLevelFields and the derived field lists read. It also
 * keeps the bank-level dataset that reDealResultDataSet later totals into an extra row. The chosen
 * statistic dimension travels through the query's custom params so that sumDisplayName can label
 * the summary row.
 */
package kd.tmc.creditm.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信额度分布表-数据查询服务插件
 */
public class CreditDistributionDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    /**
     * Bank (or bank category) ids as strings, collected from the grouped data; each one becomes a
     * cm_ amount column in the column, sum-field and select-field lists.
     */
    private Set<String> columStrs = new HashSet<>(16);
    private static final String ORGNAME = "orgname";
    private static final String TOTALAMT = "totalamt";
    private static final String AVARAMT = "avaramt";
    /**
     * Per-row org, bank and amount data kept from queryDataSet so that reDealResultDataSet can
     * build the bank total row; it stays null until a query finds data.
     */
    private DataSet changeBankTotalAvaAmtDs;

    /**
     * 查询符合条件的数据信息
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
        // Stored so that sumDisplayName, which only sees the query param, can pick its label.
        getQueryParam().getCustomParam().put("filter_statdim", paramMap.get("filter_statdim"));
        String bizFields = "org, currency, bank, totalamt, avaramt"; //原币
        DataSet billDataDs = QueryServiceHelper.queryDataSet(
                "CreditDistributionDataListPlugin",
                "cfm_creditlimit",
                bizFields,
                new QFilter[] { getFilter(paramMap, getQueryOrgIds(queryParam)) },
                "");
        // The early return leaves columStrs and changeBankTotalAvaAmtDs unchanged.
        if (billDataDs.isEmpty()) {
            return ReportCommonHelper.createEmptyDataSet();
        }
        // filter_statcurrency must be a non-null DynamicObject with a Long key, or this cast or
        // call fails.
        Long tarCurrencyId = (Long) ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
        String unit = (String) paramMap.get("filter_currencyunit");
        // The inherited conversion supplies the _report amounts, which the next step scales by the
        // unit text. For example, with a unit of 2 a converted 500 becomes 1000 here, and
        // reDealResultDataSet later divides the bank columns by 2.
        billDataDs = addExchangeRateAndCurrencyUnit(billDataDs, paramMap);
        //不管维度是哪个，需要加两列总金额和可用余额，为了后面补总额时候用
        billDataDs = billDataDs.updateFields(new String[] {TOTALAMT, AVARAMT},
                new String[] {String.format("totalamt_report * %s", unit),
                String.format("avaramt_report * %s", unit)});
        String statdim = (String) paramMap.get("filter_statdim");
        //复制两份，分别用于组织汇总和银行分组
        DataSet[] billSets = DataSetHelper.copy(billDataDs);
        //用于补组织的总额：
        DataSet billGroupOrgAmt = billSets[0].groupBy(new String[] {"org"}).sum(TOTALAMT).sum(AVARAMT).finish();
        // May replace bank ids with category ids, so the later grouping, columns and captions work
        // on categories.
        DataSet billDataBankTypeDs = getBillGroupDs(billSets[1], paramMap);
        // copy() keeps billDataBankTypeDs usable for the later total row. Only the column named by
        // statdim is summed, into "count". For example, org A with two limits of 300 and 200 at
        // bank B under totalamt gives one row: A, B, 500.
        DataSet billGroupDs =
                billDataBankTypeDs.copy().groupBy(new String[] {"org", "bank"}).sum(statdim, "count").finish();
        //用于补银行的总额
        changeBankTotalAvaAmtDs = billDataBankTypeDs;
        // Must run before the pivot reads billGroupDs, which is why it iterates a copy.
        getColumStrs(billGroupDs);
        // The cm_ prefix matches the keys that getColumns and getSumLevelFields build from
        // columStrs.
        DataSet changebankOrgRowDs = ChangeRowToColDataSet(billGroupDs, "bank", "org", "cm_");
        // Captured before the join so the select keeps the pivoted columns and appends only the
        // two org totals.
        String[] fieldNames = changebankOrgRowDs.getRowMeta().getFieldNames();
        // 补总金额列和可用余额列
        DataSet bankOrgDs = changebankOrgRowDs.leftJoin(billGroupOrgAmt).on("org", "org")
                .select(fieldNames, new String[] {TOTALAMT, AVARAMT}).finish();
        // The target currency id is added as a Long literal column named currency, which the
        // amount columns use as their currency field.
        return bankOrgDs.addField(tarCurrencyId + "L", "currency");
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // With no rows there is nothing to append a total row to.
        if (dataSet.isEmpty()) {
            return dataSet;
        }
        Map<String, Object> paramMap = ReportCommonHelper.transQueryParam(queryParam);
        String statdim = (String) paramMap.get("filter_statdim");
        String unit = (String) paramMap.get("filter_currencyunit");
        Long tarCurrencyId = (Long) ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
        List<String> selectFields = getCreditTotalFields();
        // The extra row uses the other dimension. When the report counts totalamt, it sums avaramt
        // and carries the remaining-amount label; otherwise it is the reverse.
        DataSet bankTotalDs = getBankTotalDs(changeBankTotalAvaAmtDs, paramMap, selectFields.toArray(new String[0]),
                TOTALAMT.equals(statdim) ? AVARAMT : TOTALAMT);
        String[] fields = Arrays.stream(bankTotalDs.getRowMeta().getFieldNames()).filter(f -> f.startsWith("cm_"))
                .toArray(String[]::new);

        // Builds expressions such as "cm_123 / unit", which undo the scaling applied in
        // queryDataSet to the amounts this row is built from.
        String[] expr = Arrays.stream(fields).map(f ->{
            f = f + " / " + unit;
            return f;
        }).toArray(String[]::new);
        bankTotalDs =  bankTotalDs.updateFields(fields, expr);

        // Renames the cm_ columns and the two amount columns to their _report names; tree fields
        // such as rowid and org keep their names.
        bankTotalDs = bankTotalDs.select(Arrays.stream(bankTotalDs.getRowMeta().getFieldNames()).map(f -> {
            if (!f.startsWith("cm_") && !TOTALAMT.equals(f) && !AVARAMT.equals(f)){
                return f;
            }

            return  f +  " as " + f + "_report";
        }).toArray(String[]::new));
        // union needs both sides in the same column order, so the report rows are projected onto
        // the total row's fields.
        dataSet = dataSet.select(bankTotalDs.getRowMeta().getFieldNames());
        return dataSet.union(bankTotalDs).addField(tarCurrencyId + "L", "currency");
    }

    /**
     * 金融机构且展示分类的银行分类金额
     */
    private DataSet getBillGroupDs(DataSet billDataDs, Map<String, Object> paramMap) {
        String bankLevel = (String) paramMap.get("banklevel");
        String bankType = (String) paramMap.get("filter_banktype");
        // Only financial-institution reports at bank level "1" are regrouped by category.
        if (CreditFinTypeEnum.FINORG.getValue().equals(bankType) && "1".equals(bankLevel)) {
            DataSet bankGroupDs = billDataDs.copy().groupBy(new String[] {"bank"}).finish();
            Set<Long> bankIds = ReportCommonHelper.getDsIds(bankGroupDs, "bank");
            DataSet bankFinDs = ReportCommonHelper.getBdFinorgInfo(bankIds, "bank_cate");
            // Banks with typeid 0 or no category match keep their own bank id, so the result can
            // mix category ids and bank ids.
            billDataDs = billDataDs.leftJoin(bankFinDs).on("bank", "bankid")
                    .select(new String[] {"org", "case when typeid=0 or typeid is null then bank else typeid end bank",
                            TOTALAMT, AVARAMT})
                    .finish();
        }
        return billDataDs;
    }

    /**
     * 获取总金额/可用余额dataset
     */
    private DataSet getBankTotalDs(DataSet billDataDs, Map<String, Object> paramMap, String[] fieldNames,
        String statdim) {
        // The label goes into orgname, so the row reads like an org row in the tree.
        String orgName = TOTALAMT.equals(statdim) ? getTotalStr() : getAvarStr();
        DataSet bankTotalAmtDs = billDataDs.groupBy(new String[] {"bank"}).sum(statdim, "count").finish()
                .addField("'" + orgName + "'", ORGNAME);
        long tarCurrencyId = ((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id");
        // One fresh global id serves as both the rowid text and the numeric org value of the total
        // row.
        String rowId = String.valueOf(DBServiceHelper.genGlobalLongId());

        // The fixed values make the row top level (level 0, pid 0, not a group node) with zeroed
        // totals. The final select orders the columns as getCreditTotalFields lists them, so the
        // union lines up.
        return ChangeRowToColDataSet(bankTotalAmtDs, "bank", ORGNAME, "cm_")
                .addFields(new String[] {"1", "0", "0", "0", "'" + rowId + "'", rowId, "'0'", "'0'", "'0'", "NULL",
                        tarCurrencyId + "L"},
                        new String[] {sumField, "level", TOTALAMT, AVARAMT, "rowid", "org", "pid", "parentid",
                                "isgroupnode", "subsort", "statcurrency"})
                .select(fieldNames);
    }

    /**
     * 重新定义金额列
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns){
        List<AbstractReportColumn> columnsTemp = new ArrayList(columns);
        columns.clear();

        // Output order: orgname first, then one amount column per bank value, then the remaining
        // original columns.
        columns.addAll((List)columnsTemp.stream().filter((o) -> {
            return "orgname".equals(((ReportColumn)o).getFieldKey());
        }).collect(Collectors.toList()));

        // Each collected value must parse as a long; a non-numeric bank value throws here.
        long[] columArr = columStrs.stream().mapToLong(Long::parseLong).toArray();
        String bankLevel = (String) getQueryParam().getFilter().getFilterItem("banklevel").getValue();
        String bankType = (String) getQueryParam().getFilter().getFilterItem("filter_banktype").getValue();
        Map<Long, String> finorgMap = getColumsName(columArr, bankLevel, bankType);
        Set<Long> columSet = new HashSet(columArr.length);

        for (long arr : columArr) {
            columSet.add(arr);
        }

        for (Long colum : columSet) {
            ReportColumn cols = new ReportColumn();
            cols.setFieldKey("cm_" + colum + "_report");
            cols.setFieldType("amount");
            cols.setZeroShow(false);
            cols.setCurrencyField("currency");
            // If a value is missing from finorgMap, the caption is built from null.
            cols.setCaption(new LocaleString(finorgMap.get(colum)));
            columns.add(cols);
        }

        columns.addAll((List)columnsTemp.stream().filter((o) -> {
            return !"orgname".equals(((ReportColumn)o).getFieldKey());
        }).collect(Collectors.toList()));
        return columns;
    }

    private Map<Long, String> getColumsName(long[] columArr, String bankLevel, String bankType) {
        Map<Long, String> finorgMap = new HashMap<>();
        if (CreditFinTypeEnum.FINORG.getValue().equals(bankType)) {
            // 金融机构
            if ("1".equals(bankLevel)) {
                finorgMap = ReportCommonHelper.getFinorgInfoMap(columArr, "bd_bankcgsetting");
            }
            // This lookup covers level 2, and level 1 when some ids are bank ids rather than
            // categories. For example, two categories plus one uncategorised bank give a map of
            // size 2 against 3 ids, so finorginfo names are added.
            if ("2".equals(bankLevel) || finorgMap.size() != columArr.length) {
                finorgMap.putAll(ReportCommonHelper.getFinorgInfoMap(columArr, "bd_finorginfo"));
            }
        } else if (CreditFinTypeEnum.ORG.getValue().equals(bankType)) {
            // Org-type limits take column names from the org table; any other bank type falls
            // through to business partners.
            finorgMap.putAll(ReportCommonHelper.getFinorgInfoMap(columArr, "bos_org"));
        } else {
            finorgMap.putAll(ReportCommonHelper.getFinorgInfoMap(columArr, "bd_bizpartner"));
        }

        return finorgMap;
    }

    private void getColumStrs(DataSet billGroupDs) {
        // Iterates a copy so that billGroupDs stays available for the pivot that follows.
        for (Row billGroupD : billGroupDs.copy()) {
            columStrs.add(billGroupD.getString("bank"));
        }
    }

    /**
     * This order fixes the column layout of the total row, and so of the unioned result.
     */
    private List<String> getCreditTotalFields() {
        List<String> selectFields = orinalAmountField();
        selectFields.add("statcurrency");
        selectFields.add("org");
        selectFields.add("level");
        selectFields.add("pid");
        selectFields.add("rowid");
        selectFields.add("isgroupnode");
        selectFields.add(sumField);
        selectFields.add(ORGNAME);
        selectFields.add("parentid");
        selectFields.add("subsort");
        return selectFields;
    }

    /**
     * 汇总字段：总额度、可用余额及按银行动态生成的cm_列
     */
    @Override
    protected List<String> getSumLevelFields() {
        // getSumFields returns a new list on each call, so appending the cm_ names here does not
        // alter it for other callers.
        List<String> groupFields = getSumFields();
        columStrs.forEach(t -> {
            groupFields.add("cm_" + t);
        });
        return groupFields;
    }

    /**
     * 统计汇总字段
     */
    protected static List<String> getSumFields() {
        // 需要汇总的字段，原币
        List<String> groupFields = new ArrayList<>();
        groupFields.add(TOTALAMT);
        groupFields.add(AVARAMT);

        return groupFields;
    }

    /**
     * 获取报表数据源查询过滤条件
     */
    protected QFilter getFilter(Map<String, Object> paramMap, List<Long> orgids) {
        String bankType = (String) paramMap.get("filter_banktype");
        // Keeps audited limits of the requested bank type whose end date is today or later, that
        // belong to the queried orgs and are not framework agreements.
        QFilter filter =
                new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                        .and(new QFilter("banktype", "=", bankType))
                        .and(new QFilter("enddate", ">=", DateUtils.getCurrentDate()))
                        .and(new QFilter("org", "in", orgids))
                        .and(new QFilter("isframework", "=", "0"));
        // filter_isclose must be a non-null Boolean, because unboxing null throws. Closed limits
        // are excluded only when it is false.
        boolean isClose = (Boolean) paramMap.get("filter_isclose");
        if (!isClose) {
            filter.and(new QFilter("isclose", "=", "0"));
        }
        return filter;
    }

    private String getTotalStr() {
        return ResManager.loadKDString("授信总额度", "CreditDistributionDataListPlugin_0", "tmc-creditm-report");
    }

    private String getAvarStr() {
        return ResManager.loadKDString("剩余额度", "CreditDistributionDataListPlugin_1", "tmc-creditm-report");
    }

    @Override
    protected List<String> orinalAmountField() {
        // The pre-conversion amount fields are the same list as the sum-level fields.
        return getSumLevelFields();
    }

    @Override
    public List<String> sumAmountFields() {
        // Each sum field maps to its converted _report column; for example, cm_123 becomes
        // cm_123_report.
        return getSumLevelFields().stream().map(s -> s + "_report").collect(Collectors.toList());
    }

    @Override
    protected boolean isNeedOrgTree() {
        return true;
    }

    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", ORGNAME);
    }

    @Override
    protected boolean isOrgNeedAddRootNode() {
        return true;
    }

    @Override
    public String sumDisplayName() {
        // Reads the value that queryDataSet stored. Any value other than totalamt, including null,
        // gives the remaining-amount label.
        String statdim = (String) this.getQueryParam().getCustomParam().get("filter_statdim");
        if (TOTALAMT.equals(statdim)) {
            return getTotalStr();
        } else {
            return getAvarStr();
        }
    }


}
