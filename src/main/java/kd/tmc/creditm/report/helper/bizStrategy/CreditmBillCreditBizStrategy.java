/*
 * Reports credit locked through credit change bills of business type other. Each bill counts its
 * business amount minus what has been released, and the rows go to
 * ReportCommonHelper.getBizCreditDs with the limit-use and merge data.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @Description: 额度变更单
 */
public class CreditmBillCreditBizStrategy implements ICreditBizStrategy {


    @Override
    public DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle) {
        DataSet billDs = getBizAmountDs(creditIds, billType, isCircle);

        return ReportCommonHelper.getBizCreditDs(billDs, limitUseDs, mergeDs, billType);
    }

    @Override
    public DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle) {
        // bindid serves as the row id and contractno as the credit limit, and the id is cast to
        // Long after the query. For example, a business amount of 1000 with 400 released counts
        // 600.
        DataSet billDs = QueryServiceHelper.queryDataSet("getBizAmountDs_credit", billType, "bindid id,billno,currency,contractno creditlimit,businessamount-amountreleased bizamt", new QFilter[]{getQfilter(creditIds)}, null).updateField("id", "cast(id as Long)");
        return billDs;
    }

    @Override
    public QFilter getQfilter(Set<Long> creditIds) {
        // The credit limit is matched on contractno, and only lock changes past the save status
        // count.
        QFilter filter = new QFilter("contractno", QCP.in, creditIds).and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.SAVE.getValue()))
                .and(new QFilter("bizbilltype", QCP.equals, "other"))
                .and(new QFilter("changetype", QCP.equals, UseCreditChangeTypeEnum.LOCK.getValue()));
        return filter;
    }
}
