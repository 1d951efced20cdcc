/*
 * Builds a credit limit check page from the limit number and check way passed in the form's custom
 * parameters. In "biz" mode it reads the limit's audited credit-use records and full-joins them
 * with amounts recomputed from each business bill strategy. It fills one detail entry with the
 * recorded real amount, the recomputed amount and their difference. Any other way lists used plus
 * pre-occupied amounts for the limit's org and credit-type rows. The check runs before data
 * binding and again whenever "ismatch" changes. A toolbar item runs an update operation on the
 * limit held in the model.
 */
package kd.tmc.creditm.report.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.creditm.report.helper.bizStrategy.CreditStrategyContext;
import kd.tmc.creditm.report.helper.bizStrategy.ICreditBizStrategy;
import kd.tmc.creditm.report.resource.CreditmReportResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 授信额度检查/比较页面
 */
public class CreditlimitCompareResultForm extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the "toolbarap" toolbar would never reach
        // itemClick.
        addItemClickListeners("toolbarap");
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 检查结果
        getCheckResult();
    }

    /**
     * A way of "biz" shows limitfex and hides sharefex. Any other value, including a missing one,
     * does the reverse and takes the org and credit-type summary path.
     */
    private void getCheckResult() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String limitNumber = (String) customParams.get("number");
        String way = (String) customParams.get("filter_way");
        boolean isBiz = "biz".equals(way);
        this.getView().setVisible(isBiz, "limitfex");
        this.getView().setVisible(!isBiz, "sharefex");

        if(isBiz) {
            DynamicObject limit = TmcDataServiceHelper.loadSingleFromCache("cfm_creditlimit", "id,currency", new QFilter[]{new QFilter("number", "=", limitNumber)});
            // The "limit" value set here is what itemClick later reads to run the update
            // operation.
            this.getModel().setValue("creditcurrency", limit.getDynamicObject("currency").getPkValue());
            this.getModel().setValue("limit", limit.getPkValue());
            this.getView().setVisible(false, "credituseamtupdate");

            // 业务占用汇总
            DataSet creditUseDs =  getCreditUse(limit.getLong("id"));
            // For scf_findebtsbill rows the join key becomes the expression sid+sourcebillid,
            // while other rows keep the bill entry id. This key is matched against the business
            // dataset's id in the full join below.
            creditUseDs = creditUseDs
                    .updateField("sourcebillid", "case when type='scf_findebtsbill' then sid+sourcebillid else sourcebillid end");
            Set<Long> creditIds = new HashSet<>(8);
            creditIds.add(limit.getLong("id"));

            // When the parameter is absent, the circle credit property is used, which turns the
            // isCircle flag on for every strategy.
            String creditProp = (String) customParams.getOrDefault("filter_creditprop", CreditPropEnum.CIRCLE.getValue());


            DataSet bizBillCreditAmtDs = getBizBillCreditAmtDs(creditIds, creditProp);
            // A full join keeps uses with no business row and business rows with no use, with
            // nulls on the missing side. A null or zero rate counts as 1 and a null or zero ratio
            // as 100. Example: bizamt 1000, rate null, ratio 80 gives creditmamount 800; with
            // realamt 750, diffamount is 50. With no business row, diffamount is minus realamt.
            creditUseDs = creditUseDs
                    .fullJoin(bizBillCreditAmtDs).on("sourcebillid","id")
                    .select(creditUseDs.getRowMeta().getFieldNames(), new String[]{
                            "billno", "sourcetype biztype",
                            "currency bizcurrency", "bizamt"
                    })
                    .finish()
                    .updateField("creditrate", "case when creditrate=null or creditrate=0 then 1 else creditrate end")
                    .updateField("creditratio", "case when creditratio=null or creditratio=0 then 100 else creditratio end")
                    .addField("bizamt*creditrate*creditratio/100", "creditmamount")
                    .addField("(case when creditmamount=null then 0 else creditmamount end)-(case when realamt=null then 0 else realamt end)", "diffamount");

            // "sourcetype" here is the use's sourcename alias, not the biztype of the business
            // side.
            creditUseDs = creditUseDs.orderBy(new String[]{"sourcetype"});


            // When ismatch is ticked, only rows whose recorded realamt differs from the recomputed
            // creditmamount stay in the entry.
            boolean isMatch = (boolean) this.getModel().getValue("ismatch");
            if(isMatch) {
                creditUseDs = creditUseDs.filter("realamt!=creditmamount");
            }
            setDetailEntry(creditUseDs);

        } else {
            // 准入占用汇总
            getOrgAmtDs(limitNumber);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The success notification shows only for a non-null, successful result. Nothing is shown
        // otherwise, and nothing happens when the model has no limit.
        if("credituseamtupdate".equals(itemKey)) {

            DynamicObject limit = (DynamicObject) this.getModel().getValue("limit");
            if(EmptyUtil.isNoEmpty(limit)) {
                OperationResult result = TmcOperateServiceHelper.execOperate("credituseamtupdate", "cfm_creditlimit",
                        new Object[]{limit.getPkValue()}, OperateOption.create());
                if(result != null && result.isSuccess()) {
                    this.getView().showSuccessNotification(CreditmReportResourceEnum.CreditlimitCompareResultForm_0.loadKDString());
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each entry-filling method deletes its rows before refilling, so re-running the whole
        // check here rebuilds the page rather than appending rows.
        String name = e.getProperty().getName();
        if("ismatch".equals(name)) {
            getCheckResult();
        }
    }


    /**
     * 准入检查比较结果
     * @param limitNumber 授信额度编号
     */
    private void getOrgAmtDs(String limitNumber) {
        // The full limit is loaded with no field list, because this path needs the entry_org and
        // entry_type collections as well as the currency.
        DynamicObject limit = TmcDataServiceHelper.loadSingleFromCache("cfm_creditlimit", new QFilter[]{new QFilter("number", "=", limitNumber)});
        DynamicObjectCollection orgEntry = limit.getDynamicObjectCollection("entry_org");

        //设置页面信息
        IDataModel model = this.getModel();
        model.setValue("creditcurrency", limit.getDynamicObject("currency").getPkValue());
        model.setValue("limit", limit.getPkValue());

        // Both entries are cleared first so a repeated check does not duplicate rows.
        model.deleteEntryData("entryentity_org");
        model.deleteEntryData("entryentity_type");
        AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
        TableValueSetter vs = new TableValueSetter();
        vs.addField("orgentry_org");
        vs.addField("orgentry_amount");

        // Any row whose id is another row's pid is a parent and is skipped below, as are rows with
        // zero or several orgs. Example: rows with id 1 and with id 2 and pid 1 list only the
        // second.
        Set<Long> orgPids = orgEntry.parallelStream().filter((o) -> EmptyUtil.isNoEmpty(o.getLong("pid")))
                .map((o) -> o.getLong("pid")).collect(Collectors.toSet());

        for (DynamicObject entry : orgEntry) {
            DynamicObjectCollection orgs = entry.getDynamicObjectCollection("o_org");
            if (orgs == null || orgs.size() != 1 || orgPids.contains(entry.getLong("id"))) {
                continue;
            }
            // The listed amount is o_useamt plus o_preamt for the row's single org.
            vs.addRow(new Object[]{orgs.get(0).getDynamicObject("fbasedataid").getPkValue(), entry.getBigDecimal("o_useamt").add(entry.getBigDecimal("o_preamt"))});
        }

        DynamicObjectCollection typeEntry = limit.getDynamicObjectCollection("entry_type");
        TableValueSetter vsType = new TableValueSetter();
        vsType.addField("typeentry_type");
        vsType.addField("typeentry_amount");

        // Parent detection here follows the same rule as the org rows, using t_credittype.
        Set<Long> typePids = typeEntry.parallelStream().filter((o) -> EmptyUtil.isNoEmpty(o.getLong("pid")))
                .map((o) -> o.getLong("pid")).collect(Collectors.toSet());

        for (DynamicObject entry : typeEntry) {
            DynamicObjectCollection types = entry.getDynamicObjectCollection("t_credittype");
            if (types == null || types.size() != 1 || typePids.contains(entry.getLong("id"))) {
                continue;
            }
            vsType.addRow(new Object[]{types.get(0).getDynamicObject("fbasedataid").getPkValue(), entry.getBigDecimal("t_useamt").add(entry.getBigDecimal("t_preamt"))});
        }
        // Both entries are created in one batch between beginInit and endInit, and each grid is
        // then refreshed with updateView.
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow("entryentity_org", vs);
        dataModel.batchCreateNewEntryRow("entryentity_type", vsType);
        dataModel.endInit();
        this.getView().updateView("entryentity_org");
        this.getView().updateView("entryentity_type");


    }


    /**
     * 获取不同业务单据汇总后的占用额度
     * @param creditIds 授信额度Id集合
     * @param creditProp 授信属性
     */
    private DataSet getBizBillCreditAmtDs(Set<Long> creditIds, String creditProp) {
        CreditStrategyContext context = new CreditStrategyContext();
        // Each bill type key in the strategy map is tried. Types without a strategy are skipped.
        // Each result is tagged with its type as a literal "sourcetype" column and unioned into
        // one dataset.
        Set<String> billTypes = ReportCommonHelper.getStrategyMap().keySet();
        DataSet bizCreditAmountDs = null;
        Map<Long, Long> mergeMap = new HashMap<>();
        ReportCommonHelper.getCreditIdMergeMap(creditIds, mergeMap, creditIds);

        boolean isCircle = CreditPropEnum.CIRCLE.getValue().equals(creditProp);
        for (String type : billTypes) {
            ICreditBizStrategy strategy = context.getStrategy(type);
            if (strategy == null) {
                continue;
            }
            DataSet bizAmountDs = strategy.getBizAmountDs(creditIds, type, isCircle).addField("'" + type + "'", "sourcetype");
            bizCreditAmountDs = (bizCreditAmountDs == null) ? bizAmountDs : bizCreditAmountDs.union(bizAmountDs);
        }

        // Returning an empty dataset instead of null lets the caller's full join run when no
        // strategy applies.
        if(bizCreditAmountDs == null) {
            return ReportCommonHelper.createEmptyDataSet();
        }

        // Surety return amounts matched on the bill id are subtracted from bizamt, with no match
        // counting as 0. Example: bizamt 500 with eamount 200 becomes 300.
        DataSet suretyReturnDs = ReportCommonHelper.getSuretyReturnDs(bizCreditAmountDs);
        bizCreditAmountDs = bizCreditAmountDs.copy()
                .leftJoin(suretyReturnDs).on("id", "sourcebillid")
                .select(bizCreditAmountDs.getRowMeta().getFieldNames(), new String[]{"eamount"})
                .finish()
                .updateField("bizamt", "bizamt-(case when eamount!=null then eamount else 0 end)");
        return bizCreditAmountDs;
    }


    /**
     * Values in each addRow array are positional, so their order must match the addField order
     * above. For example, the sixth value, currency, fills limitcurrency.
     */
    private void setDetailEntry(DataSet creditUses) {
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
        TableValueSetter vs = new TableValueSetter();
        vs.addField("limitsourcebillno");
        vs.addField("limitsourcetype");
        vs.addField("limitsourceid");
        vs.addField("creditratio");
        vs.addField("creditrate");
        vs.addField("limitcurrency");
        vs.addField("useamount");
        vs.addField("preamount");
        vs.addField("returnamt");
        vs.addField("realamt");
        vs.addField("isrelease");

        vs.addField("sourcebillno");
        vs.addField("sourcetype");
        vs.addField("currency");
        vs.addField("amount");
        vs.addField("creditmamount");
        vs.addField("diffamount");
        for (Row use : creditUses) {
            vs.addRow(new Object[]{
                    use.getString("sourcebillno"),
                    use.getString("sourcetype"),
                    use.getString("sourcebillid"),
                    use.get("creditratio"),
                    use.get("creditrate"),
                    use.getLong("currency"),
                    use.getBigDecimal("amount"),
                    use.getBigDecimal("preamount"),
                    use.getBigDecimal("returnamt"),
                    use.getBigDecimal("realamt"),
                    use.getBoolean("isrelease"),
                    use.getString("billno"),
                    use.getString("biztype"),
                    use.get("bizcurrency"),
                    use.getBigDecimal("bizamt"),
                    use.getBigDecimal("creditmamount"),
                    use.getBigDecimal("diffamount")
            });
        }
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 获取业务单据已占用额度
     * @param limitId 授信额度Id
     */
    private DataSet getCreditUse(Long limitId) {
        // Only audited uses of this limit are read. The aliases swap names: sourcetype becomes
        // type, sourcename becomes sourcetype, the entry id becomes sourcebillid and the bill id
        // becomes sid. The later join and setDetailEntry rely on these names.
        DataSet creditUseDs = QueryServiceHelper.queryDataSet("getCreditUse_check", "cfm_credituse", "id,currency,sourcebillno,sourcetype type," +
                        "sourcename sourcetype,sourcebillentryid sourcebillid,sourcebillid sid,amount,preamount,returnamt,realamt," +
                        "creditrate,creditratio,isrelease,modifytime",
                new QFilter[]{
                        new QFilter("creditlimit", "=", limitId),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())}, null);
        // Checks and groupings run on copies so creditUseDs itself stays available for the later
        // steps and the return.
        if (creditUseDs.copy().isEmpty()) {
            return creditUseDs;
        }
        // Counts use rows per sourcebillid and keeps only keys held by more than one use.
        DataSet sourcebillIdDs = creditUseDs.copy()
                .groupBy(new String[]{"sourcebillid"})
                .count("srcid")
                .finish()
                .filter("srcid>1");
        if(sourcebillIdDs.isEmpty()) {
            return creditUseDs;
        }
        // Among uses sharing a sourcebillid, those with realamt 0 are dropped. Example: two uses
        // of entry 9 with realamt 0 and 300 keep only the 300 row; if both are 0, both are
        // dropped.
        DataSet multiUseDs = creditUseDs.copy().leftJoin(sourcebillIdDs).on("sourcebillid", "sourcebillid")
                .select(creditUseDs.getRowMeta().getFieldNames(), new String[]{"srcid"})
                .finish()
                .filter("srcid!=null and realamt=0");
        Set<Long> removeIds = ReportCommonHelper.getDsIds(multiUseDs, "id");
        if(removeIds.size() > 0) {
            // The collected ids are joined with commas into a "not in" filter expression on id.
            return creditUseDs.filter("id not in (" + StringUtils.join(removeIds, ",") + ")");
        } else {
            return creditUseDs;
        }
    }
}
