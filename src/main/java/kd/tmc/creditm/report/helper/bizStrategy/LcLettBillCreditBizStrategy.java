/*
 * Computes business amounts for bills linked to the given credit limits, leaving out bills whose
 * creditstatus is done_close or done_repeal. Each amount is scaled up by its upper tolerance
 * percentage. When isCircle is set, amounts already settled through lc_arrival bills are then
 * subtracted. The credit variant forwards the rows, with limit-use and merge data, to
 * ReportCommonHelper.getBizCreditDs.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;

public class LcLettBillCreditBizStrategy implements ICreditBizStrategy {

    // 业务金额（额度）
    @Override
    public DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle) {
        DataSet billDs = getBizAmountDs(creditIds, billType, isCircle);
        return ReportCommonHelper.getBizCreditDs(billDs, limitUseDs, mergeDs, billType);
    }

    // 业务金额（非额度）
    @Override
    public DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle) {
        DataSet billDs = QueryServiceHelper.queryDataSet(
                "getBizAmountDs_lett",
                billType,
                "id,billno,currency,creditlimit,amount*(1+amountscaleupper/100) bizamt",
                new QFilter[] { getQfilter(creditIds) }, null);
        // Without isCircle the scaled amount is returned as is, and no arrival lookup is made.
        if (!isCircle) {
            return billDs;
        }
        DataSet arrivalPayDs = getArrivalPayDs(ReportCommonHelper.getDsIds(billDs, "id"));
        // The left join keeps bills with no arrival rows, and their null doneamount counts as 0.
        // For example, a bizamt of 1100 with arrivals totalling 300 leaves 800.
        billDs = billDs.leftJoin(arrivalPayDs).on("id", "lettercredit")
                .select(new String[] {
                        "id", "billno", "currency",
                        "creditlimit",
                        "bizamt-(case when doneamount=null then 0 else doneamount end) bizamt" }).finish();
        return billDs;
    }

    /**
     * Sums doneamount per letter over arrival bills that have a positive doneamount and are not in
     * arrival_register status. This gives one row per lettercredit for the join.
     */
    private DataSet getArrivalPayDs(Set<Long> lettIds) {
        DataSet arrivalBillDs = QueryServiceHelper.queryDataSet(
                "getBizAmountDs_arriva",
                "lc_arrival",
                "lettercredit,doneamount",
                new QFilter[] {
                        new QFilter("lettercredit", "in", lettIds),
                        new QFilter("doneamount", ">", BigDecimal.ZERO),
                        new QFilter("arrivalstatus", "!=", "arrival_register") }, null);
        return arrivalBillDs.groupBy(new String[] { "lettercredit" }).sum("doneamount").finish();
    }

    @Override
    public QFilter getQfilter(Set<Long> creditIds) {
        QFilter filter = new QFilter("creditlimit", "in", creditIds)
                .and(new QFilter("creditstatus", "not in", new String[] { "done_close", "done_repeal" }));
        return filter;
    }
}
