/*
 * Works out how much credit loan application bills still hold. getBizAmountDs loads the
 * applications and zeroes those already covered by a qualifying signed contract. It then subtracts
 * the amounts already drawn under split contracts, which getApplyContractDs finds.
 * getBizCreditAmountDs passes the result on to ReportCommonHelper.getBizCreditDs. The zeroing join
 * must run before the draw subtraction, and the copies keep applyDs unconsumed for the later
 * joins.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @Description: 贷款申请单占用额度
 */
public class CfmApplyBillCreditBizStrategy implements ICreditBizStrategy {


    @Override
    public DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle) {
        DataSet bizAmountDs = getBizAmountDs(creditIds, billType, isCircle);

        return ReportCommonHelper.getBizCreditDs(bizAmountDs, limitUseDs, mergeDs, billType);
    }

    @Override
    public DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle) {
        DataSet applyDs = QueryServiceHelper.queryDataSet("getBizAmountDs_cfmapply", billType, "id,billno,currency,creditlimit,amount bizamt", new QFilter[]{getQfilter(creditIds)}, null);
        // Checks a copy so the set itself is not consumed; when there are no applications, the
        // further queries are skipped.
        if (applyDs.copy().isEmpty()) {
            return applyDs;
        }
        // These ids restrict the contract lookup to the applications just loaded.
        Set<Long> billIds = ReportCommonHelper.getDsIds(applyDs, "id");
        //排除合同有额度或者是手动结束的签约合同
        QFilter filter = new QFilter("loanapply", QCP.in, billIds);
        filter.and(new QFilter("creditlimit", QCP.not_equals, 0).or(new QFilter("ishandend", QCP.equals, "1")));
        //投资款项才判断该状态
        QFilter loanTypeFilter = new QFilter("loantype", QCP.in, new String[]{"ec", "entrust"}).and("billstatus", QCP.not_equals, BillStatusEnum.SAVE.getValue());
        QFilter slLoanTypeFilter = new QFilter("loantype", QCP.in, new String[]{"loan", "sl"});
        filter.and(loanTypeFilter.or(slLoanTypeFilter));
        DataSet loanCreditConDs = QueryServiceHelper.queryDataSet("loanCreditConDs", "cfm_loancontractbill", "id,loanapply", new QFilter[]{filter}, null);
        // After the left join, loanapply is null only for applications without a matching
        // contract; those keep their amount, for example 1000, while a matched application drops
        // to 0. Selecting the original field names removes the joined column again.
        applyDs = applyDs.leftJoin(loanCreditConDs).on("id", "loanapply").select(applyDs.getRowMeta().getFieldNames(), new String[]{"loanapply"}).finish().updateField("bizamt", "case when loanapply=null then bizamt else 0 end").select(applyDs.getRowMeta().getFieldNames());
        // Passes a copy because getApplyContractDs reads ids from it, and applyDs is still needed
        // for the join below.
        DataSet applyContractDs = getApplyContractDs(applyDs.copy());
        // A null or empty result means no split contract has draws, so the amounts stand as set
        // above.
        if (applyContractDs == null || applyContractDs.isEmpty())
            return applyDs;
        applyDs = applyDs.leftJoin(applyContractDs).on("id", "loanapply")
                .select(new String[]{"id", "billno", "currency", "creditlimit", "bizamt-(case when drawamount=null then 0 else drawamount end) bizamt"}).finish();
        return applyDs;
    }

    /**
     * Returns, per application, the total converted draw amount of loans under its split
     * contracts, meaning contracts with no credit limit of their own that were not ended by hand.
     * It returns null when there are no such contracts or no such loans.
     */
    private DataSet getApplyContractDs(DataSet applyDs) {
        Set<Long> billIds = ReportCommonHelper.getDsIds(applyDs, "id");
        //拆分合同到放款时判断
        QFilter filter = new QFilter("loanapply", QCP.in, billIds).and(new QFilter("creditlimit", QCP.equals, 0)).and(new QFilter("ishandend", QCP.equals, "0"));
        DataSet loanConDs = QueryServiceHelper.queryDataSet("getApplyContractDs_con", "cfm_loancontractbill", "id,loanapply", new QFilter[]{filter}, null);
        if (loanConDs.isEmpty()) {
            return null;
        }
        Set<Long> conIds = ReportCommonHelper.getDsIds(loanConDs, "id");
        // Bitback draws and loans with no credit limit are left out of the drawn total.
        QFilter loanFilter = new QFilter("loancontractbill", QCP.in, conIds).and(new QFilter("drawtype", QCP.not_equals, "bitback")).and(new QFilter("creditlimit", QCP.not_equals, 0));
        //投资款项才判断该状态
        QFilter loanTypeFilter = new QFilter("loantype", QCP.in, new String[]{"ec", "entrust"}).and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.SAVE.getValue()));
        QFilter sloanTypeFilter = new QFilter("loantype", QCP.in, new String[]{"loan", "sl"});
        DataSet loanDs = QueryServiceHelper.queryDataSet("getApplyContractDs_loan", "cfm_loanbill", "convertdrawamt,loancontractbill", new QFilter[]{loanFilter.and(loanTypeFilter.or(sloanTypeFilter))}, null);
        if (loanDs.isEmpty()) {
            return null;
        }
        //拆分合同按照合同汇总放款金额
        DataSet loanConCreditDs = loanDs.groupBy(new String[]{"loancontractbill"}).sum("convertdrawamt").finish();
        //按申请单汇总签约合同的放款金额
        return loanConDs.leftJoin(loanConCreditDs).on("id", "loancontractbill").
                select(new String[]{"loanapply", "convertdrawamt drawamount"}).finish().groupBy(new String[]{"loanapply"}).sum("drawamount").finish();
    }

    @Override
    public QFilter getQfilter(Set<Long> creditIds) {
        // Only the save status is excluded; every later status holds credit.
        QFilter filter = new QFilter("creditlimit", QCP.in, creditIds)
                .and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.SAVE.getValue()));
        return filter;
    }
}
