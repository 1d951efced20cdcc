/*
 * Gathers business amounts for bills tied to the given limits through creditlimit or
 * orgcreditlimit, excluding saved bills and bills whose bizstatus is refunded or yetrepay. Ids
 * from the creditlimit query are shifted by 1 and ids from the orgcreditlimit query by 2, and the
 * two results are then unioned. The credit variant shifts each limit-use sourcebillid by sid
 * before calling ReportCommonHelper.getBizCreditDs.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class ScfdebBillCreditBizStrategy implements ICreditBizStrategy {

    @Override
    public DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle) {
        DataSet billDs = getBizAmountDs(creditIds, billType, isCircle);
        // Replaces each sourcebillid with sid+sourcebillid before the limit-use rows are combined
        // with the offset bill ids.
        limitUseDs = limitUseDs.updateField("sourcebillid", "sid+sourcebillid");
        return ReportCommonHelper.getBizCreditDs(billDs, limitUseDs, mergeDs, billType);
    }

    @Override
    public DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle) {
        // union billorgDs
        DataSet billDs = QueryServiceHelper.queryDataSet(
                "getBizAmountDs_scf",
                billType,
                "id,billno,currency,creditlimit,amount bizamt",
                new QFilter[] { getQfilter(creditIds) }, null).updateField("id", "id+1");
        // Works on a new set, so removing the limits already found leaves the caller's creditIds
        // untouched.
        Set<Long> limitIds = new HashSet<>();
        limitIds.addAll(creditIds);
        Set<Long> creditlimitIds = ReportCommonHelper.getDsIds(billDs, "creditlimit");
        limitIds.removeAll(creditlimitIds);
        // Only limits that no bill reached through creditlimit go to the orgcreditlimit query. For
        // example, ids {10,20,30} with creditlimit values {10,20} leave {30}. An empty remainder
        // returns the first query alone.
        if (limitIds.size() == 0) {
            return billDs;
        }
        DataSet billOrgDs = QueryServiceHelper.queryDataSet(
                "getBizAmountDs_scforg",
                billType,
                "id,billno,currency,orgcreditlimit creditlimit,amount bizamt",
                new QFilter[] { getQfilter(limitIds) }, null).updateField("id", "id+2");
        return billDs.union(billOrgDs).select(new String[] {
                "id", "billno", "currency", "creditlimit", "bizamt" });
    }

    @Override
    public QFilter getQfilter(Set<Long> creditIds) {
        QFilter filter = new QFilter("creditlimit", "in", creditIds)
                .or(new QFilter("orgcreditlimit", "in", creditIds))
                .and(new QFilter("bizstatus", "not in", new String[] { "refunded", "yetrepay" }))
                .and(new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue()));
        return filter;
    }
}
