/*
 * Queries bills of the given type bound to the given credit limits and takes each amount unchanged
 * as bizamt. Bills that are saved, or whose bizstatus is canceled or buyback, are left out. The
 * credit variant passes the rows, with limit-use and merge data, to
 * ReportCommonHelper.getBizCreditDs.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class ScffincBillCreditBizStrategy implements ICreditBizStrategy {

    @Override
    public DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle) {
        DataSet billDs = getBizAmountDs(creditIds, billType, isCircle);
        return ReportCommonHelper.getBizCreditDs(billDs, limitUseDs, mergeDs, billType);
    }

    @Override
    public DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle) {
        DataSet billDs = QueryServiceHelper.queryDataSet(
                "getBizAmountDs_scffinc",
                billType,
                "id,billno,currency,creditlimit,amount bizamt",
                new QFilter[] { getQfilter(creditIds) }, null);
        return billDs;
    }

    @Override
    public QFilter getQfilter(Set<Long> creditIds) {
        // The three conditions are joined with and, so a bill must pass the limit, business status
        // and bill status checks together.
        QFilter filter = new QFilter("creditlimit", "in", creditIds)
                .and(new QFilter("bizstatus", "not in", new String[] { "canceled", "buyback" }))
                .and(new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));
        return filter;
    }
}
