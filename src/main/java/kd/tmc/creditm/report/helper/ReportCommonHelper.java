/*
 * Static helpers for the credit limit analysis report. They turn report filter items into a map,
 * check custom date ranges, look up financial institutions and currency precision, and work out
 * how much of each credit limit is in use. getCreditIdMergeMap follows merge relations into a
 * source-to-target map. getMergeDs turns that map into a sid/tid dataset, which getBizCreditDs
 * joins to move business amounts onto the target limit before weighting them and subtracting
 * surety returns. Several methods iterate ds.copy() instead of the dataset passed in, because the
 * same dataset is read again later, for example billDs inside getBizCreditDs and
 * getSuretyReturnDs.
 */
package kd.tmc.creditm.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.report.helper.bizStrategy.BdimBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.CdmBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.CfmApplyBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.CfmContractBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.CfmInvestLoandBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.CfmLoandBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.CreditmBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.GmApplyBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.GmLettBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.ICreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.LcApplyBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.LcLettBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.ScfdebBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.ScffincBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.TmforexBillCreditBizStrategy;
import kd.tmc.creditm.report.helper.bizStrategy.TmforexSwapsBillCreditBizStrategy;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.errorcode.RptQingErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 额度分析报表取数工具类
 */
public class ReportCommonHelper extends AbstractReportFormPlugin {

    /**
     * 将查询参数转换map
     *
     * @param param 报表查询参数
     * @return
     */
    public static Map<String,Object> transQueryParam(ReportQueryParam param){
        // The map is sized to the number of filter items and keyed by property name. If a name
        // repeats, the later item overwrites the earlier one, and values are stored as they are,
        // including null.
        int size = param.getFilter().getFilterItems().size();
        Map<String,Object> paramMap = new HashMap<>(size);
        for (FilterItemInfo filterItem : param.getFilter().getFilterItems()) {
            paramMap.put(filterItem.getPropName(),filterItem.getValue());
        }
        return paramMap;
    }

    /**
     * 校验必填数据
     *
     * @param param 报表查询参数
     */
    public static boolean verifyQueryFilter(ReportQueryParam param) {

        // The exception is built before the loop but thrown only when a custom range lacks a start
        // or end date.
        TmcBizException tmcBizException = new TmcBizException(new RptQingErrorCode().DEFINEDATE_NULL());

        Map<String,Object> paramMap = transQueryParam(param);
        for (Map.Entry<String,Object> entry : paramMap.entrySet()) {

            String key = entry.getKey();
            // Any key ending in "ranges" whose value is the custom range value needs two companion
            // entries. For example, "filter_dateranges" needs "filter_dateranges_startdate" and
            // "filter_dateranges_enddate", and both must be non-empty.
            if(key.endsWith("ranges") && RptDateRangeEnum.CUSTOM.getValue().equals(entry.getValue())){
                if(EmptyUtil.isEmpty(paramMap.get(key + "_startdate")) || EmptyUtil.isEmpty(paramMap.get(key + "_enddate"))){
                    throw tmcBizException;
                }
            }

        }
        // A failed check is signalled only by the thrown exception, so the method returns true or
        // does not return at all.
        return true;
    }

    /**
     *  生成空的dataset
     * @return
     */
    public static DataSet createEmptyDataSet(){
        // The dataset has one string column named "empty" and zero rows. Callers get a valid
        // dataset object instead of null.
        RowMeta rowMeta = new RowMeta(new String[]{ "empty" }, new DataType[]{ DataType.StringType});
        DataSet emptyDataSet = Algo.create("EmptyDataSet")
                .createDataSetBuilder(rowMeta)
                .build();
        return emptyDataSet;
    }

    /**
     * 根据dataset，获取值
     * @param specChildDS
     * @param field
     * @return
     */
    public static  String getFielVals(DataSet specChildDS,String field) {
        StringBuilder str = new StringBuilder();
        // Each row's field is read as a long and followed by a comma, so ids 5 and 9 build "5,9,"
        // before the last comma is cut off.
        Iterator<Row> ites = specChildDS.copy().iterator();

        while (ites.hasNext()) {
            Row ite = ites.next();
            // 拼接id
            str.append(ite.getLong(field)).append(",");
        }

        // With no rows the builder stays empty and "" is returned, so the substring call never
        // runs on length zero.
        if(EmptyUtil.isEmpty(str)){
            return "";
        }
        // 去除最后一个,
        return str.toString().substring(0, str.length() - 1);
    }

    /**
     * 根据银行获取对应的dataset信息
     * @param bankIds
     * @param parentField
     * @return
     */
    public static DataSet getBdFinorgInfo(Set<Long> bankIds,String parentField){
        // parentField is put straight into the selected field list and aliased typeid, the same
        // name getBdFinorgTypeInfo gives its id column. The two results can therefore be joined on
        // typeid.
        DataSet finOrgDs = QueryServiceHelper.queryDataSet("getBdFinorgInfo",
                "bd_finorginfo",
                "id bankid,name bankname," + parentField + " typeid",
                new QFilter[]{ new QFilter("id", "in", bankIds) },
                null);
        return finOrgDs;
    }

    /**
     * 从缓存加载金融机构，返回id与名称的map
     * @param finIds
     * @param entityName
     * @return
     */
    public static Map<Long, String> getFinorgInfoMap(long[] finIds,String entityName){
        // loadFromCache returns rows keyed by id objects. Each key is converted through toString
        // and Long.parseLong, and only the name property is kept.
        Map<Object, DynamicObject> finOrgs = TmcDataServiceHelper.loadFromCache( entityName, "id,name",
                new QFilter[]{ new QFilter("id", "in", finIds) });
        Map<Long, String> finOrgInfoMap = new HashMap<>(finOrgs.size());
        for (Map.Entry<Object, DynamicObject> entry : finOrgs.entrySet()) {
            finOrgInfoMap.put(Long.parseLong(entry.getKey().toString()), entry.getValue().getString("name"));
        }

        return finOrgInfoMap;
    }

    /**
     * 根据银行信息dataset，获取银行类型
     * @param bankTypeIds
     * @return
     */
    public static DataSet getBdFinorgTypeInfo(Set<Long> bankTypeIds){
        // The query reads bank category settings and exposes id as typeid and name as typename,
        // for the ids gathered from getBdFinorgInfo's typeid column.
        DataSet bankSets = QueryServiceHelper.queryDataSet("getBdFinorgInfo",
                "bd_bankcgsetting",
                "id typeid,name typename",
                new QFilter[]{ new QFilter("id", "in", bankTypeIds) },
                null);
        return bankSets;
    }

    /**
     * 获取dataset中的值
     * @param ds
     * @param prop
     * @return
     */
    public static Set<Long> getDsIds(DataSet ds,String prop){
        // A HashSet collapses duplicate values, so a dataset with many rows per limit yields each
        // id once.
        Set<Long> ids = new HashSet<>();
        Iterator<Row> ites = ds.copy().iterator();
        while (ites.hasNext()) {
            ids.add(ites.next().getLong(prop));
        }
        return ids;
    }

    /**
     * 根据查询参数获取银行相关过滤条件
     * @param paramMap
     * @param filter
     * @return
     */
    public static QFilter getBankFilter(Map<String,Object> paramMap,QFilter filter){
        // The bank type decides which filter field holds the chosen counterparties. FINORG reads
        // filter_bank, ORG reads filter_company, and any other value, including null, reads
        // filter_bizpartner.
        String bankType = (String)paramMap.get("filter_banktype");
        String bankField = "filter_bizpartner";
        if(CreditFinTypeEnum.FINORG.getValue().equals(bankType)){
            bankField = "filter_bank";
        }else if(CreditFinTypeEnum.ORG.getValue().equals(bankType)){
            bankField = "filter_company";
        }

        // Whichever field was chosen, its ids are applied to the "bank" column. A missing or empty
        // selection adds no bank condition.
        DynamicObjectCollection banks = (DynamicObjectCollection) paramMap.get(bankField);
        if(EmptyUtil.isNoEmpty(banks)){
            Set<Long> bankIds = banks.stream().map( o -> o.getLong("id")).collect(Collectors.toSet());
            // The passed filter is changed in place with and(), and the same instance is returned.
            filter.and("bank", "in", bankIds );
        }
        DynamicObjectCollection currencys = (DynamicObjectCollection) paramMap.get("filter_currency");
        // The currency condition is only added when at least one currency is selected.
        if(EmptyUtil.isNoEmpty(currencys)){
            Set<Long> currencyIds = currencys.stream().map( o -> o.getLong("id")).collect(Collectors.toSet());
            filter.and(new QFilter("currency", "in", currencyIds));
        }

        return filter;
    }

    /**
     * 获取授信占用、释放金额信息
     *
     * @param ds
     * @param date
     * @return
     */
    public static DataSet getCreditUseAndReturnDs(DataSet ds,Date date){

        // An empty input returns null rather than an empty dataset, so callers must check for null
        // before using the result.
        if(ds.isEmpty()){
            return null;
        }
        Set<Long> dsIds = getDsIds(ds,"id");
        // endDate is the cutoff derived from date. It splits usage into uses created after it and
        // returns made after it on uses created at or before it.
        Date endDate = DateUtils.getDataFormat(date,false);
        // 授信已经占用
        DataSet creditUseDs = QueryServiceHelper.queryDataSet("getCreditUseAndReturnDs_use",
                "cfm_credituse",
                "creditlimit,case when amount>0 then realamt else 0 end amount, case when preamount>0 then realamt else 0 end preamount",
                new QFilter[]{ new QFilter("creditlimit", "in", dsIds),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                        new QFilter("createtime", ">", endDate),
                        new QFilter("isrelease", "=", "0"),
                        new QFilter("realamt", ">", BigDecimal.ZERO)},
                null);

        // 授信占用还款
        DataSet creditUseReturnDs = QueryServiceHelper.queryDataSet("getCreditUseAndReturnDs_return",
                "cfm_credituse",
                "creditlimit,case when amount>0 then 0-returnentry.e_amount else 0 end amount, case when preamount>0 then 0-returnentry.e_amount else 0 end preamount",
                new QFilter[]{ new QFilter("creditlimit", "in", dsIds),
                        new QFilter("creditlimit.creditprop", "=", CreditPropEnum.CIRCLE.getValue()),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                        new QFilter("createtime", "<=", endDate),
                        new QFilter("isrelease", "=", "0"),
                        new QFilter("returnentry.e_returntime", ">", endDate)},
                null);
        // 占用+占用期间还款
        DataSet useDs = creditUseDs.union(creditUseReturnDs);

        // The union stacks positive realamt rows (audited, unreleased, created after the cutoff)
        // and negative return rows (circular limits only, return time after the cutoff). Grouping
        // sums them per limit into tamount and tpreamount. Example: a use of 500 created after the
        // cutoff plus a return of 200 after the cutoff on an older use, both with amount>0, gives
        // tamount 500-200=300.
        return useDs.groupBy(new String[]{"creditlimit"}).sum("amount","tamount").sum("preamount","tpreamount").finish();
    }

    /**
     *  计算授信业务占用部分金额
     * @param billDs 业务dataset
     * @param limitUseDs 授信占用dataset
     * @param mergeDs 合并授信dataset
     * @param billType 业务类型
     * @return
     */
    public static DataSet getBizCreditDs(DataSet billDs,DataSet limitUseDs,DataSet mergeDs,String billType){
        // An empty bill dataset is projected to the same three columns the normal path ends with
        // (creditlimit, biztype, bizamt), so results for different bill types have one shape.
        if(billDs.copy().isEmpty()){
            return billDs.select(new String[]{"creditlimit","'" + billType + "' biztype","bizamt"});
        }

        // 合并额度转换
        if(!mergeDs.copy().isEmpty()){
            // A left join keeps bills on unmerged limits. Where tid is set, creditlimit becomes
            // the target limit, so the bill's amount counts against the merged limit. mergeDs is
            // copied so it stays usable for later calls.
            billDs = billDs.leftJoin(mergeDs.copy())
                    .on("creditlimit","sid")
                    .select(billDs.getRowMeta().getFieldNames(),new String[]{"sid","tid"})
                    .finish()
                    .updateField("creditlimit","case when tid!=null then tid else creditlimit end");
        }

        // Usage rows are matched on both bill id and limit to pick up creditrate and creditratio.
        // The limit used here is already the merge target.
        DataSet billCreditDs = billDs.leftJoin(limitUseDs).on("id","sourcebillid").on("creditlimit","creditlimit")
                .select(new String[]{"creditlimit","id","bizamt"},new String[]{"creditrate","creditratio"})
                .finish();

        // A missing rate defaults to 1 and a missing ratio to 100, so unmatched bills count at
        // full amount. Example: bizamt 1000, rate 1.2, ratio 50 gives 1000*1.2*50/100 = 600.
        billCreditDs = billCreditDs.updateField("creditrate","case when creditrate=null then 1 else creditrate end")
                .updateField("creditratio","case when creditratio=null then 100 else creditratio end")
                .updateField("bizamt","bizamt*creditrate*creditratio/100")
                .addField("'"+billType+"'","biztype");

        // Surety returns are looked up with the ids from billDs after the merge conversion.
        DataSet suretyReturnDs = getSuretyReturnDs(billDs);
        if(suretyReturnDs != null && !suretyReturnDs.isEmpty()){
            // Each bill's summed return is subtracted, and bills with no return subtract 0.
            // Continuing the example, 600 minus a return of 200 leaves 400.
            billCreditDs = billCreditDs.leftJoin(suretyReturnDs).on("id","sourcebillid")
                    .select(billCreditDs.getRowMeta().getFieldNames(),new String[]{"eamount"})
                    .finish()
                    .updateField("bizamt","bizamt-(case when eamount!=null then eamount else 0 end)");
        }

        // The result has one row per limit and business type, with the summed weighted amount.
        billCreditDs = billCreditDs.groupBy(new String[]{"creditlimit","biztype"}).sum("bizamt").finish();

        return billCreditDs;
    }

    /**
     * 获取授信额度对应币种的金额精度
     * @param limitIds
     * @return
     */
    public static DataSet getCurencyAmtprecisionDs(Set<Long> limitIds){

        // The column cion holds the amount precision of the currency of each requested limit.
        return QueryServiceHelper.queryDataSet("getCurencyAmtprecisionDs",
                "cfm_creditlimit", "id, currency.amtprecision cion",
                new QFilter[]{ new QFilter("id", "in", limitIds) },
                null
        );
    }

    /**
     * 获取保函本金还款、失效释放额度
     * @param billDs
     * @return
     */
    public static DataSet getSuretyReturnDs(DataSet billDs){
        // Both id sets are read from copies, so billDs stays usable for the caller's joins
        // afterwards.
        Set<Long> billIds = getDsIds(billDs,"id");
        Set<Long> creditLimitIds = getDsIds(billDs,"creditlimit");

        // 获取保函本金还款、失效释放额度
        DataSet suretyReturnDs = QueryServiceHelper.queryDataSet("getSuretyReturnDs",
                "cfm_credituse", "sourcebillid,returnentry.e_amount eamount",
                new QFilter[]{ new QFilter("sourcebillid", "in", billIds),
                        new QFilter("creditlimit", "in", creditLimitIds),
                        new QFilter("billstatus", "=",BillStatusEnum.AUDIT.getValue()),
                        new QFilter("returnentry.e_billtype", "in", new String[]{"fbd_surety_append","fbd_suretybill"}) },
                null
        );
        // Only return entries whose bill type is fbd_surety_append or fbd_suretybill are included.
        // They are summed per source bill into eamount, the column getBizCreditDs joins on.
        return suretyReturnDs.groupBy(new String[]{"sourcebillid"}).sum("eamount").finish();

    }

    /**
     * 返回授信元数据与授信规则策略关系map
     * @return
     */
    public static Map<String, ICreditBizStrategy> getStrategyMap() {

        // The keys are business entity names. Several keys share a strategy class but each gets
        // its own instance, and a new map is built on every call.
        Map<String, ICreditBizStrategy> strategyMap = new HashMap<>(8);
        strategyMap.put("cfm_loanbill", new CfmLoandBillCreditBizStrategy());
        strategyMap.put("cim_invest_loanbill", new CfmInvestLoandBillCreditBizStrategy());
        strategyMap.put("ifm_loanbill", new CfmInvestLoandBillCreditBizStrategy());
        strategyMap.put("cfm_use_credit", new CreditmBillCreditBizStrategy());
        strategyMap.put("lc_lettercredit", new LcLettBillCreditBizStrategy());
        strategyMap.put("cfm_loan_apply", new CfmApplyBillCreditBizStrategy());
        strategyMap.put("cfm_loancontractbill", new CfmContractBillCreditBizStrategy());
        strategyMap.put("cim_invest_contract", new CfmContractBillCreditBizStrategy());
        strategyMap.put("gm_letterofguarantee", new GmLettBillCreditBizStrategy());
        strategyMap.put("gm_letterofguaapply", new GmApplyBillCreditBizStrategy());
        strategyMap.put("cdm_payablebill", new CdmBillCreditBizStrategy());
        strategyMap.put("cfm_loanbill_bond", new BdimBillCreditBizStrategy());
        strategyMap.put("lc_bizapply", new LcApplyBillCreditBizStrategy());
        strategyMap.put("tm_forex", new TmforexBillCreditBizStrategy());
        strategyMap.put("tm_forex_options", new TmforexBillCreditBizStrategy());
        strategyMap.put("tm_forex_forward", new TmforexBillCreditBizStrategy());
        strategyMap.put("tm_forex_swaps", new TmforexSwapsBillCreditBizStrategy());
        strategyMap.put("scf_fincreditbill", new ScffincBillCreditBizStrategy());
        strategyMap.put("scf_findebtsbill", new ScfdebBillCreditBizStrategy());

        return strategyMap;
    }

    /**
     *  根据元数据配置获取过滤条件（交易要素）
     * @param billType
     * @return
     */
    public static QFilter getProductType(String billType) {
        // The trade setting for the bill type is loaded from the cache through the "bill" field.
        QFilter filter = new QFilter("bill", "=", billType);
        DynamicObject tradeset = TmcDataServiceHelper.loadSingleFromCache("tbd_tradeset",filter.toArray());

        if (EmptyUtil.isNoEmpty(tradeset)) {
            DynamicObject tradetype = tradeset.getDynamicObject("tradetype");
            // null comes back both when no setting exists and when it has no trade type. Otherwise
            // the filter matches protecttype to the trade type id.
            return tradetype != null ? new QFilter("protecttype", "=", tradetype.getLong("id")) : null;
        }
        return null;
    }

    /**
     * 获取授信延期费用、期权费/佣金金额
     * @param tmIds
     * @return
     */
    public static DataSet getTmBusinessbillDs(Set<Long> tmIds){

        // 获取授信延期费、期权费/佣金
        DataSet businessDs = QueryServiceHelper.queryDataSet("getTmBusinessbillDs",
                "tm_businessbill", "id,tradebill,bizamt1 amt",
                new QFilter[]{ new QFilter("tradebill", "in", tmIds),
                        new QFilter("billstatus", "not in", new String[]{"A","B"})},
                null
        );
        // Rows with billstatus "A" or "B" are excluded. The remaining amounts are summed per trade
        // bill as amt.
        return businessDs.groupBy(new String[]{"tradebill"}).sum("amt").finish();
    }

    /**
     * 根据合并关系map生成合并额度dataset（sid源额度，tid目标额度）
     * @param mergeMap
     * @return
     */
    public static DataSet getMergeDs(Map<Long,Long> mergeMap){

        // The dataset has two long columns, sid for the merged-away limit and tid for the limit it
        // counts under. Each map entry becomes one row, and an empty map gives zero rows.
        List<Field> field = new ArrayList<>(8);
        field.add(new Field("sid", DataType.LongType));
        field.add(new Field("tid", DataType.LongType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("getMergeDs");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Long> merge : mergeMap.entrySet()) {
            Object[] obj = {merge.getKey(),merge.getValue()};
            dsBuilder.append(obj);
        }
        return dsBuilder.build();
    }

    /**
     * 合并额度递归处理
     * @param creditAllIds
     * @param mergeMap
     * @param ids
     */
    public static void getCreditIdMergeMap(Set<Long> creditAllIds,Map<Long,Long> mergeMap,Set<Long> ids) {

        // An empty or null id set ends the recursion.
        if(ids == null || ids.size() == 0){
            return;
        }
        // The ids are joined into the IN list text. fid is the limit that absorbed others, and
        // fbasedataid is a limit merged into it.
        String sql = "select fid,fbasedataid from t_cfm_creditlimit_merge where fid in (" + StringUtils.join(ids,",") +")";
        DataSet creditSourceDs = DB.queryDataSet("getCreditIds_merge", DBRouteConst.TMC,sql,new Object[0]);
        if (creditSourceDs.isEmpty()) {
            // When no limit was merged into these ids, the dataset is closed and the walk stops.
            creditSourceDs.close();
            return;
        }

        // The first level maps each source directly to its fid. Deeper levels map a source to
        // whatever its fid already maps to, so every descendant points at the top limit. Example:
        // 1 absorbs 2 and 2 absorbs 3 gives 2→1, then 3→map.get(2)=1.
        boolean isFirst = mergeMap.size() == 0;
        for(Row ds : creditSourceDs.copy()){
            if(isFirst){
                mergeMap.put(ds.getLong("fbasedataid"),ds.getLong("fid"));
            }else {
                mergeMap.put(ds.getLong("fbasedataid"),mergeMap.get(ds.getLong("fid")));
            }
        }

        // The sources found at this level are added to creditAllIds and become the ids searched at
        // the next level.
        Set<Long> sid = getDsIds(creditSourceDs,"fbasedataid");
        creditSourceDs.close();
        creditAllIds.addAll(sid);
        getCreditIdMergeMap(creditAllIds,mergeMap,sid);
    }
}
