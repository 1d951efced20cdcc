/*
 * Reads bills of the given type that are bound to the given credit limits, have biztype open_card
 * and are in submitted status. Each amount is scaled up by its upper tolerance percentage into
 * bizamt. The credit variant passes those rows, with limit-use and merge data, to
 * ReportCommonHelper.getBizCreditDs.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class LcApplyBillCreditBizStrategy implements ICreditBizStrategy {

    // 业务金额（额度）
    @Override
    public DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle) {
        DataSet billDs = getBizAmountDs(creditIds, billType, isCircle);
        return ReportCommonHelper.getBizCreditDs(billDs, limitUseDs, mergeDs, billType);
    }

    // 业务金额（非额度）
    @Override
    public DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle) {
        // The upper tolerance raises the amount: an amount of 1000 with amountscaleupper 10 gives
        // 1000*(1+10/100) = 1100.
        DataSet billDs = QueryServiceHelper.queryDataSet(
                "getBizAmountDs_lcapply",
                billType,
                "id,billno,currency,creditlimit,amount*(1+amountscaleupper/100) bizamt",
                new QFilter[] { getQfilter(creditIds) }, null);
        return billDs;
    }

    @Override
    public QFilter getQfilter(Set<Long> creditIds) {
        QFilter filter = new QFilter("creditlimit", "in", creditIds)
                .and(new QFilter("biztype", "=", "open_card"))
                .and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
        return filter;
    }
}
