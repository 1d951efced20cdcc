/*
 * Computes business amounts for swap trade bills using the given credit limits. The amount counts
 * twice when both nearend and farend are 1, and once when only one of them is. Bills need
 * credituse in the id set, at least one end flagged, a billstatus other than A or E, and must pass
 * the product-type filter from ReportCommonHelper. For status D bills, amounts in linked business
 * bills are deducted. Either branch returns id, billno, currency, creditlimit and bizamt.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;

public class TmforexSwapsBillCreditBizStrategy implements ICreditBizStrategy {

    @Override
    public DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle) {
        DataSet billDs = getBizAmountDs(creditIds, billType, isCircle);
        return ReportCommonHelper.getBizCreditDs(billDs, limitUseDs, mergeDs, billType);
    }

    @Override
    public DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle) {
        QFilter productTypeFilter = ReportCommonHelper.getProductType(billType);
        // For example, an amount of 500 with both ends flagged gives a bizamt of 1000; with only
        // farend flagged it stays 500.
        DataSet billDs = QueryServiceHelper.queryDataSet(
                "getBizAmountDs_tmswa",
                billType,
                "id,billno,billstatus,currency,credituse creditlimit,"
        + "case when nearend='1' and farend='1' then amount*2 else amount end bizamt",
                new QFilter[] { getQfilter(creditIds), productTypeFilter }, null);
        // 状态为D的单据，扣减tm_businessbill中按tradebill关联的金额
        Set<Long> bussIds = ReportCommonHelper.getDsIds(billDs.copy().filter("billstatus='D'"), "id");
        if (bussIds.size() > 0) {
            DataSet tmBusinessbillDs = ReportCommonHelper.getTmBusinessbillDs(bussIds);
            // The left join keeps bills without a linked business bill and treats their null amt
            // as 0 in the subtraction.
            billDs = billDs.leftJoin(tmBusinessbillDs).on("id", "tradebill")
                    .select(new String[] {
                            "id", "billno", "currency",
                            "creditlimit",
                            "(bizamt-case when amt=null then 0 else amt end) bizamt" }).finish();
        } else {
            billDs = billDs.removeFields(new String[] { "billstatus" });
        }
        return billDs;
    }

    @Override
    public QFilter getQfilter(Set<Long> creditIds) {
        QFilter filter = new QFilter("credituse", "in", creditIds)
                .and(new QFilter("nearend", "=", "1").or(new QFilter("farend", "=", "1")))
                .and(new QFilter("billstatus", "not in", new String[] { "A", "E" }));
        return filter;
    }
}
