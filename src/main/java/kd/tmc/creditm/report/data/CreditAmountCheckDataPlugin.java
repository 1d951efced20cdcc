/*
 * Builds a check report over audited, open, non-framework credit limits. It compares each limit's
 * own occupied amount (useamt plus preuseamt) with the sum of its audited, unreleased usage
 * details. Depending on filter_way, it also compares that amount either with business-bill amounts
 * from per-type strategies or with the leaf-level amounts of its organization and type entries.
 * query selects the limits, fills bank display names, builds the compared columns by one of two
 * paths, and then checkIsPass marks every row with ispass. On the business path, amounts are also
 * pivoted into cm_-prefixed columns per business type. The instance sets columStrs and
 * columRemoveStrs carry those types and the all-zero columns to getColumns, so the dynamic columns
 * reflect what earlier query calls on this instance collected.
 */
package kd.tmc.creditm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.creditm.report.helper.bizStrategy.CreditStrategyContext;
import kd.tmc.creditm.report.helper.bizStrategy.ICreditBizStrategy;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

import org.apache.commons.lang.StringUtils;

public class CreditAmountCheckDataPlugin extends AbstractTmcListDataPlugin {
    /**
     * Business-type values found in the business-bill amounts, added by setColumStrs during query
     * and never cleared. getColumns turns each one into a cm_ column and drops from this set the
     * ones listed in columRemoveStrs.
     */
    private Set<String> columStrs = new HashSet<>();

    //过滤列
    private Set<String> columRemoveStrs = new HashSet<>();

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        Map<String, Object> param = transQueryParam(queryParam);

        // creditamt is the limit's own occupied amount; this is what the usage details and the
        // entry or business amounts are later compared against.
        DataSet creditLimitDs = QueryServiceHelper.queryDataSet(
                "", "cfm_creditlimit",
                "id,org,number,banktype,bank,currency,useamt+preuseamt creditamt,createtime",
                new QFilter[]{getFilter(param)}, "createtime");

        Set<Long> creditIds = ReportCommonHelper.getDsIds(creditLimitDs, "id");
        if(creditIds.size() == 0){
            return ReportCommonHelper.createEmptyDataSet();
        }

        //获取金融机构的名称及类别名称
        creditLimitDs = getDsFromBank(creditLimitDs);

        //组合银行名称
        creditLimitDs = getOrgNameDs(creditLimitDs, "bos_org");
        creditLimitDs = getOrgNameDs(creditLimitDs, "bd_bizpartner");

        // Usage details are read once here and shared by both paths, which take copies before
        // grouping.
        DataSet creditUseDs = getCreditUseDs(creditIds);

        // Any filter_way other than "biz", including a missing one, takes the entry-based path;
        // filter_creditprop defaults to "fix" and only decides whether strategies treat the limit
        // as circular.
        if("biz".equals(param.get("filter_way"))){
            creditLimitDs = bizBillDataSet(creditLimitDs, creditUseDs, creditIds, (String) param.getOrDefault("filter_creditprop", "fix"));
        }else {
            creditLimitDs = creditBillDataSet(creditLimitDs, creditUseDs, creditIds);
        }

        return checkIsPass(creditLimitDs,param);
    }

    /**
     * Adds detailsumamt, ouseamt and tuseamt columns. ouseamt and tuseamt are sums over leaf
     * entries only, so a parent entry and its children are not counted twice, and they fall back
     * to creditamt when a limit has no entries.
     */
    private DataSet creditBillDataSet(DataSet creditLimitDs, DataSet creditUseDs, Set<Long> creditIds) {
        // 第一个校验项，按信用申请单汇总占用明细的实占金额，
        // 再与分录主体、分录类型计算的占用额进行比对

        //按信用申请单汇总占用明细的实占金额
        DataSet creditUserealamt = creditUseDs.copy().groupBy(new String[]{"creditlimit"}).sum("realamt").finish();
        creditLimitDs = creditLimitDs.leftJoin(creditUserealamt)
                .on("id", "creditlimit")
                .select(creditLimitDs.getRowMeta().getFieldNames(),
                        new String[]{"realamt detailsumamt"})
                .finish();

        // 获取信用申请单分录主体计算的占用额
        String sql = String.format("select fid id,fentryid,fparententryid pid,fuseamt+fpreamt ouseamt from t_cfm_creditlimit_org where fid in (%s)", StringUtils.join(creditIds,","));
        DataSet creditOrgDs = DB.queryDataSet("getCreditIds_org", DBRouteConst.TMC, sql);
        // Rows with a nonzero parent entry id are children; they serve as the lookup of which
        // entries have a child.
        DataSet creditOrgPds = creditOrgDs.filter("pid!=0");

        // 剔除父主体id得到最底层的,然后汇总总金额，
        creditOrgDs = creditOrgDs.leftJoin(creditOrgPds).on("fentryid", "pid").select(creditOrgDs.getRowMeta().getFieldNames(), new String[]{"pid"}).finish()
                .filter("pid=null").groupBy(new String[]{"id"}).sum("ouseamt").finish();

        // 如果有则使用分录的金额，没有使用申请单占用金额
        if(!creditOrgDs.isEmpty()){
            creditLimitDs = creditLimitDs.leftJoin(creditOrgDs).on("id", "id")
                    .select(creditLimitDs.getRowMeta().getFieldNames(), new String[]{"ouseamt"})
                    .finish().updateField("ouseamt", "case when ouseamt=null then creditamt else ouseamt end");
        }else {
            // No leaf entries for any limit, so ouseamt copies creditamt and this check compares
            // equal by construction.
            creditLimitDs = creditLimitDs.addField("creditamt", "ouseamt");
        }

        // 获取信用申请单分录类型计算的占用额
        sql = String.format("select fid id,fentryid,fparententryid pid,fuseamt+fpreamt tuseamt from t_cfm_creditlimit_type where fid in (%s)", StringUtils.join(creditIds,","));
        DataSet creditTypeDs = DB.queryDataSet("getCreditIds_type", DBRouteConst.TMC, sql);
        DataSet creditTypePds = creditTypeDs.filter("pid!=0");

        // 剔除父类型id得到最底层的,然后汇总总金额，
        creditTypeDs = creditTypeDs.leftJoin(creditTypePds).on("fentryid", "pid").select(creditTypePds.getRowMeta().getFieldNames(), new String[]{"pid"}).finish()
                .filter("pid=null").groupBy(new String[]{"id"}).sum("tuseamt").finish();

        // 如果有则使用分录的金额，没有使用申请单占用金额
        if(!creditTypeDs.isEmpty()){
            creditLimitDs = creditLimitDs.leftJoin(creditTypeDs).on("id", "id")
                    .select(creditLimitDs.getRowMeta().getFieldNames(), new String[]{"tuseamt"})
                    .finish().updateField("tuseamt", "case when tuseamt=null then creditamt else tuseamt end");
        }else {
            creditLimitDs = creditLimitDs.addField("creditamt", "tuseamt");
        }

        return creditLimitDs;
    }

    /**
     * 获取业务校验的数据
     * @param creditLimitDs
     * @param creditUseDs
     * @param creditIds
     * @param creditProp
     * @return
     */
    private DataSet bizBillDataSet(DataSet creditLimitDs, DataSet creditUseDs, Set<Long> creditIds, String creditProp) {
        // The same realamt sum as in the entry path, later joined as detailsumamt.
        DataSet creditUserealamt = creditUseDs.copy().groupBy(new String[]{"creditlimit"}).sum("realamt").finish();
        //第二个校验项
        DataSet creditBizUseDs = getBizBillCreditAmtDs(creditIds, creditUseDs, creditProp);
        //按业务单据接口取不到值，bizamt为空不汇总
        DataSet creditBizGroupLimitDs = null;
        DataSet bizCollAmtDs = null;
        // Both the pivot and the column names come from the per-type amounts; when no strategy
        // returns data, neither is built and no cm_ columns appear.
        if(creditBizUseDs != null && !creditBizUseDs.isEmpty()){
            //进行列转行，获得各个业务类型的列
            bizCollAmtDs = convertRowToColl(creditBizUseDs);
            //获取列，即业务单据类型
            setColumStrs(creditBizUseDs);
            creditBizGroupLimitDs = creditBizUseDs.copy().groupBy(new String[]{"creditlimit"}).sum("bizamt").finish();
        }

        //处理占用额
        creditLimitDs = creditLimitDs.leftJoin(creditUserealamt)
                .on("id", "creditlimit")
                .select(creditLimitDs.getRowMeta().getFieldNames(),
                        new String[]{"realamt detailsumamt"})
                .finish();

        if(creditBizGroupLimitDs != null && !creditBizGroupLimitDs.isEmpty()){
            //处理业务校验占用
            creditLimitDs = creditLimitDs.leftJoin(creditBizGroupLimitDs).on("id", "creditlimit")
                    .select(creditLimitDs.getRowMeta().getFieldNames(), new String[]{"bizamt"})
                    .finish();
        }else {
            // Without business amounts every row gets the constant 0 as bizamt, so a row passes
            // only if creditamt and detailsumamt are also 0 after rounding.
            creditLimitDs = creditLimitDs.addField("0", "bizamt");
        }

        if(bizCollAmtDs != null && !bizCollAmtDs.isEmpty()){
            // All pivot columns except the join key are appended; a limit missing from the pivot
            // gets nulls in them.
            Set<String> typeFields = Arrays.stream(bizCollAmtDs.getRowMeta().getFieldNames()).collect(Collectors.toSet());
            typeFields.remove("creditlimit");
            creditLimitDs = creditLimitDs.copy().leftJoin(bizCollAmtDs).on("id", "creditlimit")
                    .select(creditLimitDs.getRowMeta().getFieldNames(), typeFields.toArray(new String[0]))
                    .finish();
        }

        return creditLimitDs;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> bizColums = new ArrayList<>();
        ReportColumn cols = null,
                otherCols = null;
        ReportColumnGroup billGroup = null;

        for (AbstractReportColumn column : columns) {
            if( column instanceof ReportColumnGroup && "billgroup".equals(((ReportColumnGroup) column).getFieldKey())){
                billGroup = (ReportColumnGroup) column;
                break;
            }
        }
        // 其他
        String columName = ResManager.loadKDString("其他","CreditAmountCheckDataPlugin_0", "tmc-creditm-report",new Object[0]),
                fieldName = columName;
        // The iterator is used so that types whose column checkIsPass found to be all zero can be
        // removed from columStrs while looping.
        for(Iterator<String> columIte = columStrs.iterator(); columIte.hasNext();){
            String colum = columIte.next();
            fieldName = columName;
            cols = new ReportColumn();
            // A null type hashes as the empty string. For example, a hash of -123 gives the key
            // cm_123.
            int i = (colum != null ? colum : "").hashCode();
            //取哈希值的绝对值作为列名
            if (i < 0) {
                i = -1 * i;
            }
            String cmFieldName = "cm_" + i;
            if(columRemoveStrs.contains(cmFieldName)){
                columIte.remove();
                continue;
            }

            cols.setFieldKey(cmFieldName);
            cols.setFieldType("amount");
            cols.setZeroShow(true);
            cols.setHyperlink(true);
            cols.setCurrencyField("currency");

            // A type that resolves to entity metadata is captioned with that entity's display
            // name. A type that does not resolve keeps the caption "其他" (other) and is held back
            // to be added last. If several types fail, only the last of them is kept.
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(colum);
                fieldName = dataEntityType.getDisplayName().getLocaleValue();
                bizColums.add(cols);
            } catch (Exception e) {
                //如果有其他，则创建空列
                otherCols = cols;
            }
            cols.setCaption(new LocaleString(fieldName));
        }

        // Appended after the resolved columns so the "other" column always sits at the end of the
        // group.
        if (otherCols != null) {
            //如果有其他，则创建空列
            bizColums.add(otherCols);
        }

        // Without a billgroup group the built columns are discarded, though removals from
        // columStrs above still took effect.
        if(billGroup == null){
            return columns;
        }
        billGroup.getChildren().addAll(bizColums);

        //只有一种业务类型时，用其名称作为分组标题
        if(columStrs.size() == 1){
            billGroup.setCaption(bizColums.get(0).getCaption());
        }
        return columns;

    }

    /**
     * 行转列
     * @param creditBizUseDs
     * @return
     */
    private DataSet convertRowToColl(DataSet creditBizUseDs){
        // bizamt is renamed count and only positive amounts are kept, so negative or zero totals
        // never become pivot values.
        creditBizUseDs = creditBizUseDs.copy().select(new String[]{"creditlimit", "biztype", "bizamt count"})
                .filter("count>0");
        // The pivot is keyed by creditlimit with one column per biztype, named with the cm_
        // prefix.
        DataSet rows = ChangeRowToColDataSet(creditBizUseDs, "biztype", "creditlimit", "cm_");
        return rows;
    }

    /**
     * 获取业务单据的金额，按精度保留并进行汇总
     * @param creditIds
     * @param creditUseDs
     * @return
     */
    private DataSet getBizBillCreditAmtDs(Set<Long> creditIds, DataSet creditUseDs, String creditProp){
        //对单据类型进行分组，相同的单据类型调用一遍接口
        CreditStrategyContext context = new CreditStrategyContext();
        Set<String> billTypes = new HashSet<>();
        // Source types of the existing usage rows decide which strategies are called.
        creditUseDs.copy().forEach(o->{
            billTypes.add(o.getString("sourcetype"));
        });
        // 可能没有占用明细，加入所有策略的单据类型
        billTypes.addAll(ReportCommonHelper.getStrategyMap().keySet());

        DataSet bizCreditAmountDs = null;
        //获取信用申请单的合并关系
        Map<Long, Long> mergeMap = new HashMap<>();
        // Fills mergeMap with the merge relations of the selected limits; strategies receive it as
        // mergeDs.
        ReportCommonHelper.getCreditIdMergeMap(creditIds, mergeMap, creditIds);
        DataSet mergeDs = ReportCommonHelper.getMergeDs(mergeMap);

        boolean isCircle = CreditPropEnum.CIRCLE.getValue().equals(creditProp);
        for(String type : billTypes){
            ICreditBizStrategy strategy = context.getStrategy(type);
            //可能为其他
            if(strategy == null){
                continue;
            }
            // Each strategy gets only the usage rows of its own source type; the quotes are needed
            // because the filter is a string expression.
            DataSet bizAmountDs = strategy.getBizCreditAmountDs(creditIds, creditUseDs.copy().filter("sourcetype='"+type+"'"), mergeDs, type, isCircle);
            bizCreditAmountDs = bizCreditAmountDs == null ? bizAmountDs : bizCreditAmountDs.union(bizAmountDs);
        }

        if(bizCreditAmountDs == null){
            return ReportCommonHelper.createEmptyDataSet();
        }

        //对不同单据之间的相同biztype的amount进行合并
        bizCreditAmountDs = bizCreditAmountDs.groupBy(new String[]{"creditlimit", "biztype"}).sum("bizamt").finish()
                .filter("bizamt!=null and bizamt!=0");

        DataSet curencyAmtprecisionDs = ReportCommonHelper.getCurencyAmtprecisionDs(ReportCommonHelper.getDsIds(bizCreditAmountDs, "creditlimit"));
        // Rounds each amount to the currency precision cion of its credit limit.
        bizCreditAmountDs = bizCreditAmountDs.leftJoin(curencyAmtprecisionDs)
                .on("creditlimit", "id")
                .select(new String[]{"creditlimit", "biztype", "round(bizamt, cion) bizamt"})
                .finish();
        return bizCreditAmountDs;
    }

    /**
     * 收集业务类型作为动态列
     * @param creditBizUseDs
     */
    private void setColumStrs(DataSet creditBizUseDs) {
        // Grouping by biztype alone yields each type once per call; the set also removes repeats
        // across calls.
        DataSet bizTypeDs = creditBizUseDs.copy().groupBy(new String[]{"biztype"}).finish();
        for(Row bizTypeD : bizTypeDs){
            String bizType = bizTypeD.getString("biztype");
            columStrs.add(bizType);
        }
    }

    /**
     * 根据占用明细和业务类型列去校验
     * @param creditLimitDs
     * @param param
     * @return
     */
    private DataSet checkIsPass(DataSet creditLimitDs, Map<String, Object> param) {
        //获取校验方式， 方式不同， 校验内容也不同
        String way = (String) param.get("filter_way");

        boolean isBiz = "biz".equals(way);

        // Missing sums become 0, and rounding to 6 places stops tiny decimal tails from failing an
        // equality test. For example, 100.0000001 becomes 100.000000 and equals a detail sum of
        // 100.
        creditLimitDs = creditLimitDs.updateField("creditamt", "case when creditamt=null then 0 else round(creditamt, 6) end")
                .updateField("detailsumamt", "case when detailsumamt=null then 0 else round(detailsumamt, 6) end");

        //业务校验比对业务单据金额，否则比对分录主体和分录类型金额
        if(isBiz){
            DataSet curencyAmtprecisionDs = ReportCommonHelper.getCurencyAmtprecisionDs(ReportCommonHelper.getDsIds(creditLimitDs, "id"));
            // On the business path, all three amounts are then rounded to the limit's currency
            // precision, since the business amounts were rounded that way too.
            creditLimitDs = creditLimitDs.leftJoin(curencyAmtprecisionDs)
                    .on("id", "id")
                    .select(creditLimitDs.getRowMeta().getFieldNames(), new String[]{"cion"})
                    .finish().updateField("creditamt", "round(creditamt, cion)")
                    .updateField("detailsumamt", "round(detailsumamt, cion)")
                    .updateField("bizamt", "round(bizamt, cion)");
            // bizamt was rounded before this null check, so a null bizamt still becomes 0 here;
            // ispass is '1' only when all three amounts are equal.
            creditLimitDs = creditLimitDs.updateField("bizamt", "case when bizamt=null then 0 else round(bizamt, 6) end")
                    .addField("case when creditamt=detailsumamt and detailsumamt=bizamt then '1' else '0' end", "ispass");
        }else {
            // Entry path: a row passes only when creditamt, the detail sum and both leaf-entry
            // sums are all equal.
            creditLimitDs = creditLimitDs.updateField("ouseamt", "case when ouseamt=null then 0 else round(ouseamt, 6) end")
                    .updateField("tuseamt", "case when tuseamt=null then 0 else round(tuseamt, 6) end")
                    .addField("case when creditamt=detailsumamt and detailsumamt=ouseamt and detailsumamt=tuseamt then '1' else '0' end", "ispass");
        }

        // By default only failing rows are returned; a false filter_ispass keeps passed rows too
        // and skips the column pruning below.
        boolean isNotPass = (boolean) param.getOrDefault("filter_ispass", true);

        if(isNotPass){
            creditLimitDs = creditLimitDs.filter("ispass='0'");
            Set<String> fields = Arrays.stream(creditLimitDs.getRowMeta().getFieldNames())
                    .filter(o->o.startsWith("cm_")).collect(Collectors.toSet());

            //处理bizType列
            for(String field : fields){
                // Each cm_ column is summed over the remaining failing rows; a null or zero total
                // marks the column for removal in getColumns.
                DataSet bizSumDs = creditLimitDs.copy().groupBy().sum(field).finish();
                for(Row row : bizSumDs){
                    if((row.getBigDecimal(field) == null) || (BigDecimal.ZERO.compareTo(row.getBigDecimal(field)) == 0)){
                        columRemoveStrs.add(field);
                    }
                }
            }
        }

       // Sorting by ispass puts '0' rows before '1' rows, then orders by organization and shows
       // the newest limits first.
       return creditLimitDs.orderBy(new String[]{"ispass", "org", "createtime desc"});
    }


    /**
     * 获取信用申请单的占用明细数据
     * @param creditlimitIds
     * @return
     */
    private DataSet getCreditUseDs(Set<Long> creditlimitIds) {
        //获取信用申请单占用明细
        DataSet creditUseDs = QueryServiceHelper.queryDataSet("getCreditUseDs", "cfm_credituse",
                "creditlimit,sourcetype,sourcebillentryid sourcebillid,sourcebillid sid,realamt,creditratio,creditrate",
                new QFilter[]{
                        new QFilter("creditlimit", "in", creditlimitIds),
                        new QFilter("billstatus",  "=", BillStatusEnum.AUDIT.getValue()),
                        new QFilter("isrelease",  "=", "0"),
                        new QFilter("realamt",  ">", BigDecimal.ZERO)
                }, null);

       // Only audited, unreleased usage rows with a positive realamt are counted.
       // sourcebillentryid is exposed as sourcebillid and sourcebillid as sid for the strategies.
       return creditUseDs;
    }

    /**
     * 获取银行在另一张表的组织名称，并赋予其得到的名字值
     * @param creditLimitDs
     * @param bankType
     * @return
     */
    private DataSet getOrgNameDs(DataSet creditLimitDs, String bankType){

        // If no limit has this bank type, the dataset is returned unchanged and no name query
        // runs.
        DataSet finorgDs = creditLimitDs.copy().filter("banktype='"+bankType+"'");
        if(finorgDs.isEmpty()){
            return creditLimitDs;
        }

        String entityName = "bos_org";
        if("bd_bizpartner".equals(bankType)){
            entityName = "bd_bizpartner";
        }

        // Ids are taken from every row, not only this bank type, so rows of other types may also
        // find a name in the queried entity.
        Set<Long> bankid = ReportCommonHelper.getDsIds(creditLimitDs, "bank");
        DataSet orgDs = QueryServiceHelper.queryDataSet("convertOrgName", entityName, "id tid,name",
                new QFilter[]{new QFilter("id", "in", bankid)}, null);

        String org = ResManager.loadKDString("内部组织", "CreditAmountCheckDataPlugin_2", "tmc-creditm-report", new Object[0]),
                iner = ResManager.loadKDString("内部客商", "CreditAmountCheckDataPlugin_1", "tmc-creditm-report", new Object[0]);

        // For internal-organization and internal-partner banks, bankname becomes a fixed label
        // ("内部组织" internal organization, "内部客商" internal business partner). finorgname becomes the
        // looked-up name when one is found. The fixed field list matches the one from
        // getDsFromBank, so the two calls can be chained.
        return creditLimitDs.leftJoin(orgDs).on("bank", "tid")
                .select(new String[]{"id", "org", "number", "banktype", "bank",
                        "case when banktype='bos_org' then '"+org+"' when banktype='bd_bizpartner' then '"+iner+"' else bankname end bankname",
                        "case when name!=null then name else finorgname end finorgname", "currency", "creditamt", "createtime"}).finish();
    }

    /**
     * 获取金融机构的名称及类别名称
     * @param creditLimitDs
     */
    private DataSet getDsFromBank(DataSet creditLimitDs) {
        // Only financial-institution banks have category data; rows of other bank types get their
        // names later in getOrgNameDs.
        DataSet finorgDs = creditLimitDs.copy().filter("banktype='bd_finorginfo'");

        if(finorgDs.isEmpty()){
            // The null columns keep the field list expected by the later selects even when no
            // financial institution is present.
            return creditLimitDs.addNullField(new String[]{"bankname", "finorgname"});
        }
        Set<Long> bankIds = ReportCommonHelper.getDsIds(finorgDs, "bank");

        DataSet bankTypeDs = ReportCommonHelper.getBdFinorgInfo(bankIds, "bank_cate");
        Set<Long> bankTypeIds = ReportCommonHelper.getDsIds(bankTypeDs, "typeid");

        DataSet bdFinorgTypeDs = ReportCommonHelper.getBdFinorgTypeInfo(bankTypeIds);
        // finorgname is the institution's own name, and bankname is its category name, falling
        // back to the institution name when no category is found.
        bankTypeDs = bankTypeDs.leftJoin(bdFinorgTypeDs).on("typeid", "typeid")
                .select(new String[]{"bankid", "bankname finorgname", "case when typename=null then bankname else typename end bankname"})
                .finish();

        // Left join, so rows of other bank types stay with null bankname and finorgname.
        creditLimitDs = creditLimitDs.leftJoin(bankTypeDs).on("bank", "bankid")
                .select(new String[]{"id", "org", "number", "banktype", "bank", "bankname", "finorgname", "currency", "creditamt", "createtime"})
                .finish();
        return creditLimitDs;
    }

    /**
     * The base filter keeps audited, non-framework, unclosed limits with a nonzero org; each
     * report filter that is set narrows it further.
     */
    private QFilter getFilter(Map<String, Object> param) {

        //单据状态是审核，不是框架和已关闭
        QFilter filter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                .and("isframework", "=", "0")
                .and("isclose", "=", "0")
                .and("org", "!=", 0);

        //信用申请单
        DynamicObjectCollection creditLimits = (DynamicObjectCollection) param.get("filter_creditlimit");
        if(EmptyUtil.isNoEmpty(creditLimits)){
            filter.and(new QFilter("id", "in", creditLimits.parallelStream().map(o -> o.getLong("id")).collect(Collectors.toSet())));
        }
        //银行类型
        String bankType = (String) param.get("filter_banktype");
        if(EmptyUtil.isNoEmpty(bankType)){
            // Bank types arrive as one comma-separated string, and empty pieces are dropped. For
            // example, "bos_org,,bd_bizpartner" gives {bos_org, bd_bizpartner}.
            Set<String> bankTypes = Arrays.stream(bankType.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            filter.and(new QFilter("banktype", "in", bankTypes));
        }

        //组织
        DynamicObjectCollection orgs = (DynamicObjectCollection) param.get("filter_org");
        if(EmptyUtil.isNoEmpty(orgs)){
            filter.and(new QFilter("org", "in", orgs.parallelStream().map(o -> o.getLong("id")).collect(Collectors.toSet())));
        }
        //银行
        DynamicObjectCollection banks = (DynamicObjectCollection) param.get("filter_bank");
        if(EmptyUtil.isNoEmpty(banks)){
            filter.and(new QFilter("bank", "in", banks.parallelStream().map(o -> o.getLong("id")).collect(Collectors.toSet())));
        }
        //信用额度是固定/循环
        String creditProp = (String) param.get("filter_creditprop");
        // When no credit property is chosen, fixed and circular limits are both included.
        if(EmptyUtil.isNoEmpty(creditProp)){
            filter.and(new QFilter("creditprop", "=", creditProp));
        }

        return filter;
    }
}
