/*
 * Computes how much of each credit limit is held by bond-type investment bills, one row per
 * investor entry. getBizCreditAmountDs is the entry point: it calls getBizAmountDs, which queries
 * through getQfilter and rescales each entry's amount, and passes the rows to
 * ReportCommonHelper.getBizCreditDs with the limit-use and merge data.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;

/**
 * @Description: 债权投资单提前支取单占用额度
 */
public class BdimBillCreditBizStrategy implements ICreditBizStrategy {

    /**
     * Circle mode reads repayamount so that repaid principal frees the limit; the fixed variant
     * selects a literal 0 instead, so the formula below keeps the full amount.
     */
    private static final String selCircleSql = "billno,currency,investor_entry.id id,investor_entry.e_creditlimit creditlimit,investor_entry.e_investamount bizamt,drawamount,repayamount";
    private static final String selFixSql = "billno,currency,investor_entry.id id,investor_entry.e_creditlimit creditlimit,investor_entry.e_investamount bizamt,drawamount,0 repayamount";

    @Override
    public DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle) {
        DataSet billDs = getBizAmountDs(creditIds, billType, isCircle);

        return ReportCommonHelper.getBizCreditDs(billDs, limitUseDs, mergeDs, billType);
    }

    @Override
    public DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle) {
        DataSet billDs = QueryServiceHelper.queryDataSet("getBizAmountDs_bdim", billType, isCircle ? selCircleSql : selFixSql, new QFilter[]{getQfilter(creditIds)}, null);
        // Reduces the amount by the repaid share of the drawn amount: invest 1000, drawn 400 and
        // repaid 100 gives 1000*(1-100/400)=750. A zero drawamount keeps the amount as is and
        // avoids dividing by zero. The final select drops the draw and repay columns to leave the
        // common five-column shape.
        return billDs.updateField("bizamt", "case when drawamount=0 then bizamt else bizamt*(1-repayamount/drawamount) end").select(new String[]{"id", "billno", "currency", "creditlimit", "bizamt"});
    }

    @Override
    public QFilter getQfilter(Set<Long> creditIds) {
        // Matches on the entry-level credit limit rather than a header field, so one bill can hold
        // several limits.
        QFilter filter = new QFilter("investor_entry.e_creditlimit", QCP.in, creditIds).and(new QFilter("loantype", QCP.equals, "bond"));
        return filter;
    }
}
