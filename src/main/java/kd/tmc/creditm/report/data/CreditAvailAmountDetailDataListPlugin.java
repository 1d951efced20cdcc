/*
 * Builds a credit available-amount detail report as one data set, at the level of the organization
 * entries of audited, non-framework credit limits that match the query filters. Three kinds of
 * limit are read separately: ordinary limits, group limits shared by appointment, and group limits
 * shared downward. Each branch rolls the stored amounts back to the chosen report date using usage
 * records, then caps available amounts by the entry or limit above it. queryDataSet must run first
 * because it fills paramMap, which getFilter, groupFields and every branch read; the three results
 * are trimmed to REPORT_COLUMN and unioned.
 */
package kd.tmc.creditm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.report.helper.CreditReportFilterParamHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 授信可用额度明细数据插件
 */
public class CreditAvailAmountDetailDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Filled by queryDataSet from the query parameters and read by every other method here, so it
     * is null until queryDataSet has run.
     */
    private Map<String, Object> paramMap = null;
    //报表字段集合
    private static final String[] REPORT_COLUMN = {"id", "number", "org", "bankid", "bank", "company", "currency", "banktype", "credittype", "creditprop", "isgrouplimit", "startdate", "enddate",
            "totalamt", "useamt", "preuseamt","avaramt"};

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        // Must come first, because getFilter and the three builders below read the report date,
        // bank type and other options from paramMap.
        paramMap = ReportCommonHelper.transQueryParam(queryParam);
        QFilter commonFilter = getFilter(queryParam);

        // Each builder returns a data set even when nothing matches: the group-limit builders
        // build an empty set with the REPORT_COLUMN layout, and the ordinary builder returns its
        // empty query result.
        DataSet notGroupLimitDs = constructNotGroupLimitDs(commonFilter);
        DataSet appointShareDs = constructAppointShareDataSet(commonFilter);
        DataSet downShareDs = constructDownShareDataSet(commonFilter);

        // All three are narrowed to REPORT_COLUMN in the same order so union can stack them; the
        // branches still carry working columns such as o_pid, entryid or parent_avaramt at this
        // point.
        notGroupLimitDs = notGroupLimitDs.select(REPORT_COLUMN);
        appointShareDs = appointShareDs.select(REPORT_COLUMN);
        downShareDs = downShareDs.select(REPORT_COLUMN);

        DataSet creditDs = notGroupLimitDs.union(appointShareDs);
        creditDs = creditDs.union(downShareDs);

        String bankType = (String)paramMap.get("filter_banktype");
        if(!CreditFinTypeEnum.FINORG.getValue().equals(bankType)){
            // 非金融机构类型时，按类型转换机构名称
            creditDs = CreditReportFilterParamHelper.convertOrgName(creditDs,"bankid","bank",bankType);
        }

        return creditDs;
    }

    @Override
    public List<String> orinalAmountField() {
        // The four amount columns produced by queryDataSet, matching the last four entries of
        // REPORT_COLUMN.
        return Arrays.asList( "totalamt", "useamt", "preuseamt","avaramt" );
    }

    @Override
    public List<String> sumAmountFields() {
        return Collections.singletonList( "avaramt_report" );
    }
    @Override
    public String sumNameField() {
        return "bank";
    }

    @Override
    public List<String> groupFields() {
        // Reads the statistic dimension from paramMap, so this only works after queryDataSet has
        // run; the returned list always holds exactly that one field.
        String statDim = (String) paramMap.get("statdim");
        List<String> groupFields = new ArrayList<>();
        groupFields.add(statDim);
        return groupFields;
    }

    /**
     * @Description: 基础过滤条件
     */
    protected QFilter getFilter(ReportQueryParam param){
        // Only credit limits with an entry organization among the query's organizations pass.
        List<Long> orgs = getQueryOrgIds(param);
        QFilter orgFilter= new QFilter("entry_org.o_org.fbasedataid_id","in", orgs);
        String bankType = (String)paramMap.get("filter_banktype");
        // Requires audited status, the bank type chosen in the query and isframework equal to "0";
        // ReportCommonHelper then adds the bank conditions taken from paramMap.
        QFilter filter = new QFilter("status", QCP.equals, BillStatusEnum.AUDIT.getValue()).and("banktype",QCP.equals,bankType).and(new QFilter("isframework", QCP.equals, "0")).and(orgFilter);
        filter = ReportCommonHelper.getBankFilter(paramMap, filter);
        // The cast unboxes to a primitive boolean, so a missing filter_isclose entry throws
        // NullPointerException; when it is false, closed limits are left out.
        boolean isClose = (boolean) paramMap.get("filter_isclose");
        if(!isClose){
            filter.and("isclose",  QCP.equals, "0");
        }
        return filter;
    }

    /**
     * @Description: 非集团限额数据集
     */
    private DataSet constructNotGroupLimitDs(QFilter commonFilter){
        // Ordinary limits have isgrouplimit false; each row is one entry organization with its
        // entry-level amounts, and singleamt, o_pid and entryid are kept for the steps below.
        QFilter notGroupLimit = new QFilter("isgrouplimit", QCP.equals, Boolean.FALSE);
        DataSet notGroupLimitDs = QueryServiceHelper.queryDataSet("NotGroupLimitDs_creditlimit", "cfm_creditlimit",
                "id, number, org.name company, bank bankid, bank.name bank, currency, banktype,credittype,creditprop,isgrouplimit,startdate,enddate,"
                        + "entry_org.o_org.fbasedataid_id org, entry_org.o_totalamt totalamt, entry_org.o_singleamt singleamt, entry_org.o_useamt useamt, entry_org.o_preamt preuseamt, entry_org.o_avaramt avaramt," +
                "entry_org.pid as o_pid, entry_org.id as entryid",
                new QFilter[]{notGroupLimit, commonFilter},
                "id desc");
        // An empty result returns at once and skips the usage lookup; its columns still include
        // all of REPORT_COLUMN.
        if (notGroupLimitDs.isEmpty()) {
            return notGroupLimitDs;
        }
        //计算全部占用金额，全部释放金额
        DataSet notGroupCreditUse = ReportCommonHelper.getCreditUseAndReturnDs(notGroupLimitDs.copy(), (Date) paramMap.get("filter_date"));
        // Joins on limit id only; rows without a match get null tamount and tpreamount, which the
        // next step turns into zero.
        notGroupLimitDs = notGroupLimitDs.leftJoin(notGroupCreditUse).on("id", "creditlimit")
                .select(notGroupLimitDs.getRowMeta().getFieldNames(), new String[]{"tamount", "tpreamount"})
                .finish();
        // Rolls amounts back to the report date: with useamt 50, avaramt 100, tamount 30 and
        // tpreamount 10, useamt becomes 20, preuseamt drops by 10 and avaramt becomes 140.
        // totalamt is replaced by singleamt whenever singleamt is set and non-zero.
        notGroupLimitDs = notGroupLimitDs.
                updateField("tamount","case when tamount is null then 0 else tamount end tamount")
                .updateField("tpreamount","case when tpreamount is null then 0 else tpreamount end tpreamount")
                .updateField("totalamt","case when singleamt is not null and singleamt<>0 then singleamt else totalamt end")
                .updateField("useamt","useamt-tamount")
                .updateField("preuseamt","preuseamt-tpreamount")
                .updateField("avaramt","avaramt+tamount+tpreamount")
                .orderBy(new String[]{"id desc"});
        return notGroupLimitDs;
    }

    /**
     * @Description: 指定共享模式
     */
    private DataSet constructAppointShareDataSet(QFilter commonFilter) {
        // Group limits shared by appointment; the query reads limit-level amounts as credit_*
        // columns next to the entry-level amounts.
        QFilter appointLimit = new QFilter("isgrouplimit", QCP.equals, Boolean.TRUE).and("orgsharetype", QCP.equals, OrgShareTypeEnum.APPOINTSHARE.getValue());
        DataSet appointCreditLimitDs = QueryServiceHelper.queryDataSet("GroupAppointLimitDs_creditlimit", "cfm_creditlimit",
                "id, number, org.name company, bank bankid, bank.name bank, currency, banktype,credittype,creditprop,isgrouplimit,startdate,enddate,totalamt credit_totalamt, useamt credit_useamt, preuseamt credit_preuseamt, avaramt credit_avaramt,"
                        + "entry_org.o_org.fbasedataid_id org, entry_org.pid as o_pid, entry_org.id as entryid,"
                        + "entry_org.o_totalamt totalamt, entry_org.o_singleamt singleamt, entry_org.o_avaramt as o_avaramt, entry_org.o_useamt o_useamt, entry_org.o_preamt o_preuseamt",
                new QFilter[]{appointLimit, commonFilter}, "id desc");

        // Working projection without the credit_* columns; its field list is reused below to shape
        // the detail and top-level subsets.
        DataSet appointLimitDs = appointCreditLimitDs.copy().select(new String[]{"id", "number", "company","bankid", "bank", "currency", "banktype","credittype","creditprop","isgrouplimit",
                "startdate", "enddate","org", "o_pid", "entryid","totalamt", "singleamt", "o_avaramt", "o_useamt", "o_preuseamt"});

        // Layout for an empty result, typed in the same order as REPORT_COLUMN so the later union
        // still lines up.
        RowMeta rowMeta = new RowMeta(REPORT_COLUMN, new DataType[]{DataType.LongType, DataType.StringType,DataType.LongType, DataType.LongType,DataType.StringType, DataType.StringType, DataType.LongType,DataType.StringType,
                DataType.LongType, DataType.StringType, DataType.BooleanType,DataType.DateType, DataType.DateType, DataType.BigDecimalType, DataType.BigDecimalType,DataType.BigDecimalType,DataType.BigDecimalType});
        if(appointLimitDs.isEmpty()){
            appointLimitDs = Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
            return appointLimitDs;
        } else {
            String[] fieldNames = appointLimitDs.getRowMeta().getFieldNames();
            Set<Long> detailPidSet = new HashSet<>();
            Set<Long> detailCreditLimitIdSet = new HashSet<>();
            // Entries with o_pid greater than zero are detail entries pointing at a parent entry's
            // id; one pass over a copy collects their limit ids and parent entry ids.
            for (Row row : appointLimitDs.copy()){
                if (row.getLong("o_pid") > 0) {
                    detailCreditLimitIdSet.add(row.getLong("id"));
                    detailPidSet.add(row.getLong("o_pid"));
                }
            }
            DataSet detailAppointShareDs = null;
            // Detail entries are priced in three steps: roll back their own usage for their
            // organization, cap by the rolled-back available amount of their parent entry, then
            // cap by the rolled-back available amount of the whole limit.
            if (EmptyUtil.isNoEmpty(detailPidSet)) {
                DataSet detailChildDS = appointLimitDs.copy().filter("o_pid>0").select(fieldNames);
                ReportCommonHelper.getDsIds(detailChildDS, "org");
                // 计算各个指定授权全部占用金额，全部释放金额
                DataSet detailCreditUseSet = this.getCreditUseAndReturnDs(detailCreditLimitIdSet, (Date) paramMap.get("filter_date"));
                if (detailCreditUseSet != null) {
                    // Joins on both limit id and organization, so each detail entry only gets back
                    // usage booked for its own organization.
                    DataSet billDataDsTemp = detailChildDS.leftJoin(detailCreditUseSet.copy()).on("id", "creditlimit").on("org","org")
                            .select(detailChildDS.getRowMeta().getFieldNames(), new String[]{"tamount", "tpreamount"}).finish();
                    detailChildDS = billDataDsTemp.updateField("tamount","case when tamount is null then 0 else tamount end tamount")
                            .updateField("tpreamount", "case when tpreamount is null then 0 else tpreamount end tpreamount")
                            .updateField("o_useamt", "o_useamt-tamount").updateField("o_preuseamt", "o_preuseamt-tpreamount")
                            .updateField("o_avaramt", "o_avaramt+tamount+tpreamount");
                    // 获取明细集团限额的父级实体项的可用金额和各自的占用金额
                    DataSet appointParentDS = getAppointParentCreditUse(detailPidSet, detailCreditLimitIdSet, detailCreditUseSet.copy());
                    // 子项可用余额与父级可用余额取最小值
                    DataSet appointShareDS = detailChildDS.join(appointParentDS).on("o_pid", "entryid")
                            .select(new String[]{"id", "number", "company", "bankid", "bank", "currency", "banktype","credittype", "creditprop", "isgrouplimit", "startdate","enddate", "org", "o_pid", "entryid","totalamt", "singleamt",
                                    "case when o_avaramt>parent_avaramt then parent_avaramt else o_avaramt end as o_avaramt","o_useamt", "o_preuseamt"}).finish();
                    // 获取各个指定授权的全部占用金额和全部释放金额
                    DataSet appointShareCreditLimit = getAppointCreditUse(detailCreditLimitIdSet, detailCreditUseSet.copy());
                    // Rows here were already capped by their parent entry through an inner join on
                    // o_pid = entryid, so a detail row whose parent entry was not found has
                    // dropped out. The per-limit totals now cap them again: o_avaramt 80 against
                    // limit avaramt 50 gives avaramt 50.
                    detailAppointShareDs = appointShareDS.leftJoin(appointShareCreditLimit).on("id", "id")
                            .select(new String[]{"id", "number", "company", "bankid", "bank", "currency","banktype","credittype","creditprop","isgrouplimit", "startdate","enddate", "org", "o_pid", "entryid","totalamt", "singleamt",
                                    "case when o_avaramt>avaramt then avaramt else o_avaramt end as avaramt","o_useamt as useamt","o_preuseamt as preuseamt"}).finish()
                            .updateField("totalamt","case when singleamt is not null and singleamt<>0 then singleamt else totalamt end");
                } else {
                    // 计算各子集团额度
                    detailAppointShareDs = detailChildDS.select(new String[]{"id", "number", "company", "bankid", "bank", "currency", "banktype","credittype","creditprop","isgrouplimit",
                            "startdate","enddate","org", "o_pid", "entryid","case when singleamt is not null and singleamt<>0 then singleamt else totalamt end as totalamt","singleamt","o_avaramt as avaramt","o_useamt as useamt","o_preuseamt as preuseamt"});
                }
            }
            // Top-level entries have o_pid 0 and are reported at their own amounts.
            DataSet parentEntryDS = appointCreditLimitDs.copy().select(new String[]{"id", "number", "company","bankid", "bank", "currency", "banktype","credittype","creditprop","isgrouplimit", "startdate", "enddate",
                    "org", "o_pid", "entryid","credit_totalamt","credit_useamt","credit_preuseamt","credit_avaramt","totalamt", "singleamt", "o_avaramt", "o_useamt", "o_preuseamt"}).filter("o_pid=0");
            // A parent entry that has detail children is removed so it is not reported beside
            // them; for detailPidSet {101, 205} the filter reads entryid not in (101,205), and the
            // select drops the credit_* columns.
            if (EmptyUtil.isNoEmpty(detailPidSet)) {
                String pids = StringUtils.join(detailPidSet, ",");
                parentEntryDS = parentEntryDS.copy().filter("entryid not in (" + pids + ")").select(fieldNames);
            }
            if (!parentEntryDS.isEmpty()) { //计算父级占用金额和释放金额
                Set<Long> parentEntryCreditLimitSet = new HashSet<>();
                for (Row row : parentEntryDS.copy()){
                    parentEntryCreditLimitSet.add(row.getLong("id"));
                }
                // Usage is looked up per limit and organization, the same way as for detail
                // entries.
                DataSet creditUseAndReturnDs = this.getCreditUseAndReturnDs(parentEntryCreditLimitSet, (Date) paramMap.get("filter_date"));

                if(creditUseAndReturnDs != null) {
                    parentEntryDS = parentEntryDS.leftJoin(creditUseAndReturnDs.copy()).on("id", "creditlimit").on("org", "org")
                            .select(parentEntryDS.getRowMeta().getFieldNames(), new String[]{"tamount", "tpreamount"}).finish();
                    parentEntryDS = parentEntryDS.updateField("tamount","case when tamount is null then 0 else tamount end tamount")
                            .updateField("tpreamount", "case when tpreamount is null then 0 else tpreamount end tpreamount")
                            .updateField("o_useamt", "o_useamt-tamount").updateField("o_preuseamt", "o_preuseamt-tpreamount")
                            .updateField("o_avaramt", "o_avaramt+tamount+tpreamount");
                    // 各个额度的占用金额和全部释放金额
                    DataSet parentEntryCreditLimit = getAppointCreditUse(parentEntryCreditLimitSet, creditUseAndReturnDs.copy());
                    // Caps each top-level entry by its limit's rolled-back available amount: entry
                    // 300 against limit 200 gives 200, while useamt and preuseamt stay at entry
                    // level.
                    parentEntryDS = parentEntryDS.leftJoin(parentEntryCreditLimit).on("id", "id")
                            .select(new String[]{"id", "number", "company", "bankid", "bank", "currency", "banktype","credittype","creditprop","isgrouplimit", "startdate", "enddate", "org", "o_pid", "entryid","totalamt", "singleamt",
                                    "case when o_avaramt>avaramt then avaramt else o_avaramt end as avaramt","o_useamt as useamt","o_preuseamt as preuseamt"}).finish().
                            updateField("totalamt","case when singleamt is not null and singleamt<>0 then singleamt else totalamt end");
                } else {
                    parentEntryDS = parentEntryDS.select(new String[]{"id", "number", "company","bankid", "bank", "currency","banktype","credittype","creditprop","isgrouplimit",
                            "startdate","enddate","org", "o_pid", "entryid","case when singleamt is not null and singleamt<>0 then singleamt else totalamt end as totalamt","singleamt","o_avaramt as avaramt","o_useamt as useamt","o_preuseamt as preuseamt"});
                }
            }

            // Both parts have the same column list, so they can be unioned; an empty part is left
            // out, and when both are empty an empty set with the REPORT_COLUMN layout is returned.
            if (detailAppointShareDs != null && parentEntryDS != null && !detailAppointShareDs.isEmpty()  && !parentEntryDS.isEmpty()) {
                return detailAppointShareDs.union(parentEntryDS);
            } else if (parentEntryDS != null && !parentEntryDS.isEmpty() ) {
                return parentEntryDS;
            } else if (detailAppointShareDs != null && !detailAppointShareDs.isEmpty()) {
                return detailAppointShareDs;
            }
            appointLimitDs = Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
            return appointLimitDs;
        }
    }

    /**
     * 附属授信对应的父汇总单本次占用金额
     */
    private DataSet getAppointParentCreditUse(Set<Long> detailPidSet, Set<Long> detailCreditLimitIdSet, DataSet creditUseAndReturnDs) {
        QFilter creditLimitIdFilter = new QFilter("id", QCP.in, detailCreditLimitIdSet);
        QFilter creditlimitPid = new QFilter("entry_org.pid", QCP.in, detailPidSet);
        // Reads every entry of the given limits that points at one of the parent entries, without
        // the report filter, so the parent's rollback covers usage by all of its detail
        // organizations.
        DataSet allDetailChildCreditLimitSet = QueryServiceHelper.queryDataSet("CreditAmountDetailDataListPlugin",
                "cfm_creditlimit", "id, number, entry_org.o_org.fbasedataid_id org, entry_org.pid as o_pid, entry_org.id as entryid,entry_org.o_totalamt totalamt, entry_org.o_singleamt singleamt, entry_org.o_avaramt as o_avaramt",
                new QFilter[] {creditLimitIdFilter, creditlimitPid}, "id desc");

        DataSet parentEntryCreditLimit = allDetailChildCreditLimitSet.copy().leftJoin(creditUseAndReturnDs).on("id", "creditlimit").on("org", "org")
                .select(new String[] {"id", "number","org","o_pid", "entryid","totalamt", "singleamt", "o_avaramt"},new String[] {"tamount", "tpreamount"}).finish();
        // Sums the rollback per parent entry id across its children; two children with tamount 40
        // and 20 give 60 for their o_pid.
        DataSet parentUseAmount = parentEntryCreditLimit.copy().groupBy(new String[] {"o_pid"}).sum("tamount").sum("tpreamount").finish();

        QFilter parentFilter = new QFilter("entry_org.id", QCP.in, detailPidSet);
        // The parent entries themselves, selected by entry id and kept to the same limits.
        DataSet parentTotalAmountSet = QueryServiceHelper.queryDataSet("CreditAmountDetailDataListPlugin",
                "cfm_creditlimit", "id, number, entry_org.id as entryid,entry_org.o_totalamt totalamt, entry_org.o_singleamt singleamt, entry_org.o_avaramt as o_avaramt, entry_org.o_useamt o_useamt, entry_org.o_preamt o_preamt",
                new QFilter[] {creditLimitIdFilter, parentFilter}, "id desc");
        DataSet parentAmountSet = parentTotalAmountSet.leftJoin(parentUseAmount).on("entryid", "o_pid")
                .select(parentTotalAmountSet.getRowMeta().getFieldNames(), parentUseAmount.getRowMeta().getFieldNames()).finish();
        // parent_avaramt is the parent entry's available amount rolled back by all its children's
        // usage: o_avaramt 500 plus tamount 60 and tpreamount 0 gives 560. Parents with no
        // matching children sum get zero first.
        parentAmountSet = parentAmountSet.updateField("totalamt","case when singleamt is not null and singleamt<>0 then singleamt else totalamt end")
                .updateField("tamount","case when tamount is not null then tamount else 0 end tamount")
                .updateField("tpreamount","case when tpreamount is not null then tpreamount else 0 end tpreamount")
                .addField("o_avaramt+tamount+tpreamount", "parent_avaramt")
                .addField("o_useamt-tamount", "parent_useamt")
                .addField("o_preamt-tpreamount", "parent_preuseamt");
        return parentAmountSet;
    }

    /**
     * Returns limit-level amounts for the given ids, rolled back by usage summed over all
     * organizations of each limit; when the usage set is null or empty, the stored amounts are
     * returned unchanged.
     */
    public DataSet getAppointCreditUse(Set<Long> detailCreditLimitIdSet, DataSet creditUseAndReturnDs) {
        QFilter creditLimitIdFilter = new QFilter("id", QCP.in, detailCreditLimitIdSet);
        DataSet creditLimitSet = QueryServiceHelper.queryDataSet("CreditAmountDetailDataListPlugin",
                "cfm_creditlimit", "id, number, totalamt,useamt,preuseamt,avaramt",
                new QFilter[] {creditLimitIdFilter}, "id desc");
        //按额度汇总占用金额、释放金额
        if(creditUseAndReturnDs != null && !creditUseAndReturnDs.isEmpty()){
            // Grouping by creditlimit alone merges the per-organization rows from
            // getCreditUseAndReturnDs.
            DataSet creditUseSet = creditUseAndReturnDs.groupBy(new String[]{"creditlimit"}).sum("tamount").sum("tpreamount").finish();
            creditLimitSet = creditLimitSet.leftJoin(creditUseSet).on("id","creditlimit")
                    .select(creditLimitSet.getRowMeta().getFieldNames(), new String[]{"tamount", "tpreamount"})
                    .finish();
            creditLimitSet = creditLimitSet.updateField("tamount","case when tamount is null then 0 else tamount end tamount")
                    .updateField("tpreamount", "case when tpreamount is null then 0 else tpreamount end tpreamount")
                    .updateField("useamt", "useamt-tamount").updateField("preuseamt", "preuseamt-tpreamount")
                    .updateField("avaramt", "avaramt+tamount+tpreamount");
        }
        return creditLimitSet;
    }
    /**
     * Builds, per limit and organization, the amount to roll back for a report date: tamount for
     * amount usage and tpreamount for pre-usage. Returns null for an empty id set, which callers
     * check before joining.
     */
    public static DataSet getCreditUseAndReturnDs(Set<Long> creditIdSet, Date date) {
        if(creditIdSet.isEmpty()){
            return null;
        }
        // endDate is the bound both queries below compare against.
        Date endDate = DateUtils.getDataFormat(date,false);
        // Audited, unreleased usage records created after endDate with positive realamt; realamt
        // counts as amount or preamount depending on which of those is positive on the record.
        DataSet creditUseDs = QueryServiceHelper.queryDataSet( "getCreditUseAndReturnDs_use", "cfm_credituse",
                "creditlimit,org,case when amount>0 then realamt else 0 end amount, case when preamount>0 then realamt else 0 end preamount",
                new QFilter[] {new QFilter("creditlimit", QCP.in, creditIdSet),new QFilter("billstatus",QCP.equals,BillStatusEnum.AUDIT.getValue())
                    ,new QFilter("createtime", QCP.large_than, endDate), new QFilter("isrelease",QCP.equals,"0"),new QFilter("realamt",QCP.large_than, BigDecimal.ZERO)}, null);

        // Usage records created by endDate on circle limits whose return entries are dated after
        // endDate; each return amount is negated. Example: usage of 100 after the date plus a
        // later return of 30 on an earlier usage gives tamount 70, so useamt 500 becomes 430.
        DataSet creditUseReturnDs = QueryServiceHelper.queryDataSet( "getCreditUseAndReturnDs_return", "cfm_credituse",
                "creditlimit,org,case when amount>0 then 0-returnentry.e_amount else 0 end amount, case when preamount>0 then 0-returnentry.e_amount else 0 end preamount",
                new QFilter[] {new QFilter("creditlimit", QCP.in, creditIdSet),new QFilter("billstatus",QCP.equals,BillStatusEnum.AUDIT.getValue())
                    ,new QFilter("createtime", QCP.less_equals, endDate),new QFilter("isrelease",QCP.equals,"0"),
                    new QFilter("creditlimit.creditprop", QCP.equals, CreditPropEnum.CIRCLE.getValue()),
                    new QFilter("returnentry.e_returntime", QCP.large_than, endDate)}, null);
        DataSet useDs = creditUseDs.union(creditUseReturnDs);
        // Union of both parts, grouped by creditlimit and org, with the sums renamed to tamount
        // and tpreamount.
        return useDs.groupBy(new String[] {"creditlimit", "org"}).sum("amount", "tamount").sum("preamount", "tpreamount").finish();
    }

    /**
     * @Description: 集团下达共享模式
     */
    private DataSet constructDownShareDataSet(QFilter commonFilter) {
        // 找到对应的集团共享数据明细项
        QFilter downLimit = new QFilter("isgrouplimit", QCP.equals, Boolean.TRUE).and("orgsharetype", QCP.equals, OrgShareTypeEnum.DOWNSHARE.getValue());
        // Group limits shared downward, read with the same columns as the appointment query.
        DataSet downCreditLimitDs = QueryServiceHelper.queryDataSet("GroupDownLimitDs_creditlimit", "cfm_creditlimit",
                "id, number, org.name company, bank bankid, bank.name bank, currency, banktype,credittype,creditprop,isgrouplimit,startdate,enddate,totalamt credit_totalamt, useamt credit_useamt, preuseamt credit_preuseamt, avaramt credit_avaramt,"
                        + "entry_org.o_org.fbasedataid_id org, entry_org.pid as o_pid, entry_org.id as entryid,"
                        + "entry_org.o_totalamt totalamt, entry_org.o_singleamt singleamt, entry_org.o_avaramt as o_avaramt, entry_org.o_useamt o_useamt, entry_org.o_preamt o_preuseamt",
                new QFilter[]{downLimit, commonFilter}, "id desc");
        // Used only for the emptiness check; the steps after it work from copies of
        // downCreditLimitDs.
        DataSet downLimitDs = downCreditLimitDs.copy().select(new String[]{"id", "number", "company","bankid", "bank", "currency", "banktype","credittype","creditprop","isgrouplimit",
                "startdate", "enddate", "org", "o_pid", "entryid","totalamt", "singleamt", "o_avaramt", "o_useamt", "o_preuseamt"});
        if(downLimitDs.isEmpty()){
            RowMeta rowMeta = new RowMeta(REPORT_COLUMN, new DataType[]{DataType.LongType, DataType.StringType,DataType.LongType, DataType.LongType,DataType.StringType, DataType.StringType, DataType.LongType,DataType.StringType,
                    DataType.LongType, DataType.StringType, DataType.BooleanType,DataType.DateType, DataType.DateType, DataType.BigDecimalType,DataType.BigDecimalType,DataType.BigDecimalType, DataType.BigDecimalType});
            downLimitDs = Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
            return downLimitDs;
        }
        // 计算集团付出金额占用
        Set<Long> creditLimitId = ReportCommonHelper.getDsIds(downCreditLimitDs.copy(), "id");
        // Maps each entry organization to its subordinate organizations so usage booked by a
        // subordinate can be counted against that entry organization.
        DataSet subOrgSet = expandDownShareDS(downCreditLimitDs.copy());
        RowMeta parentOrgUseDsRowMeta = new RowMeta(new String[] {"creditlimit","parent_orgid", "tamount", "tpreamount"},new DataType[] {DataType.LongType, DataType.LongType,DataType.BigDecimalType,DataType.BigDecimalType});
        // Empty sets with the join columns, used when no usage set is returned, so the left joins
        // below still find their fields and yield nulls that become zero.
        DataSet parentOrgUseDs = Algo.create("EmptyDataSet").createDataSetBuilder(parentOrgUseDsRowMeta).build();
        RowMeta creditUseDsRowMeta = new RowMeta(new String[] {"creditlimit", "tamount", "tpreamount"},new DataType[] {DataType.LongType,DataType.BigDecimalType,DataType.BigDecimalType});
        DataSet creditUseDs = Algo.create("EmptyDataSet").createDataSetBuilder(creditUseDsRowMeta).build();

        DataSet creditUseAndReturnDs = this.getCreditUseAndReturnDs(creditLimitId,(Date) paramMap.get("filter_date"));
        if(creditUseAndReturnDs != null) {
            // 将占用组织对应到上级组织，按上级组织和额度汇总占用金额
            DataSet creditOrgUseDs = creditUseAndReturnDs.leftJoin(subOrgSet).on("org", "sub_orgid")
                    .select(creditUseAndReturnDs.getRowMeta().getFieldNames(), new String[]{"parent_orgid"}).finish();

            // Usage per limit and entry organization, summed over its subtree; subordinate usages
            // of 20 and 15 under one entry organization give 35.
            parentOrgUseDs = creditOrgUseDs.copy().groupBy(new String[]{"creditlimit", "parent_orgid"}).sum("tamount").sum("tpreamount").finish();
            // Usage per limit across all organizations, for the limit-level rollback.
            creditUseDs = creditOrgUseDs.copy().groupBy(new String[]{"creditlimit"}).sum("tamount").sum("tpreamount").finish();
        }
        //计算下达限获取可用余额
        DataSet parentCreditDs = downCreditLimitDs.copy().leftJoin(parentOrgUseDs).on("id","creditlimit").on("org","parent_orgid")
                .select(downCreditLimitDs.getRowMeta().getFieldNames(), new String[]{"parent_orgid", "tamount", "tpreamount"})
                .finish();
        // Entry-level rollback: parent_avaramt, parent_useamt and parent_preuseamt are the entry's
        // amounts adjusted by its subtree's usage, and totalamt takes a non-zero singleamt.
        parentCreditDs = parentCreditDs.updateField("totalamt","case when singleamt is not null and singleamt<>0 then singleamt else totalamt end")
                .updateField("tamount","case when tamount is not null then tamount else 0 end tamount")
                .updateField("tpreamount","case when tpreamount is not null then tpreamount else 0 end tpreamount")
                .addField("o_avaramt+tamount+tpreamount", "parent_avaramt")
                .addField("o_useamt-tamount", "parent_useamt")
                .addField("o_preuseamt-tpreamount", "parent_preuseamt");
        // Last read of downCreditLimitDs, so no copy is taken; org stays in so each limit row can
        // be paired with its entry rows below.
        DataSet creditLimitDsTemp = downCreditLimitDs.select(new String[]{"id", "number", "company","bankid", "bank", "currency","banktype","credittype","creditprop","isgrouplimit", "startdate", "enddate",
                "credit_totalamt", "credit_useamt", "credit_preuseamt", "credit_avaramt", "org"});
        //台账金额:占用、释放
        DataSet downCreditDs = creditLimitDsTemp.leftJoin(creditUseDs).on("id", "creditlimit")
                .select(creditLimitDsTemp.getRowMeta().getFieldNames(), new String[]{"tamount", "tpreamount"}).finish();
        // Limit-level rollback from the stored credit_* amounts and the per-limit usage.
        downCreditDs = downCreditDs.updateField("tamount","case when tamount is null then 0 else tamount end tamount")
                .updateField("tpreamount","case when tpreamount is null then 0 else tpreamount end tpreamount")
                .addField("credit_useamt-tamount", "useamt")
                .addField("credit_preuseamt-tpreamount", "preuseamt")
                .addField("credit_avaramt+tamount+tpreamount", "avaramt");
        // Joined on id and org, giving one row per entry; useamt and preuseamt come from the entry
        // level, avaramt from the limit level.
        DataSet downShareReportDs = parentCreditDs.leftJoin(downCreditDs).on("id", "id").on("org", "org").select(new String[]{"id", "number", "org", "company", "bankid","bank", "currency", "banktype","credittype","creditprop","isgrouplimit",
                 "startdate","enddate","parent_avaramt", "parent_useamt as useamt","parent_preuseamt as preuseamt","totalamt"},new String[]{"avaramt"}).finish();
        // Available amount becomes the smaller of the limit and entry levels: limit 1000 and entry
        // 300 gives 300.
        downShareReportDs = downShareReportDs.updateField("avaramt", "case when avaramt>parent_avaramt then parent_avaramt else avaramt end as o_avaramt");
        return downShareReportDs;
    }

    /**
     * Builds a two-column set of (parent_orgid, sub_orgid) pairs for every distinct entry
     * organization, calling OrgUnitServiceHelper once per organization.
     */
    private DataSet expandDownShareDS(DataSet downCreditLimitDs) {
        Algo algo = Algo.create("");
        RowMeta orgRowMeta = new RowMeta(new String[] {"parent_orgid", "sub_orgid"},
                new DataType[] {DataType.LongType, DataType.LongType});
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(orgRowMeta);
        // 获取所有父级汇总单的组织ID
        Set<Long> orgSet = ReportCommonHelper.getDsIds(downCreditLimitDs, "org");
        for (Long parentOrg : orgSet) {
            List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("08",
                    Collections.singletonList(parentOrg), true);
            buildSubOrgIdDS(dataSetBuilder, parentOrg, subOrgIds);
        }
        DataSet fullOrgDS = dataSetBuilder.build();
        return fullOrgDS;
    }

    /**
     * Appends one pair per subordinate id, so an empty list appends nothing.
     */
    private void buildSubOrgIdDS(DataSetBuilder dataSetBuilder, Long parentOrg, List<Long> subOrgIds) {
            for (Long orgId : subOrgIds) {
                Object[] rowObj = new Object[2];
                rowObj[0] = parentOrg;
                rowObj[1] = orgId;
                dataSetBuilder.append(rowObj);
            }
    }
}
