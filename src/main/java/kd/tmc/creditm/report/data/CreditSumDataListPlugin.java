/*
 * Builds the data for a credit-limit summary tree report. queryDataSet stores the converted filter
 * parameters, then assembles rows of total, pre-used, used and available amounts per credit limit,
 * entry org and credit type. The sources are bill heads, org entries, type entries, mixed-use
 * entries and audited credit-use records, and the rows are grouped by bank, company, credit type,
 * currency and term. reDealResultDataSet and the dimension methods read the stored parameter map,
 * so queryDataSet must run first. reDealResultDataSet then adds a total row across credit types
 * for each bank, company, currency and term, and orders the rows by the chosen statistics
 * dimension.
 */
package kd.tmc.creditm.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.report.helper.CreditReportFilterParamHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 
 * 授信额度汇总表report插件
 *
 */
public class CreditSumDataListPlugin extends AbstractTmcTreeReportDataPlugin {

	/**
	 * Static logger that marks the start and end of the query steps.
	 */
	private static final Log logger = LogFactory.getLog(CreditSumDataListPlugin.class);
	
	
	//参数
	private Map<String,Object> paramMap = null;

	/**
	 * Head columns shared by both bank modes; horgid is the bill's own org, kept apart from the
	 * entry org that later becomes the company.
	 */
	private static final String CREDIT_BASE = " id as creditlimitid, org.id as horgid, orgsharetype, isgrouplimit, ";

	/**
	 * Trailing head columns; startdate and enddate later form sortdate, and currencyid is the
	 * column that getCurrencyField names.
	 */
	private static final String CREDIT_BASE_EN = " credittype.id hcredittypeid, credittype.name hcredittypename, currency.id currencyid, currency.name currency, startdate,enddate";
	
	// 授信主表基础字段
	private static final String CREDITLIMIT_HEAD_PROPS = CREDIT_BASE + " case when bank.bank_cate.id>0 then bank.bank_cate.id else bank.id end as bankid," +
			 " case when bank.bank_cate.name is null then bank.name else bank.bank_cate.name end as bank," + CREDIT_BASE_EN;

	/**
	 * Used when the bank type is not the financial-institution type. Here bankid comes straight
	 * from the bill's bank field, whereas CREDITLIMIT_HEAD_PROPS reports a bank under its category
	 * id and name when a category is set.
	 */
	private static final String CREDITLIMIT_HEAD_INNER = CREDIT_BASE + " bank bankid,bank.name bank," + CREDIT_BASE_EN;
			
	// 授信主表分组字段
	private static final String[] GROUPBY_FIELDS = {"bank", "bankid", "companyid", "company", "credittype", "credittypeid", "currency", "startdate", "enddate", "sortdate", "currencyid"};
	/**
	 * Same as GROUPBY_FIELDS minus credittype and credittypeid, so grouping by it collapses all
	 * credit types of one bank, company, currency and term into a single row.
	 */
	private static final String[] GROUPBY_FIELDS_FOR_SUM_CREDITYPE = {"bank", "bankid", "companyid", "company", "currency", "currencyid", "startdate", "enddate", "sortdate"};

	//查询字段
	private static final String SELECT_FIELD = "bank, bankid, companyid, company, credittype, credittypeid, "
			+ "currency, currencyid, startdate, enddate, sortdate, totalamt, totalamt_report, preuseamt_report,"
			+ " useamt_report, avaramt_report, statcurrency, sumlevel";

	//待汇总金额字段
	private static final String[] GROUP_SUM_FIELDS = {"totalamt","preuseamt","useamt","avaramt"};

	//待汇总汇率转化后的金额
	private static final String[] AMOUNT_SUM_FIELDS = {"totalamt_report","preuseamt_report","useamt_report","avaramt_report"};

   //待汇总汇率转化后的金额
   private static final String[] GROUP_SUM_FIELDS_FOR_CREDITYPE = {"totalamt","totalamt_report","preuseamt_report","useamt_report","avaramt_report"};

	// 行层级排序规则
    private static final String[] BANK_DIM_ORDRE_BYS = {"sort", "bank desc", "sumlevel", "company desc", "currency asc", "sortdate desc", "credittypeid asc"};
	// 行层级排序
    private static final String[] COMPANY_DIM_ORDRE_BYS =  {"sort", "company desc", "sumlevel", "bank desc", "currency asc", "sortdate desc", "credittypeid asc"};
	
    /**
     * Reshapes parent type-entry rows so they line up column for column with the other two
     * datasets unioned at the end of queryCreditTypeDataSet; p_avaramt is renamed back to
     * t_avaramt.
     */
    private static final String[] PARENT_FIELD = {"creditlimitid","h_credittypeid","t_entryid","t_pid","t_creditamt",
    		"t_useamt", "t_preamt", "p_avaramt as t_avaramt","creditypename","credittypeid"};
    
    /**
     * Groups by the given columns and adds a sum for each listed amount column; callers go on to
     * select the summed columns under the same names.
     */
    private DataSet groupByAndSum(DataSet dataset, String[] groupbys, String[] fieldForSum) {
    	GroupbyDataSet gDS = dataset.groupBy(groupbys);
    	for(String field: fieldForSum)
    		gDS.sum(field);
    	return gDS.finish();
    }
    
	/**
	 * paramMap is filled before anything else, because the org filter, the bank type and later the
	 * statistics dimension and stat currency are all read from it. Credit rows come back keyed by
	 * the entry org (orgid), and sortdate is the start date followed by the end date, each
	 * formatted yyyy-MM-dd, so ordering on it sorts first by start date.
	 */
	@Override
	public DataSet queryDataSet(ReportQueryParam param) {
		logger.info("query start...");
		
		paramMap = this.transQueryParam(param);
		QFilter creditFilter = CreditReportFilterParamHelper.initCreditReportFilter(paramMap);
		
		List<Long> qFilterOrgIds = getQueryOrgIds(param);
		
		
		String bankType = (String) paramMap.get("filter_banktype");
		// 1. 抓取满足条件的数据
		DataSet creditDS = this.queryCreditDataSet(creditFilter,qFilterOrgIds,bankType);

		// Reads every organization id and name with no filter; the join below takes the names for
		// the orgs found in the credit rows.
		DataSet orgDS = QueryServiceHelper.queryDataSet("CreditLimit", "bos_org", "id as companyid, name as company", null, null);
		
		// After the join, a credit type id that is null or 0 is replaced by 1, so all such rows
		// fall into a single group in the next step.
		creditDS = creditDS.join(orgDS).on("orgid", "companyid")
				.select(new String[]{"creditlimitid","hcredittypeid","currencyid", "currency",
						"orgid","bankid","bank",
						"creditypename as credittype","credittypeid","startdate","enddate"
						,"totalamt","useamt","preuseamt","avaramt",
						"company","companyid",
						"concat(to_char(startdate,'yyyy-MM-dd'),to_char(enddate,'yyyy-MM-dd')) sortdate"})
				.finish().updateField("credittypeid", "case when credittypeid=null or credittypeid=0 then 1 else credittypeid end");

		// 2. 数据按汇总字段汇总
		creditDS = groupByAndSum(creditDS, GROUPBY_FIELDS, GROUP_SUM_FIELDS);

		return creditDS;
	}

	/**
	 * An empty input is returned unchanged. Otherwise the incoming dataset must already carry the
	 * _report amounts, statcurrency and sumlevel, none of which queryDataSet creates. Only
	 * sumlevel 0 rows feed the totals, and each total row gets credittypeid 0, the localized total
	 * label and sumlevel 0. Because credittypeid ascending is the last order key, the total row
	 * comes ahead of the type rows of its group.
	 */
	@Override
	public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
		// 统计方式处理
		if(dataSet.isEmpty()) {
			return dataSet;
		}
		
		dataSet = dataSet.select(SELECT_FIELD);
		
		DataSet bizDs = dataSet.copy().filter("sumlevel = 0");
		DataSet creditTypeSumDS = groupByAndSum(bizDs, GROUPBY_FIELDS_FOR_SUM_CREDITYPE, GROUP_SUM_FIELDS_FOR_CREDITYPE);
		String totalname = ResManager.loadKDString("\u603b\u989d", "CreditSumDataListPlugin_6", "tmc-creditm-report", new Object[0]);
		// Assumes filter_statcurrency holds a base-data object; its primary key, cast to Long,
		// becomes the statcurrency of every total row.
		Long statCurrency = (Long) ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
		// The four expressions are literals: 0, the quoted label, the currency id as a number and
		// 0. Selecting SELECT_FIELD again puts the columns in the same order as dataSet, so the
		// union below lines up.
		creditTypeSumDS = creditTypeSumDS.addFields(new String[]{"0","'"+totalname+"'", statCurrency +"",  "0"}, new String[] {"credittypeid", "credittype", "statcurrency", "sumlevel"})
				.select(SELECT_FIELD);
		// Rows with sumlevel 2 get sort '1' and all others '0'; sort is the first order key, so
		// sumlevel 2 rows come after every other row.
		dataSet = dataSet.union(creditTypeSumDS)
				.addField("case when sumlevel = 2 then '1' else '0' end", "sort")
				.orderBy(this.resultOrderFields());
		
		logger.info("query end...");
		return dataSet;
	}
	
	/**
	 * Narrows each amount step by step. A type's total and available amounts are first capped by
	 * the org entry's, then capped again by a mixed-use entry for the same limit, org and type
	 * when one exists. For example, an org entry of 500, a type entry of 800 and a mixed entry of
	 * 300 give 500 after the first cap and a totalamt of 300 after the second.
	 */
	private DataSet queryCreditDataSet(QFilter filter,List<Long> qFilterOrgIds,String bankType){
		//获取授信单据
		logger.info("queryCreditDataSet start...");

		// Decides which head columns are read (category roll-up or raw bank field) and, at the
		// end, whether bank names are converted.
		boolean isFinorg = CreditFinTypeEnum.FINORG.getValue().equals(bankType);

		//根据过滤条件，获取运营组织，授信类型，授信额度，从而得到完整的创建的组织，在各个组织的可用余额
		DataSet creditOrgShareDS = queryCreditOrgDataSet(filter,qFilterOrgIds,isFinorg);
		//由组织分摊或者指定分摊得到的授信额度
		DataSet creditlimitDS = creditOrgShareDS.copy().select("creditlimitid as id, horgid as companyid, currencyid, currency").distinct();

		// 收集筛选后的业务单据id
		Set<Long> creditlimitIds = new HashSet<>(10);
		// The distinct credit limit ids collected here drive the id filters of the type, mixed-use
		// and use queries, so those read only bills that passed the org step.
		for(Row r: creditlimitDS.copy())
			creditlimitIds.add(r.getLong("id"));

		// 构造筛选后的业务单据id过滤条件
		QFilter idFilter = new QFilter("id", "in", creditlimitIds);

		//授信类型id和名称
		DataSet creditTypeShareDS = queryCreditTypeDataSet(idFilter);

		//授信的混用部分的数据
		DataSet mixShareDS = queryMixCreditDataSet(idFilter);

		//组装orgID与Name额度本表的数据
		//orgid,bank,creditlimitid,creditypename,credittypeid,o_creditamt,o_singleamt,o_useamt,o_preamt,o_avaramt
		//判断是否分摊一致

		DataSet orgCreditTypeDS = creditOrgShareDS.join(creditTypeShareDS, JoinType.LEFT).on("creditlimitid", "creditlimitid")
				.select(new String[]{"creditlimitid", "hcredittypeid",
						"currencyid", "currency",
						"orgid","bankid","bank",
						"credittypeid","creditypename",
						"startdate","enddate",
						"case when t_creditamt > o_creditamt then o_creditamt else t_creditamt  end as t_creditamt",
						"case when t_avaramt > o_avaramt then o_avaramt else t_avaramt end as t_avaramt"})
				.finish();
		//查询使用额度
		QFilter creditUseQF = new QFilter("creditlimit.id", "in", creditlimitIds);
		// Use rows are summed per limit, org and type, and the join matches on all three keys. The
		// filter after it keeps only rows that found a use record, so a type with no audited use
		// is dropped.
		DataSet creditUseDS= queryCreditUse(creditUseQF);
		orgCreditTypeDS = orgCreditTypeDS.join(creditUseDS, JoinType.LEFT).on("creditlimitid", "u_creditlimitid")
				.on("orgid", "u_orgid").on("credittypeid", "u_credittypeid")
				.select(new String[]{"creditlimitid","hcredittypeid",
						"currencyid", "currency",
						"orgid","bankid","bank",
						"credittypeid","creditypename",
						"startdate","enddate",
						"t_creditamt","u_useamt as t_useamt",
						"u_preamt as t_preamt","t_avaramt","u_credittypeid"})
				.finish()
				.filter("u_credittypeid!=null");
		// 与混用部分数据关联
		DataSet creditDetailDS = orgCreditTypeDS.join(mixShareDS, JoinType.LEFT).on("creditlimitid", "creditlimitid")
				.on("orgid", "orgid").on("credittypeid", "m_credittypeid")
				.select(new String[] {"creditlimitid", "hcredittypeid",
						"currencyid", "currency",
						"orgid","bankid",
						"bank","credittypeid", "creditypename",
						"startdate", "enddate"
						,"case when m_creditamt is null or  t_creditamt < m_creditamt then t_creditamt else m_creditamt end as totalamt",
						"t_useamt as useamt","t_preamt as preuseamt", "case when m_avaramt is null or  t_avaramt  < m_avaramt  then t_avaramt  else m_avaramt end as  avaramt" })
				.finish();
		
		// Only the non-financial bank type passes through convertOrgName on the bankid and bank
		// columns.
		if(!isFinorg) {// 银企，转换主体为银行名称
			creditDetailDS = CreditReportFilterParamHelper.convertOrgName(creditDetailDS,"bankid","bank",bankType);
		}
		
		logger.info("queryCreditDataSet end.");
		return creditDetailDS;
	}

	
	/**
	 * @param filter
	 * @return 混用
	 */
	private DataSet queryMixCreditDataSet(QFilter filter) {
		// Requires a mixed-use entry id above 0, so bills without such entries give no rows, then
		// adds the caller's id filter. Grouping by limit, org and type keeps the smallest total
		// and smallest available amount over duplicate entries; the used and pre-used columns are
		// not in the grouped result.
		QFilter mixQF = new QFilter("entry_mult.id", ">", 0L);
		if (filter != null) {
			mixQF.and(filter);
		}
		//混合额度分录
		DataSet mixDS = QueryServiceHelper.queryDataSet("CreditLimit", "cfm_creditlimit",
				"id as creditlimitid,entry_mult.m_org.fbasedataid_id orgid, entry_mult.m_credittype.fbasedataid_id m_credittypeid, entry_mult.m_totalamt as m_creditamt,  " +
						"entry_mult.m_useamt as m_useamt,  entry_mult.m_preamt m_preamt, entry_mult.m_avaramt as m_avaramt", mixQF.toArray(), (String)null);
		mixDS = mixDS.groupBy(new String[] {"creditlimitid","orgid","m_credittypeid"})
				.min("m_creditamt","m_creditamt")
				.min("m_avaramt","m_avaramt")
				.finish();
		return mixDS;
	}

	/**
	 * @param filter
	 * @return 运营组织方，1.组织分摊2.指定分摊,3,非共享
	 */
	private DataSet queryCreditOrgDataSet(QFilter filter, List<Long> qFilterOrgIds, boolean isFinorg) {
		// Returns one row per credit limit, entry and org, all in one column order so the parts
		// can be unioned. Down-share bills are expanded to every subordinate org of each entry
		// org, then kept only for orgs in qFilterOrgIds. The remaining bills are read with the
		// entry org restricted to qFilterOrgIds, and only their appoint-share entries are used: a
		// child entry (o_pid > 0) is paired with its parent entry of the same org, and a parent
		// keeps its own row only when no child points at it.
		String baseFields = isFinorg ? CREDITLIMIT_HEAD_PROPS : CREDITLIMIT_HEAD_INNER;
		//授信主表，组织分摊
		QFilter downShareQF = new QFilter("orgsharetype","=","downshare");
		QFilter specQF = new QFilter("orgsharetype","=","appointshare");
		specQF.or(new QFilter("isgrouplimit","=",Boolean.FALSE));
		if(filter!=null){
			downShareQF.and(filter);
			specQF.and(filter);
		}
		//查询符合条件的组织主表额度分录
		DataSet downshareDS = QueryServiceHelper.queryDataSet("CreditLimit", "cfm_creditlimit",
				baseFields + ",entry_org.id as entryid, entry_org.o_org.fbasedataid_id orgid, entry_org.pid as o_pid, case when entry_org.pid=0 then  entry_org.o_totalamt else entry_org.o_singleamt end as o_creditamt, entry_org.o_useamt as o_useamt," +
						" entry_org.o_preamt as o_preamt, entry_org.o_avaramt as o_avaramt", downShareQF.toArray(), null);

		// Records whether down-share rows exist, so the final union with them is skipped when that
		// query returned nothing.
		boolean hasDownshareDS = false ;
		//组织分摊的要根据当前组织参数，展开成所有的子组织
		if (!downshareDS.copy().isEmpty()) {
			hasDownshareDS = true ;
			downshareDS = expandDownShareDS(downshareDS);
			DataSet qFilterOrgDS = buildOrgIdDS(qFilterOrgIds);
			downshareDS = downshareDS.join(qFilterOrgDS, JoinType.INNER)
					.on("orgid","orgid")
					.select(new String[] {"creditlimitid", "horgid", "o_pid", "orgid",
							"orgsharetype", "entryid", "bankid", "startdate", "enddate", "bank", "hcredittypeid",
							"hcredittypename", "currencyid", "currency", "o_creditamt", "o_useamt", "o_preamt",
							"o_avaramt"})
					.finish();
		}
		//指定分摊和非共享的组织
		specQF.and(new QFilter("entry_org.o_org.fbasedataid_id","in",qFilterOrgIds));
		// o_creditamt is the entry's total amount for a top-level entry (pid 0) and its single
		// amount for a child entry.
		DataSet specOrgDS = QueryServiceHelper.queryDataSet("CreditLimit", "cfm_creditlimit",
				baseFields + ",entry_org.id as entryid, entry_org.o_org.fbasedataid_id orgid, entry_org.pid as o_pid, case when entry_org.pid=0 then  entry_org.o_totalamt else entry_org.o_singleamt end as o_creditamt, entry_org.o_useamt as o_useamt," +
						" entry_org.o_preamt as o_preamt, entry_org.o_avaramt as o_avaramt", specQF.toArray(), null);
		//指定分摊分录的下级
		DataSet specChildDS = specOrgDS.copy().filter("orgsharetype='appointshare' and o_pid>0")
				.select(new String[] {"creditlimitid", "horgid", "o_pid", "orgid", "orgsharetype","bankid",
						"startdate", "enddate", "bank", "hcredittypeid", "hcredittypename", "currencyid", "currency",
						"o_creditamt", "o_useamt", "o_preamt","o_avaramt"});
		// Holds the o_pid values of the child rows as one string, used below inside a not in (...)
		// filter.
		String pids = ReportCommonHelper.getFielVals(specChildDS,"o_pid");
		//指定分摊分录的上级
		DataSet specParentDS = specOrgDS.copy().filter("orgsharetype='appointshare' and o_pid=0")
				.select(new String[] {"creditlimitid", "horgid", "o_pid", "orgid", "orgsharetype","bankid",
						"startdate", "enddate", "bank", "hcredittypeid", "hcredittypename", "currencyid", "currency",
						"o_creditamt", "o_useamt", "o_preamt","entryid","o_avaramt as p_avaramt"})
				.distinct();
		// Matches a child to its parent by entry id and org; a child with 200 available under a
		// parent with 150 ends with 150.
		DataSet specifyShareDS = specChildDS.join(specParentDS)
				.on("o_pid","entryid")
				.on("orgid","orgid")
				.select(new String[] {"creditlimitid", "horgid", "o_pid", "orgid",
						"orgsharetype", "entryid", "bankid", "startdate", "enddate", "bank", "hcredittypeid",
						"hcredittypename", "currencyid", "currency", "o_creditamt", "o_useamt", "o_preamt",
						"case when o_avaramt>p_avaramt then p_avaramt else o_avaramt end as o_avaramt"})
				.finish();
		// 处理上下级可用余额都保留
		specParentDS = specParentDS.copy().select(new String[] {"creditlimitid", "horgid", "o_pid", "orgid",
				"orgsharetype", "entryid", "bankid", "startdate", "enddate", "bank", "hcredittypeid",
				"hcredittypename", "currencyid", "currency", "o_creditamt", "o_useamt", "o_preamt",
				"p_avaramt as o_avaramt"});
		// When there are no child rows the string is empty and every parent row is kept as is.
		if(EmptyUtil.isNoEmpty(pids))
			specParentDS = specParentDS.copy().filter("entryid not in ("+pids+")")
					.select(new String[] {"creditlimitid", "horgid", "o_pid", "orgid",
							"orgsharetype", "entryid", "bankid", "startdate", "enddate", "bank", "hcredittypeid",
							"hcredittypename", "currencyid", "currency", "o_creditamt", "o_useamt", "o_preamt","o_avaramt"});
		// Both sides list the same eighteen columns in the same order, which the union relies on.
		specifyShareDS = specifyShareDS.union(specParentDS);
		if(hasDownshareDS)
			return specifyShareDS.union(downshareDS);
		return specifyShareDS;
	}
	
	/**
	 *
	* @Description: 组织分摊的授信额度，按所有子组织展开
	* @param downshareDS
	* @return
	 */
	private DataSet expandDownShareDS(DataSet downshareDS){
		//构建所有授信额度所对应的组织id，orgid
		Iterator<Row> creditRow = downshareDS.copy().iterator();
		// Builds (creditlimitid, entyorgid, suborgid) rows with one org-service call per
		// down-share row. These are inner-joined back on limit and entry org, so each row repeats
		// once per returned org, with suborgid replacing orgid.
		Algo algo = Algo.create("");
		Field creditIdFD = new Field("creditlimitid", DataType.LongType);
		Field entyorgId = new Field("entyorgid", DataType.LongType);
		Field orgIdFD = new Field("suborgid", DataType.LongType);
		RowMeta orgRowMeta = new RowMeta(new Field[] { creditIdFD, entyorgId, orgIdFD });
		DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(orgRowMeta);
		while (creditRow.hasNext()) {
			Row credit = creditRow.next();
			Long orgId = credit.getLong("orgid");
			List<Long> orgList = new ArrayList<>(1);
			orgList.add(orgId);
			List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("08", orgList, true);
			Long creditLimitId = credit.getLong("creditlimitid");
			buildCreditOrgIdDS(dataSetBuilder, creditLimitId,subOrgIds, orgId);
		}

		DataSet fullOrgDS = dataSetBuilder.build();
		//组织分摊情况，遍历所有的子组织
		downshareDS = downshareDS.join(fullOrgDS, JoinType.INNER)
				.on("creditlimitid","creditlimitid").on("orgid", "entyorgid")
				.select(new String[] {"creditlimitid", "horgid", "o_pid", "suborgid as orgid",
						"orgsharetype","bankid", "startdate", "enddate", "entryid", "bank",
						"hcredittypeid", "hcredittypename", "currencyid", "currency", "o_creditamt",
						"o_useamt", "o_preamt","o_avaramt"}).finish();
			return downshareDS;
	}
	
	/**构造授信额度业务单据ID对应的组织ID数据
	 *
	 * @param dataSetBuilder 组织ID数据容器
	 * @param creditLimitId 授信额度业务单据ID
	 * @param orgIds 组织ID列表
	 * @param entyorgId 分录的共享组织ID
	 */
	private void buildCreditOrgIdDS(DataSetBuilder dataSetBuilder, Long creditLimitId, List<Long> orgIds, Long entyorgId) {
		// Appends one row per org id; an empty list appends nothing, so that limit and entry org
		// drop out of the caller's join.
		for (Long orgId : orgIds) {
			Object[] rowObj = new Object[3];
			rowObj[0] = creditLimitId;
			rowObj[1] = entyorgId;
			rowObj[2] = orgId;
			dataSetBuilder.append(rowObj);
		}
	}

	/**
	 * 构造组织ID的数据
	 * @param orgIds 组织ID列表
	 */
	private DataSet buildOrgIdDS(List<Long> orgIds) {
		// Wraps the query org ids in a one-column dataset named orgid for an inner join; an empty
		// list gives an empty dataset and so removes every down-share row.
		Algo algo = Algo.create("");
		Field orgIdFD = new Field("orgid", DataType.LongType);
		RowMeta orgRowMeta = new RowMeta(new Field[] { orgIdFD });
		DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(orgRowMeta);
		for (Long orgId : orgIds) {
			Object[] rowObj = new Object[1];
			rowObj[0] = orgId;
			dataSetBuilder.append(rowObj);
		}
		return dataSetBuilder.build();
	}
	
	/**
	 * 查询授信类型分录的额度
	 * @param filter
	 */
	private DataSet queryCreditTypeDataSet(QFilter filter) {
		// 查询授信明细上的授信类型及
		DataSet creditLimitDS = QueryServiceHelper.queryDataSet("CreditLimit", "cfm_creditlimit",
				"id as creditlimitid, credittype.id as h_credittypeid, credittype.iscomprehensive as h_iscomprehensive, totalamt h_totalamt, "
						+ "useamt as h_useamt, preuseamt as h_preuseamt, avaramt as h_avaramt, entry_type.id as t_entryid, entry_type.pid as t_pid, "
						+ "entry_type.t_credittype.fbasedataid_id credittypeid,case when  entry_type.pid=0 then entry_type.t_totalamt else entry_type.t_singleamt end as t_creditamt, "
						+ "entry_type.t_useamt as t_useamt, entry_type.t_preamt as t_preamt, entry_type.t_avaramt as t_avaramt", filter.toArray(), null);
		// 授信类型
		DataSet credittypeDS = QueryServiceHelper.queryDataSet("CreditLimit", "cfm_credittype",
				"id as credittypeid, name as cretypename, iscomprehensive", null, null)
				.union(CreditReportFilterParamHelper.createTypeEmptyDataSet());
		
		// The credit-type set is padded with the rows of createTypeEmptyDataSet before this left
		// join. Rows with t_entryid 0 take their amounts from the bill head and are repeated for
		// every credit type. Rows with t_entryid above 0 are type entries, split into parents
		// (t_pid 0) and children.
		creditLimitDS = creditLimitDS.join(credittypeDS, JoinType.LEFT).on("credittypeid", "credittypeid")
				.select(new String[] {"creditlimitid", "h_credittypeid", "h_iscomprehensive", "h_totalamt", "h_useamt", 
						"h_preuseamt", "h_avaramt", "t_entryid", "t_pid", "t_creditamt", "t_useamt", "t_preamt", "t_avaramt",
						"credittypeid", "cretypename creditypename" })
				.finish();

		// 分离综合，指定分摊额度分录，和单项授信额度分录
		DataSet  comprehCreditDS = creditLimitDS.copy();
		// 综合授信未指定分析
		DataSet comprehNoSpecifyShareDS = comprehCreditDS.copy().filter("t_entryid=0")
			.select(new String[] {"creditlimitid", "h_credittypeid", "t_entryid", "t_pid", "h_totalamt as t_creditamt",
					"h_useamt as t_useamt", "h_preuseamt as t_preamt", "h_avaramt as t_avaramt", "creditypename" });
		
		// For each distinct head credit type id, the full credit-type set is copied, tagged with
		// that id, and the copies are unioned. For example, two head types and five credit types
		// give ten rows, and the join then gives each head-amount row five rows, one per type.
		// Without any copy, ctypeFlag stays false and the rows only get a null credittypeid, so
		// the final union still lines up.
		boolean ctypeFlag = false;
		// 构造未指定分摊的给授信明细的授信类型
		Set<Long> creditTypeIds = new HashSet<>();
		//及其所有授信类型
		DataSet creditTypeAllDs = credittypeDS.copy();
		for(Row row : comprehNoSpecifyShareDS.copy()) {
			Long ctypeid = row.getLong("h_credittypeid");
			if(creditTypeIds.contains(ctypeid))
				continue;
			creditTypeIds.add(ctypeid);
			if(creditTypeIds.size() == 1) {
				creditTypeAllDs = credittypeDS.copy().addField(""+ctypeid+"", "h_credittypeid");
				ctypeFlag = true;
			}
			else {
				DataSet credittypeDsTemp = credittypeDS.copy().addField(""+ctypeid+"", "h_credittypeid");
				creditTypeAllDs = creditTypeAllDs.union(credittypeDsTemp);
			}
		}
		// 给授信明细的授信类型
		if(ctypeFlag) {
			comprehNoSpecifyShareDS = comprehNoSpecifyShareDS.join(creditTypeAllDs).on("h_credittypeid", "h_credittypeid")
					.select(new String[]{"creditlimitid", "h_credittypeid", "t_entryid", "t_pid", "t_creditamt", "t_useamt", "t_preamt", "t_avaramt", "cretypename creditypename", "credittypeid"})
					.finish();
		} else
			comprehNoSpecifyShareDS = comprehNoSpecifyShareDS.addNullField("credittypeid");

		// 指定分摊，需要校验父编码的可用余额是否大于子编码可用余额
		DataSet comprehSpecifyShareDS = comprehCreditDS.copy().filter("t_entryid>0")
			.select(new String[]{"creditlimitid", "h_credittypeid", "t_entryid", "t_pid", "t_creditamt", "t_useamt", 
					"t_preamt", "t_avaramt", "credittypeid", "creditypename"});
		// Mirrors the org-entry logic: a child type entry takes the smaller of its own and its
		// parent's available amount, matched on entry id and credit type. A parent keeps its own
		// row only when no child points at it.
		DataSet parentDS = comprehSpecifyShareDS.copy().filter("t_pid=0")
				.select(new String[]{"creditlimitid", "h_credittypeid", "t_entryid", "t_pid", "t_creditamt", "t_useamt",
						"t_preamt", "t_avaramt as p_avaramt", "credittypeid", "creditypename"}).distinct();
		DataSet childDS = comprehSpecifyShareDS.copy().filter("t_pid>0");
		comprehSpecifyShareDS = childDS.copy().leftJoin(parentDS.copy())
				.on("t_pid","t_entryid").on("credittypeid", "credittypeid")
				.select(new String[]{"creditlimitid", "h_credittypeid", "t_entryid", "t_pid", "t_creditamt", "t_useamt",
						"t_preamt", "case when t_avaramt < p_avaramt then t_avaramt else p_avaramt end as t_avaramt", "creditypename","credittypeid"}).finish();
		//校验上级的可用余额是否大于条件的可用余额
		String pids = ReportCommonHelper.getFielVals(childDS,"t_pid");
		if(EmptyUtil.isNoEmpty(pids)){
			parentDS = parentDS.filter("t_entryid not in ( "+pids+" )").select(PARENT_FIELD);
		}else {
			parentDS = parentDS.select(PARENT_FIELD);
		}
		// 拼接起来
		return comprehNoSpecifyShareDS.union(comprehSpecifyShareDS).union(parentDS);
	}

	/**
	 *
	 * @Description: 查询使用额度
	 * @param qFilter
	 * @return
	 */
	private DataSet queryCreditUse(QFilter qFilter) {
		// 查询使用额度
		QFilter creditUseqFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		// Only audited use records with realamt above zero count, further narrowed by the caller's
		// credit-limit filter.
		creditUseqFilter.and(new QFilter("realamt", ">", BigDecimal.ZERO));
		if(qFilter!=null){
			creditUseqFilter.and(qFilter);
		}
		// A positive amount contributes amount minus returnamt, otherwise 0, and the pre-used
		// amount is worked out the same way; amount 100 with returnamt 30 gives 70. Rows are then
		// summed per limit, org and type.
		String props = "id,org.id u_orgid, creditlimit.id as u_creditlimitid,credittype.id u_credittypeid, " +
				"case when amount >0 then amount - returnamt else 0 end as u_useamt, case when preamount>0 then preamount-returnamt else 0 end as u_preamt";
		DataSet creditUseDS = QueryServiceHelper.queryDataSet("creditUse", "cfm_credituse",
				props, creditUseqFilter.toArray(),  null );
		creditUseDS = creditUseDS.groupBy(new String[]{"u_creditlimitid","u_orgid","u_credittypeid"})
				.sum("u_useamt").sum("u_preamt").finish();
		return creditUseDS;
	}

	@Override
	protected String getCurrencyField() {
		// Names the column holding each row's currency for the base report class.
		return "currencyid";
	}

	@Override
	protected List<String> orinalAmountField() {
		// The raw amount columns, as summed in queryDataSet.
		return Arrays.asList(GROUP_SUM_FIELDS);
	}

	/**
	 * 结果集汇总维度字段
	 * @return
	 */
	public List<String> groupFields(){
		// Reads statdim from paramMap, so queryDataSet must have run first. A null statdim throws
		// in the switch, and any value other than bank or companybank yields an empty list.
		List<String> groupFields = new ArrayList<>(8);

		String statdim = (String) paramMap.get("statdim");

		switch (statdim) {
		case "bank":
			groupFields.add("bank");
			groupFields.add("bankid");
			break;
		case "companybank":
			groupFields.add("company");
			groupFields.add("companyid");
			break;
		}

		return groupFields;
	}

	/**
	 * 结果集汇总金额字段
	 * @return
	 */
	public List<String> sumAmountFields() {
		// The converted amount columns, which reDealResultDataSet sums into each total row
		// together with totalamt.
		return Arrays.asList(AMOUNT_SUM_FIELDS);
	}

	@Override
	public String subNameField() {
		// Gives the column shown under each summary node: company for the bank dimension, bank for
		// companybank, and null for any other value.
		String sumNameField = null;

		String statdim = (String) paramMap.get("statdim");

		switch (statdim) {
			case "bank": {
				sumNameField = "company";
				break;
			}
			case "companybank": {
				sumNameField = "bank";
				break;
			}
		}

		return sumNameField;
	}

	@Override
	public String sumNameField() {
		// The reverse of subNameField: bank heads the tree in the bank dimension and company heads
		// it in companybank.
		String sumNameField = null;

		String statdim = (String) paramMap.get("statdim");

		switch (statdim) {
			case "bank": {
				sumNameField = "bank";
				break;
			}
			case "companybank": {
				sumNameField = "company";
				break;
			}
		}

		return sumNameField;
	}

	private String[] resultOrderFields(){
		// Any statdim other than companybank, null included, uses the bank ordering; both
		// orderings start with sort and end with credittypeid ascending.
		String[] orderBys = BANK_DIM_ORDRE_BYS;

		String statdim = (String) paramMap.get("statdim");

		if("companybank".equals(statdim))
			orderBys = COMPANY_DIM_ORDRE_BYS;

		return orderBys;
	}
}
