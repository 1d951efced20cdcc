/*
 * Builds a credit-limit usage detail report: one row per audited credit-use record, carrying the
 * limit, organization and credit type it belongs to plus the credit, used, pre-used and available
 * amounts at that level. queryDataSet turns the report filters into a credit-limit QFilter, a list
 * of permitted organization ids and several flags, then hands them to queryCreditUseDetail. That
 * method gathers the limit rows by organization from queryCreditOrgDataSet, whose down-shared
 * limits are expanded to subordinate orgs by expandDownShareDS. It adds the credit-type rows from
 * queryCreditTypeDataSet and the per-type minima from queryMixCreditDataSet, and joins all of them
 * with the use records from queryCreditUse on limit, org and credit type. paramMap is written by
 * queryDataSet and read again by orderByFields, so queryDataSet has to run first.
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

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.report.helper.CreditReportFilterParamHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class CreditDetailDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Standard filter values produced by transQueryParam; stays null until queryDataSet runs, and
     * orderByFields dereferences it.
     */
    private Map<String, Object> paramMap = null;

    /**
     * Start of the limit header select list; each header projection puts its own bank columns
     * between this and CREDITlIMIT_END.
     */
    private static final String CREDITlIMIT_BASE = "id as creditlimitid, number, creditprop, isclose, org.id as horgid, orgsharetype, isgrouplimit,";
    
    private static final String CREDITlIMIT_END = " credittype.id hcredittypeid, credittype.name hcredittypename, currency.id currencyid, currency.name currency, startdate,enddate";
    
    /**
     * Financial-institution variant: bankid and bank take the bank category's id and name when the
     * bank has a category (id > 0, name not null), otherwise the bank's own, so banks in one
     * category collapse to one key.
     */
    private static final String CREDITLIMIT_HEAD_PROPS   = CREDITlIMIT_BASE+" case when bank.bank_cate.id>0 then bank.bank_cate.id else bank.id end as bankid, case when bank.bank_cate.name is null then bank.name else bank.bank_cate.name end as bank,"+CREDITlIMIT_END;
    
    /**
     * Non-financial variant: the bank field is used directly as bankid, and queryCreditUseDetail
     * later replaces the bank name through convertOrgName.
     */
    private static final String CREDITLIMIT_HEAD_INNER   = CREDITlIMIT_BASE+" bank bankid,bank.name bank,"+CREDITlIMIT_END;
    
    /**
     * Common column list for down-share and appoint-share rows, applied in every select that feeds
     * the unions in queryCreditOrgDataSet so the datasets line up column by column.
     */
    private static final String ORG_SHARE_SELECT_PROPS = "creditlimitid,number,creditprop,isclose,horgid,entryid,o_pid,orgid,orgsharetype,bankid,startdate,enddate,bank,hcredittypeid,hcredittypename,currencyid,currency,o_creditamt,o_useamt,o_preamt,o_avaramt";
    
    /**
     * Projection for appoint-share parent type rows; renames p_avaramt back to t_avaramt so the
     * parents line up with the other two datasets unioned at the end of queryCreditTypeDataSet.
     */
    private static final String[] PARENT_FIELD = {"creditlimitid","h_credittypeid","t_entryid","t_pid","t_creditamt","t_useamt","t_preamt","p_avaramt as t_avaramt","creditypename","credittypeid"};

    @Override
    public DataSet queryDataSet(ReportQueryParam param) {
        //1.初始化标准的过滤参数值
        paramMap = transQueryParam(param);

        //2.解析特殊的过滤参数值
        String credittypeIdStr = (String)param.getCustomParam().get("credittypeid");
        // May hold either a bank id or a bank category id; the filter below matches it against
        // both.
        String bankOrBankCatId = (String)param.getCustomParam().get("bankid");
        // Stays 0 when no credit type is chosen; queryCreditUseDetail gives the values 1 and -1
        // special meaning.
        Long credittypeId = 0L;
        if(EmptyUtil.isNoEmpty(credittypeIdStr)){
            credittypeId = Long.parseLong(credittypeIdStr);
        }

        //3.基础过滤条件
        QFilter creditFilter = CreditReportFilterParamHelper.initCreditReportFilter(paramMap);
        // Builds (bank.bank_cate.id = X or bank.id = X) before and-ing it onto the base filter, so
        // the or stays grouped; for X = 42 a limit matches whether 42 is its bank or its bank's
        // category.
        if(EmptyUtil.isNoEmpty(bankOrBankCatId)){
            QFilter bQFilter = new QFilter("bank.bank_cate.id","=",Long.parseLong(bankOrBankCatId));
            bQFilter.or(new QFilter("bank.id","=",Long.parseLong(bankOrBankCatId)));
            creditFilter.and(bQFilter);
        }
        // Organizations inside the selected data-permission range; they restrict both the expanded
        // down-share rows and the appoint-share entries.
        List<Long> qFilterOrgIds = getQueryOrgIds(param);

        //4.提取参数值
        boolean ispreuse = ((Boolean)paramMap.get("ispreuse")).booleanValue();
        String bankType = (String)paramMap.get("filter_banktype");
        boolean isAllRelease = ((Boolean)paramMap.get("isincludeallreleas")).booleanValue();

        //5.查询额度占用明细
        DataSet creditUseDS = queryCreditUseDetail(creditFilter, qFilterOrgIds, credittypeId, ispreuse, bankType, isAllRelease);

        //6.返回数据集
        if(creditUseDS ==null){
            return ReportCommonHelper.createEmptyDataSet();
        }
        return creditUseDS;
    }

    /**
     * 查询最小可用综合额度
     */
    private DataSet queryMixCreditDataSet(QFilter filter) {
        // Only limits that have entry_mult rows (id > 0) contribute, combined with the caller's
        // limit-id filter.
        QFilter mixQF = new QFilter("entry_mult.id",">",0L).and(filter);
        DataSet mixDS = QueryServiceHelper.queryDataSet(
                "CreditLimit",
                "cfm_creditlimit",
                "id as creditlimitid,entry_mult.m_org.fbasedataid_id orgid, entry_mult.m_credittype.fbasedataid_id m_credittypeid, entry_mult.m_totalamt as m_creditamt, "
                        + " entry_mult.m_useamt as m_useamt, "
                        + " entry_mult.m_preamt m_preamt, "
                        + "entry_mult.m_avaramt as m_avaramt",
                new QFilter[] { mixQF }, null);
        // Collapses the entry rows per limit, org and type, keeping only the grouping keys and the
        // two minima; for example two rows with available 500 and 300 give m_avaramt 300.
        mixDS = mixDS.groupBy(new String[]{"creditlimitid","orgid","m_credittypeid"}).min("m_creditamt", "m_creditamt")
                .min("m_avaramt", "m_avaramt").finish();
        return mixDS;
    }


    /**
     * Returns one row per limit entry and organization, unioning appoint-share child rows,
     * stand-alone appoint-share parent rows and, when present, down-share rows expanded to each
     * permitted sub-org.
     */
    private DataSet queryCreditOrgDataSet(QFilter filter, List<Long> qFilterOrgIds, boolean isFinorg) {
        // The bank columns depend on whether the bank type is the financial-institution type.
        String fields = isFinorg ? CREDITLIMIT_HEAD_PROPS :CREDITLIMIT_HEAD_INNER;
        // 查询非指定共享、指定共享 上级额度
        QFilter downShareQF = new QFilter("orgsharetype", "=", "downshare");
        // Also matches limits with isgrouplimit false, but rows whose orgsharetype is not
        // appointshare are dropped by the filters on specOrgDS below.
        QFilter specQF = new QFilter("orgsharetype", "=", "appointshare");
        //指定共享、非集团总额额度所属单据的实际所属组织
        specQF.or(new QFilter("isgrouplimit", "=", Boolean.FALSE));
        // With a null filter the share-type conditions are used alone.
        if(filter != null){
            downShareQF.and(filter);
            specQF.and(filter);
        }

        //1.1）查询 非指定共享、非集团总额额度所属单据的实际所属组织,将下级组织信息添加到额度占用单据明细上，然后根据单据所属组织查询
        DataSet downshareDS = QueryServiceHelper.queryDataSet(
                "CreditLimit",
                "cfm_creditlimit",
                fields + ",entry_org.id as entryid, entry_org.o_org.fbasedataid_id orgid, entry_org.pid as o_pid, case when entry_org.pid=0 then  entry_org.o_totalamt else entry_org.o_singleamt end as o_creditamt, "
                        + " entry_org.o_useamt as o_useamt, "
                        + " entry_org.o_preamt as o_preamt, "
                        + "entry_org.o_avaramt as o_avaramt",
                downShareQF.toArray(), null);
        // Tested on a copy so downshareDS can still be read by the expansion and join below.
        boolean hasDownshareDS=false;
        if(!downshareDS.copy().isEmpty()) {
            hasDownshareDS=true;
            //处理下级共享的数据集，拆分，将下级组织转化为单据所属子组织
            downshareDS = expandDownShareDS(downshareDS);
            //a.再过滤，保证下级组织在选定数据权限范围内
            DataSet qFilterOrgDS = buildOrgIdDS(qFilterOrgIds);
            // Inner join keeps only expanded rows whose sub-org is in the permitted list; an empty
            // list removes every down-share row.
            downshareDS = downshareDS.join(qFilterOrgDS, JoinType.INNER)
                    .on("orgid", "orgid")
                    .select(ORG_SHARE_SELECT_PROPS.split(",")).finish();
        }

        //2）查询指定组织下的所有指定共享的额度
        //指定组织一定的指定共享的额度
        specQF.and(new QFilter("entry_org.o_org.fbasedataid_id", "in", qFilterOrgIds));
        // Appoint-share entries are read only for organizations already in the permitted list, so
        // no expansion is needed.
        DataSet specOrgDS = QueryServiceHelper.queryDataSet(
                "CreditLimit",
                "cfm_creditlimit",
                fields + ",entry_org.id as entryid, entry_org.o_org.fbasedataid_id orgid, entry_org.pid as o_pid, case when entry_org.pid=0 then  entry_org.o_totalamt else entry_org.o_singleamt end as o_creditamt, "
                        + " entry_org.o_useamt as o_useamt, "
                        + " entry_org.o_preamt as o_preamt, "
                        + "entry_org.o_avaramt as o_avaramt",
                specQF.toArray(), null);
        //2）1指定额度子的分录  为了(处理父级的可用金额)
        DataSet specChildDS =specOrgDS.copy().filter("orgsharetype='appointshare' and o_pid>0")
                .select(ORG_SHARE_SELECT_PROPS.split(","));
        // Text list of the parent entry ids referenced by child rows, spliced into a not in (...)
        // expression below.
        String pids = ReportCommonHelper.getFielVals(specChildDS, "o_pid");//收集所有父级的分录id

        //2）2  指定额度的父级分录(指定共享自定义设置为0，即为父级)
        DataSet specParentDS =specOrgDS.copy().filter("orgsharetype='appointshare' and o_pid=0")
                .select((ORG_SHARE_SELECT_PROPS+",o_avaramt as p_avaramt").split(",")).distinct();

        //2）3  自定义共享可用额度  = min(子的可用额度，父的可用额度)
        DataSet specifyShareDS=specChildDS.join(specParentDS).on("o_pid", "entryid").on("orgid", "orgid")
                .select(new String[] {"creditlimitid","number","creditprop","isclose","horgid","entryid","o_pid","orgid","orgsharetype","bankid","startdate","enddate","bank",
                        "hcredittypeid","hcredittypename","currencyid","currency","o_creditamt","o_useamt","o_preamt","case when o_avaramt>p_avaramt then p_avaramt else o_avaramt end as o_avaramt"}).finish();

        //3   如果分录数据中没有父级 或者 所有父级的分录id不存在子级中，那么父级行也是展示行
        specParentDS=specParentDS.copy().select(new String[] {"creditlimitid","number","creditprop","isclose","horgid","entryid","o_pid","orgid","orgsharetype",
                "bankid","startdate","enddate","bank","hcredittypeid","hcredittypename","currencyid","currency","o_creditamt","o_useamt","o_preamt","p_avaramt as o_avaramt"});
        // A parent referenced by any child is removed because its amount already caps that child's
        // row; for example parent entry 10 with children is dropped while parent 20 without
        // children stays as a display row.
        if(EmptyUtil.isNoEmpty(pids)) {
            specParentDS= specParentDS.copy()
                    .filter("entryid not in ("+pids+")")
                    .select(ORG_SHARE_SELECT_PROPS.split(","));
        }
        // Children, capped at the lower of their own and the parent's available amount, are
        // combined with the remaining parents.
        specifyShareDS=specifyShareDS.union(specParentDS);
        //返回前
        //组织是所在的选定的组织数据权限范围内
        if(hasDownshareDS) {
            // Down-share rows are added only when the down-share query returned data.
            return specifyShareDS.union(downshareDS);
        }
        // Without down-share data the appoint-share rows alone are returned.
        return specifyShareDS;
    }
    
    
    /**
     * 将下级组织，处理成单据所属的子组织
     */
    private DataSet expandDownShareDS(DataSet downshareDS) {
        //金额由于父级所以没变
        //2、结构变化，组织，展开为递归子集
    	Iterator<Row> creditRow = downshareDS.copy().iterator();
        // Builds a three-column dataset that maps each limit and entry org to every sub-org it is
        // expanded to.
        Algo algo = Algo.create("");
        Field creditIdFD = new Field("creditlimitid", DataType.LongType);
        Field entyorgId = new Field("entyorgid", DataType.LongType);
        Field orgIdFD = new Field("suborgid", DataType.LongType);
        RowMeta orgRowMeta = new RowMeta(new Field[]{creditIdFD, entyorgId, orgIdFD});
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(orgRowMeta);
        // Sub-orgs already assigned per limit, so an org reachable from two entries of the same
        // limit is emitted only once.
        Map<Long, List<Long>> downOrgs = new HashMap<>();

        while(creditRow.hasNext()){
            Row credit = creditRow.next();

            //获取额度占用上级共享组织下的所有子组织
            Long orgId = credit.getLong("orgid");
            List<Long> orgList = new ArrayList<>(1);
            orgList.add(orgId);
            // The returned list is changed in place below, so no entry org shares it.
            List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("08", orgList, true);
            Long creditLimitId = credit.getLong("creditlimitid");
            List<Long> limitDownOrgs = downOrgs.computeIfAbsent(creditLimitId, k -> new ArrayList<>());
            // For limit 1 with entry orgs A (subtree A,B,C) and B (subtree B,C), the first row
            // read assigns A, B and C to entry A, the second gets an empty list, and entry B then
            // yields no rows in the join below.
            subOrgIds.removeAll(limitDownOrgs);
            limitDownOrgs.addAll(subOrgIds);
            buildCreditOrgIdDS(dataSetBuilder, creditLimitId, subOrgIds, orgId);
        }
        DataSet fullOrgDS = dataSetBuilder.build();
        // Each entry row is repeated once per assigned sub-org, with suborgid becoming orgid and
        // all amounts copied unchanged.
        downshareDS = downshareDS.join(fullOrgDS, JoinType.INNER).on("creditlimitid", "creditlimitid")
                .on("orgid", "entyorgid")
                .select(new String[]{"creditlimitid", "number", "creditprop", "isclose", "horgid", "o_pid", "suborgid as orgid", "orgsharetype", "bankid", "startdate", "enddate", "entryid", "bank", "hcredittypeid", "hcredittypename", "currencyid", "currency", "o_creditamt", "o_useamt", "o_preamt", "o_avaramt"
                }).finish();

        return downshareDS;
    }

    /**
     * Appends one row per org id under the given limit and entry org; an empty list appends
     * nothing.
     */
    private void buildCreditOrgIdDS(DataSetBuilder dataSetBuilder, Long creditLimitId, List<Long> orgIds, Long entyorgId) {
        for(Long orgId : orgIds){
            Object[] rowObj = new Object[3];
            rowObj[0] = creditLimitId;
            rowObj[1] = entyorgId;
            rowObj[2] = orgId;
            dataSetBuilder.append(rowObj);
        }
    }
    /**
     * Single-column dataset of org ids used as a join key; an empty list gives an empty dataset.
     */
    private DataSet buildOrgIdDS(List<Long> orgIds) {
        Algo algo = Algo.create("");
        Field orgIdFD = new Field("orgid", DataType.LongType);
        RowMeta orgRowMeta = new RowMeta(new Field[]{orgIdFD});
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(orgRowMeta);
        for(Long orgId : orgIds){
            Object[] rowObj = new Object[1];
            rowObj[0] = orgId;
            dataSetBuilder.append(rowObj);
        }
        return dataSetBuilder.build();
    }

    /**
     * Returns credit-type rows per limit: limits without type entries are fanned out to every
     * credit type with the header totals, while appoint-share type entries become child rows
     * capped by their parent or stand-alone parent rows.
     */
    private DataSet queryCreditTypeDataSet(QFilter filter) {
        //1）查询综合、非综合额度的授信类型分录数据
        DataSet creditLimitDS = QueryServiceHelper.queryDataSet("CreditLimit",
                "cfm_creditlimit",
                "id as creditlimitid, credittype.id as h_credittypeid, credittype.iscomprehensive as h_iscomprehensive, totalamt h_totalamt, "
                        + "useamt as h_useamt, preuseamt as h_preuseamt, avaramt as h_avaramt, entry_type.id as t_entryid, entry_type.pid as t_pid, "
                        + "entry_type.t_credittype.fbasedataid_id credittypeid," + 
                        "case when  entry_type.pid=0 then entry_type.t_totalamt else entry_type.t_singleamt end as t_creditamt, entry_type.t_useamt as t_useamt, entry_type.t_preamt as t_preamt, entry_type.t_avaramt as t_avaramt",
                filter.toArray(), null);

        //2）查询额度类型
        DataSet credittypeDS = QueryServiceHelper.queryDataSet("CreditLimit",
                "cfm_credittype",
                "id as credittypeid, name as cretypename, iscomprehensive", null, null).union(CreditReportFilterParamHelper.createTypeEmptyDataSet());

        //3）平铺多个授信类型(平铺产生的本身是非综合的)
        creditLimitDS = creditLimitDS.join(credittypeDS, JoinType.LEFT)
                .on("credittypeid", "credittypeid")
                .select(new String[]{"creditlimitid", "h_credittypeid", "h_iscomprehensive", "h_totalamt",
                        "h_useamt", "h_preuseamt", "h_avaramt", "t_entryid", "t_pid", "t_creditamt", "t_useamt", "t_preamt", "t_avaramt",
                        "credittypeid", "cretypename creditypename"
                }).finish();

        //4）综合额度处理，综合额度授信类型设为空，对应非综合的类型，之后将非综合额度拆分为多个授信类型
        DataSet comprehCreditDS = creditLimitDS.copy();
        //4）1 综合非指定共享，更新可用金额为综合额度可用金额，授信类型为平铺后的数据
        //将综合、非指定共享额度的可用额度设置为整体额可用度
        DataSet comprehNoSpecifyShareDS = comprehCreditDS.copy().filter("t_entryid=0").select(
                new String[]{"creditlimitid", "h_credittypeid", "t_entryid", "t_pid", "h_totalamt as t_creditamt", "h_useamt as t_useamt",
                        "h_preuseamt as t_preamt", "h_avaramt as t_avaramt", "creditypename"
                });

        // Set once at least one header credit type was found; it decides between the join and the
        // null-column fallback.
        boolean ctypeFlag = false;
        Set<Long> creditTypeIds = new HashSet<>();
        // Accumulates a copy of all credit types for each distinct header type, tagged with that
        // header type id.
        DataSet creditTypeAllDs = credittypeDS.copy();
        //平铺平铺最大可用额度的授信类型，必有一个是非综合分录，所以授信类型一定在平铺后得到的授信类型集合中
        for (Row row : comprehNoSpecifyShareDS.copy()){
            //获取额度信息中的授信类型id
            Long ctypeid = row.getLong("h_credittypeid");
            // Each header type is tagged only once, so duplicate limits of the same type do not
            // multiply rows.
            if(creditTypeIds.contains(ctypeid)){
                continue;
            }
            creditTypeIds.add(ctypeid);
            if(creditTypeIds.size() == 1){
                // addField adds a constant h_credittypeid column; with header type 5 and types 1
                // and 2 this gives the rows (1, 5) and (2, 5).
                creditTypeAllDs= credittypeDS.addField("" + ctypeid +"", "h_credittypeid");
                ctypeFlag = true;
            }else {
                //给使用的授信类型手动添加需要使用的额度字段
                DataSet credittypeDsTemp = credittypeDS.addField("" + ctypeid + "", "h_credittypeid");
                // Later header types are unioned onto the first tagged copy.
                creditTypeAllDs = creditTypeAllDs.union(credittypeDsTemp);
            }
        }
        //给综合额度上的授信类型赋值
        if(ctypeFlag){
            // Joining on the header type fans every limit row without type entries out to one row
            // per credit type, each carrying the header totals.
            comprehNoSpecifyShareDS = comprehNoSpecifyShareDS.join(creditTypeAllDs).on("h_credittypeid","h_credittypeid")
                    .select(new String[]{"creditlimitid", "h_credittypeid", "t_entryid", "t_pid", "t_creditamt", "t_useamt",
                            "t_preamt", "t_avaramt", "cretypename creditypename", "credittypeid"
                    }).finish();
        }else {
            // With no such rows, a null credittypeid column keeps the columns aligned for the
            // final union.
            comprehNoSpecifyShareDS = comprehNoSpecifyShareDS.addNullField("credittypeid");
        }

        //4）2 综合 指定共享
        DataSet comprehSpecifyShareDS = comprehCreditDS.copy().filter("t_entryid>0").select(
                new String[]{"creditlimitid", "h_credittypeid", "t_entryid", "t_pid", "t_creditamt", "t_useamt",
                        "t_preamt", "t_avaramt", "creditypename", "credittypeid"
                });

        //4）2 1 指定父级
        DataSet parentDS= comprehSpecifyShareDS.copy().filter("t_pid=0").select(
                new String[]{"creditlimitid", "h_credittypeid", "t_entryid", "t_pid", "t_creditamt", "t_useamt",
                        "t_preamt", "t_avaramt as p_avaramt", "creditypename", "credittypeid"
                }).distinct();
        //4）2 1 指定子级
        DataSet childDS= comprehSpecifyShareDS.copy().filter("t_pid>0");
        // A child's available amount becomes the lower of its own and its parent's, for example
        // child 800 and parent 500 give 500.
        comprehSpecifyShareDS= childDS.leftJoin(parentDS).on("t_pid","t_entryid").on("credittypeid","credittypeid").select(new String[] {"creditlimitid","h_credittypeid","t_entryid","t_pid","t_creditamt","t_useamt","t_preamt","case when t_avaramt < p_avaramt then t_avaramt else p_avaramt end as t_avaramt","creditypename","credittypeid"})
                .finish();
        // Parent entry ids referenced by children, in text form for the not in (...) filter.
        String pids = ReportCommonHelper.getFielVals(childDS, "t_pid");//收集所有父级的分录id
        //如果分录数据中没有父级 或者 所有父级的分录id不存在子级中，那么父级行也是展示行
        if(EmptyUtil.isNoEmpty(pids)) {
            // Parents that have children are removed; the rest are kept as display rows in
            // PARENT_FIELD order.
            parentDS=parentDS.filter("t_entryid not in ( "+pids+" )").select(PARENT_FIELD);
        }else {
            parentDS=parentDS.select(PARENT_FIELD);
        }
        // The three datasets share the same ten columns in the same order, which the unions depend
        // on.
        return comprehNoSpecifyShareDS.union(comprehSpecifyShareDS).union(parentDS);
    }

    /**
     * 查询额度占用数据
     */
    private DataSet queryCreditUse(QFilter qFilter) {
        // Only audited use records are read; the caller's conditions are and-ed on.
        QFilter creditUseqFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        if(qFilter != null){
            creditUseqFilter.and(qFilter);
        }
        // Net amounts subtract returns only when the base amount is positive, for example
        // preamount 100 and returnamt 30 give 70, while amount 0 gives 0; u_useamt is preamount
        // plus amount.
        String props = "id,org.id u_orgid, creditlimit.id as u_creditlimitid,"
                + "credittype.id u_credittypeid,sourcebillno u_sourcebillno, sourcetype u_sourcetype, case when preamount>0 then preamount-returnamt else 0 end as u_preamt_minus_returnamt, "
                + "case when amount >0 then amount - returnamt else 0 end as u_useamt_minus_returnamt, "
                + " preamount+amount as  u_useamt, returnamt as u_returnamt, preamount as u_preamt, realamt as u_realamt";
        DataSet creditUseDS = QueryServiceHelper.queryDataSet("creditUse", "cfm_credituse", props, creditUseqFilter.toArray(), null);
        return creditUseDS;
    }

    /**
     * 查询额度占用数据
     * @param filter 额度过滤条件
     * @param bankType 归属银行类型
     * @param filterOrgIds 选定数据权限范围内组织
     * @param creditTypeId 授信类型
     * @param ispreuse 是否包含预占用
     * @param isAllRelease 是否包含占用已全部释放
     */
    private DataSet queryCreditUseDetail(QFilter filter, List<Long> filterOrgIds, Long creditTypeId, boolean ispreuse, String bankType, boolean isAllRelease) {
        // The financial-institution check picks the bank columns here and decides the name
        // conversion at the end.
        boolean isFinorg = CreditFinTypeEnum.FINORG.getValue().equals(bankType);

        // The limit ids collected from these rows bound both the use query and the type and
        // minimum queries.
        DataSet orgShareDS = queryCreditOrgDataSet(filter, filterOrgIds, isFinorg);
        Set<Long> creditlimitIdSet = new HashSet<>(10);
        for(Row row : orgShareDS.copy()){
            creditlimitIdSet.add(row.getLong("creditlimitid"));
        }
        QFilter creditUseQF = new QFilter("creditlimit.id", "in", creditlimitIdSet);
        String filterExpr=null;
        // A type id of 1 selects use records with credit type 0, -1 applies no type condition, and
        // any other id filters both the use records and the type rows.
        if(EmptyUtil.isNoEmpty(creditTypeId)) {
            if(creditTypeId.equals(1L)) {
                creditUseQF.and(new QFilter("credittype.id", "=", 0L));
            }else if(!creditTypeId.equals(-1L)){
                creditUseQF.and(new QFilter("credittype.id", "=", creditTypeId));
                filterExpr="credittypeid="+creditTypeId;//综合授信类型过滤表达式
            }
        }
        // Without pre-use, only records whose preamount is 0 remain.
        if(!ispreuse){//不包含预占用
            creditUseQF.and(new QFilter("preamount", "=", 0));
        }
        // Without fully released records, only records with realamt above zero remain.
        if(!isAllRelease){//不包含占用全部释放的（释放之和=占用之和），释放则：正式释放，释放转预占(占用的正式转预占部分);
            creditUseQF.and(new QFilter("realamt", ">", BigDecimal.ZERO));
        }
        DataSet creditUseDS= queryCreditUse(creditUseQF);
        // No use records means nothing to report, and queryDataSet turns the null into an empty
        // dataset.
        if(creditUseDS.isEmpty()) {
            return null;
        }

        QFilter shareQF = new QFilter("id", "in", creditlimitIdSet);
        DataSet typeShareDS = queryCreditTypeDataSet(shareQF);
        // The type filter is applied to the type rows too, so org rows are not fanned out to other
        // types.
        if(EmptyUtil.isNoEmpty(filterExpr)) {
            typeShareDS=typeShareDS.filter("credittypeid="+creditTypeId);
        }
        // Each org row is repeated for every type row of its limit, with the type's credit amount
        // capped by the org's: org 1000 and type 1500 give 1000.
        DataSet orgCreditTypeDS = orgShareDS.join(typeShareDS, JoinType.LEFT).on("creditlimitid", "creditlimitid")
                .select(new String[]{"creditlimitid", "number", "creditprop", "isclose", "hcredittypeid", "currencyid", "currency",
                        "orgid", "bankid", "bank", "credittypeid", "creditypename", "startdate", "enddate",
                        "case when t_creditamt > o_creditamt then o_creditamt else t_creditamt  end as t_creditamt", "t_useamt", "t_preamt", "t_avaramt"}).finish();

        //2）1综合、非指定共享最小可用额度
        DataSet mixShareDS = queryMixCreditDataSet(shareQF);
        //2）2综合、非指定共享额度最小可用额度平铺到组织、授信类型
        DataSet creditDetailDS = orgCreditTypeDS.join(mixShareDS, JoinType.LEFT)
                .on("creditlimitid", "creditlimitid").on("orgid", "orgid").on("credittypeid", "m_credittypeid")
                .select(new String[]{"creditlimitid", "number", "creditprop", "isclose", "hcredittypeid", "currencyid", "currency",
                        "orgid", "bankid", "bank", "credittypeid", "creditypename", "startdate", "enddate",
                        "case when m_creditamt is null or  t_creditamt < m_creditamt then t_creditamt else m_creditamt end as creditamt",
                        "t_useamt as useamt", "t_preamt as preamt", "case when m_avaramt is null or  t_avaramt  < m_avaramt  then t_avaramt  else m_avaramt end as  avaramt"}).finish();
        //1）归集明显占用初级汇总，占用的正式占用金额 + 预占用金额
        DataSet creditUseSumDS = creditUseDS.copy().groupBy(new String[]{"u_creditlimitid", "u_orgid", "u_credittypeid"})
                .sum("u_useamt_minus_returnamt", "u_useamt_sum").sum("u_preamt_minus_returnamt", "u_preamt_sum").finish();

        //2）归集明显占用汇总到上一级上面，综合额度归属组织统一归到具体单据登记组织，授信类型归到具体单据登记授信类型
        //   可用额度 = 授信额度 - 占用金额 - 预占用金额
        creditDetailDS = creditDetailDS.join(creditUseSumDS, JoinType.INNER).on("creditlimitid", "u_creditlimitid")
                .on("orgid", "u_orgid").on("credittypeid", "u_credittypeid")
                .select(new String[]{"creditlimitid", "number", "creditprop", "isclose", "hcredittypeid", "currencyid", "currency",
                        "orgid", "bankid", "bank", "credittypeid", "creditypename", "startdate", "enddate", "creditamt", "useamt", "preamt", "avaramt"},
                        new String[]{"u_useamt_sum", "u_preamt_sum"

                        }).finish()
                .select(new String[]{"creditlimitid", "number", "creditprop", "isclose", "hcredittypeid", "currencyid", "currency",
                        "orgid", "bankid", "bank", "credittypeid", "creditypename", "startdate", "enddate",
                        "creditamt", "case when u_useamt_sum is null then useamt else u_useamt_sum end as useamt",
                        "case when u_preamt_sum is null then preamt else u_preamt_sum end as preamt"
                }).addField("creditamt-useamt-preamt", "cal_avaramt");

        //3）额度 与 占用信息 关联，冗余一次额度金额，传到占用数据行
        creditDetailDS = creditDetailDS.join(creditUseDS,JoinType.INNER).on("creditlimitid","u_creditlimitid").on("orgid","u_orgid").on("credittypeid","u_credittypeid")
                .select(new String[] {"creditlimitid","number","creditprop","isclose","hcredittypeid","currencyid","currency","orgid","bankid","bank","credittypeid","creditypename",
                        "startdate","enddate","creditamt","useamt","preamt","cal_avaramt as avaramt","u_orgid","u_credittypeid","u_sourcebillno","u_sourcetype", "u_useamt", "u_returnamt", "u_preamt", "u_realamt"
                }).finish();

        // Non-financial bank types get their bank names converted by the helper using bankid and
        // the bank type.
        if(!isFinorg){
            creditDetailDS = CreditReportFilterParamHelper.convertOrgName(creditDetailDS, "bankid", "bank",bankType);
        }

        // Each row is one use record with the limit-level amounts repeated; useamt and preamt are
        // sums of the net use amounts per limit, org and type, and avaramt is creditamt minus
        // both, for example 1000 - 300 - 200 = 500.
        return creditDetailDS;
    }

    @Override
    protected String getCurrencyField() {
        // Currency column of the rows built in queryCreditUseDetail.
        return "currencyid";
    }

    @Override
    protected List<String> orinalAmountField() {
        // Amount columns of the returned rows, handed to the tree report base class.
        List<String> amtFieldList = new ArrayList<>(10);
        amtFieldList.add("creditamt");
        amtFieldList.add("preamt");
        amtFieldList.add("useamt");
        amtFieldList.add("avaramt");
        amtFieldList.add("u_useamt");
        amtFieldList.add("u_returnamt");
        amtFieldList.add("u_realamt");
        return amtFieldList;
    }

    @Override
    protected boolean isNeedDimCurrency() {
        // This report reports no need for a currency dimension.
        return false;
    }

    @Override
    public List<String> orderByFields(){
        // Default order is bank, organization, then limit number.
        List<String> orderFields = Arrays.asList(new String[]{"bank","orgid","number"});
        String statdim = (String)paramMap.get("statdim");
        // The companybank statistics dimension puts organization before bank; this reads paramMap
        // and so needs queryDataSet to have run.
        if("companybank".equals(statdim)){
            //按单据所属主体法人银行
            orderFields = Arrays.asList(new String[]{"orgid","bank","number"});
        }
        return orderFields;
    }

}
