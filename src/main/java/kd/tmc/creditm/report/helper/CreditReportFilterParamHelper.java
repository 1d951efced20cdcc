/*
 * Builds the query filters and small dataset utilities used by credit reports.
 * initCreditReportFilter starts from fixed conditions (bank type, audited status, non-framework
 * records). It then adds optional conditions read from the report parameter map: closed records,
 * agreement, currency through initCurrencyFilter, bank, relative or custom ranges on start and end
 * dates, and credit types. convertOrgName puts looked-up names into an id-bearing column, and
 * createTypeEmptyDataSet yields a one-row credit-type dataset. Every method is static and reads
 * only its arguments.
 */
package kd.tmc.creditm.report.helper;

import com.alibaba.fastjson.JSONArray;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信报表过滤条件公用方法
 */
public class CreditReportFilterParamHelper extends AbstractReportFormPlugin {

    /**
     * 初始化 授信币种 过滤条件
     *
     * @param paramMap 前端传过来的过滤条件
     * @return QFilter
     */
    public static QFilter initCurrencyFilter(Map<String, Object> paramMap) {
        // Gathers the ids of the selected currencies. With none selected the method returns null,
        // so callers must null-check the result, as initCreditReportFilter does.
        List<Object> CnyIist = new ArrayList<>();
        if (!EmptyUtil.isEmpty(paramMap.get("credit_currency"))) {
            // The value must be a DynamicObjectCollection, or the cast throws.
            DynamicObjectCollection currencys = (DynamicObjectCollection) paramMap.get("credit_currency");
            for (DynamicObject currency : currencys) {
                CnyIist.add(currency.getLong("id"));
            }
        }
        QFilter ofilter = null;
        if (CnyIist.size() > 0) {
            ofilter = new QFilter("currency.id", "in", CnyIist);
        }
        return ofilter;
    }

    /**
     * 初始化 授信报表 的 过滤条件
     *
     * @param paramMap 前端传过来的过滤条件
     * @return QFilter
     */
    public static QFilter initCreditReportFilter(Map<String, Object> paramMap) {
        String bankType = (String) paramMap.get("filter_banktype");
        // These three conditions are always part of the result, whatever else the map holds.
        QFilter filter = new QFilter("banktype", "=", bankType)
                .and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()))
                .and(new QFilter("isframework", "=", "0"));
        // 是否包含已关闭
        boolean isincludeclose = (boolean) paramMap.get("filter_isincludeclose");
        if (!isincludeclose) {
            filter = filter.and(new QFilter("isclose", "=", "0"));
        }
        // 授信协议
        Long creditlimitagreeid = (Long) paramMap.get("creditlimitagree.id");
        if (creditlimitagreeid != null) {
            filter = filter.and(new QFilter("creditlimitagree.id", "=", creditlimitagreeid));
        }
        // 授信币种
        QFilter currencyFilter = initCurrencyFilter(paramMap);
        if (currencyFilter != null) {
            filter = filter.and(currencyFilter);
        }
        // 银行
        Object bankIds = paramMap.get("bank");
        if (EmptyUtil.isNoEmpty(bankIds)) {
            // The bank value is passed as is as the in-list.
            filter = filter.and("bank", "in", bankIds);
        }
        //启用开始日期期间
        Timestamp currentTime = DateUtils.getCurrentTime();
        if (!EmptyUtil.isEmpty(paramMap.get("startdateranges"))) {
            String startDateDate = (String) paramMap.get("startdateranges");
            // Relative windows end at the current time. For example, "threemonth" spans
            // DateUtils.getLastMonth(currentTime, 3) through currentTime, and "thismonth" spans
            // the first to the last day of the current month. Any other value falls to default and
            // adds nothing here.
            switch (startDateDate) {
                case "thismonth":
                    filter.and(new QFilter("startdate", ">=", DateUtils.getMinMonthDate(DateUtils.getCurrentDate())).and(new QFilter("startdate", "<=", DateUtils.getMaxMonthDate(DateUtils.getCurrentDate()))));
                    break;
                case "threemonth":
                    filter.and(new QFilter("startdate", ">=", DateUtils.getLastMonth(currentTime, 3)).and(new QFilter("startdate", "<=", currentTime)));
                    break;
                case "sixmonth":
                    filter.and(new QFilter("startdate", ">=", DateUtils.getLastMonth(currentTime, 6)).and(new QFilter("startdate", "<=", currentTime)));
                    break;
                case "oneyear":
                    filter.and(new QFilter("startdate", ">=", DateUtils.getLastYear(currentTime, 1)).and(new QFilter("startdate", "<=", currentTime)));
                    break;
                default:
                    break;
            }
        }
        // A custom range applies only when both bounds are set, and both bounds are inclusive.
        if (RptDateRangeEnum.CUSTOM.getValue().equals(paramMap.get("startdateranges"))) {
            if (!EmptyUtil.isEmpty(paramMap.get("startdateranges_startdate")) && !EmptyUtil.isEmpty(paramMap.get("startdateranges_enddate"))) {
                Date startDate = (Date) paramMap.get("startdateranges_startdate");
                Date endDate = (Date) paramMap.get("startdateranges_enddate");
                filter.and(new QFilter("startdate", ">=", startDate).and(new QFilter("startdate", "<=", endDate)));
            }
        }
        //启用结束日期期间
        if (!EmptyUtil.isEmpty(paramMap.get("enddateranges"))) {
            String endDateDate = (String) paramMap.get("enddateranges");
            // These end-date windows mirror the start-date cases above, on the enddate field.
            switch (endDateDate) {
                case "thismonth":
                    filter.and(new QFilter("enddate", ">=", DateUtils.getMinMonthDate(new Date())).and(new QFilter("enddate", "<=", DateUtils.getMaxMonthDate(new Date()))));
                    break;
                case "threemonth":
                    filter.and(new QFilter("enddate", ">=", DateUtils.getLastMonth(currentTime, 3)).and(new QFilter("enddate", "<=", currentTime)));
                    break;
                case "sixmonth":
                    filter.and(new QFilter("enddate", ">=", DateUtils.getLastMonth(currentTime, 6)).and(new QFilter("enddate", "<=", currentTime)));
                    break;
                case "oneyear":
                    filter.and(new QFilter("enddate", ">=", DateUtils.getLastYear(currentTime, 1)).and(new QFilter("enddate", "<=", currentTime)));
                    break;
                default:
                    break;
            }
        }
        // As with start dates, the custom end-date range needs both bounds.
        if (RptDateRangeEnum.CUSTOM.getValue().equals(paramMap.get("enddateranges"))) {
            if (!EmptyUtil.isEmpty(paramMap.get("enddateranges_startdate")) && !EmptyUtil.isEmpty(paramMap.get("enddateranges_enddate"))) {
                Date startDate = (Date) paramMap.get("enddateranges_startdate");
                Date endDate = (Date) paramMap.get("enddateranges_enddate");
                filter.and(new QFilter("enddate", ">=", startDate).and(new QFilter("enddate", "<=", endDate)));
            }
        }
        // 授信品种
        Object credittype = paramMap.get("credittype");
        // Credit types are read only from a JSONArray of ids; any other value type adds no
        // condition.
        if (Objects.nonNull(credittype) && credittype instanceof JSONArray) {
            JSONArray arr = (JSONArray) credittype;
            List<Long> credIds = arr.stream().map(t -> ((Long) t)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(credIds)) {
                // Matches records whose credit-type entry holds any of the selected ids.
                filter = filter.and(new QFilter("entry_type.t_credittype.fbasedataid", "in", credIds));
            }
        }
        return filter;
    }

    /**
     * 把组织编号替换为名称
     *
     * @return DataSet
     */
    public static DataSet convertOrgName(DataSet creditDetailDS, String prop, String field, String creditType) {
        // Names are looked up in bd_bizpartner only when creditType equals that entity; every
        // other value uses bos_org.
        String entityName = "bos_org";
        if ("bd_bizpartner".equals(creditType)) {
            entityName = "bd_bizpartner";
        }
        Set<Long> bankid = ReportCommonHelper.getDsIds(creditDetailDS, prop);
        // Fetches the id and name of each id found in the prop column.
        DataSet orgDs = QueryServiceHelper.queryDataSet("convertOrgName", entityName, "id,name", new QFilter[]{new QFilter("id", "in", bankid)}, null);
        String[] fieldNames = creditDetailDS.getRowMeta().getFieldNames();
        // The left join keeps rows with no match, and their field becomes null. updateField copies
        // the name into field, and the last select drops the joined name column so the original
        // column layout returns.
        return creditDetailDS.leftJoin(orgDs).on(prop, "id").select(fieldNames, new String[]{"name"}).finish()
                .updateField(field, "name").select(fieldNames);
    }

    /**
     * Returns a dataset with the credit-type schema (id, name, comprehensive flag) and one
     * placeholder row: id 0, an empty name and false.
     */
    public static DataSet createTypeEmptyDataSet() {
        RowMeta rowMeta = new RowMeta(new String[]{"credittypeid", "cretypename", "iscomprehensive"}, new DataType[]{DataType.LongType, DataType.StringType, DataType.BooleanType});
        DataSetBuilder buildDs = Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta);
        buildDs.append(new Object[]{0L, "", false});
        DataSet emptyDataSet = buildDs.build();
        return emptyDataSet;
    }
}
