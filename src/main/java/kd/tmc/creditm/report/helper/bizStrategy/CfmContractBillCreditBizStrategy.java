/*
 * Reports credit held by loan contracts from two sources: the header credit limit of ordinary
 * contracts and the entry-level limits of bank syndicate members. getBizAmountDs runs one query
 * for each source, scales syndicate shares by the repaid ratio, and unions both into the common
 * five-column shape. getBizCreditAmountDs then hands the rows to
 * ReportCommonHelper.getBizCreditDs. The private getQfilter builds both filters.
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
 * @Description: 贷款合同占用额度
 */
public class CfmContractBillCreditBizStrategy implements ICreditBizStrategy {

    /**
     * In circle mode a non-cycle contract frees repaid principal, so amount 1000 with 300 repaid
     * gives 700, while a cycle loan keeps 1000.
     */
    private static final String selCircleSql = "id,billno,currency,creditlimit,case when iscycleloan='0' then amount-repayamount else amount end bizamt";
    private static final String selFixSql = "id,billno,currency,creditlimit,amount bizamt";
    /**
     * Keeps the contract total and, for non-cycle loans in circle mode, the repaid amount so the
     * share can be scaled below; fixed mode uses a literal 0 repayment.
     */
    private static final String slSelCircleSql = "banksyndicate_entry.id id,billno,currency,banksyndicate_entry.e_creditlimit creditlimit,banksyndicate_entry.e_shareamount bizamt,amount,case when iscycleloan='0' then repayamount else 0 end repayamount";
    private static final String slSelFixSql = "banksyndicate_entry.id id,billno,currency,banksyndicate_entry.e_creditlimit creditlimit,banksyndicate_entry.e_shareamount bizamt,amount,0 repayamount";

    @Override
    public DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle) {
        DataSet contractDs = getBizAmountDs(creditIds, billType, isCircle);

        return ReportCommonHelper.getBizCreditDs(contractDs, limitUseDs, mergeDs, billType);
    }

    @Override
    public DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle) {
        DataSet contractDs;
        DataSet contractDs_main = QueryServiceHelper.queryDataSet("getBizAmountDs_contract", billType, isCircle ? selCircleSql : selFixSql, new QFilter[]{getQfilter(creditIds, billType, false)}, null);
        DataSet contractSlDs = QueryServiceHelper.queryDataSet("getBizAmountDs_contract_sl", billType, isCircle ? slSelCircleSql : slSelFixSql,
                new QFilter[]{getQfilter(creditIds, billType, true)}, null);
        // Checks a copy so the empty case skips the update without consuming the set.
        if (!contractSlDs.copy().isEmpty()) {
            // A share of 400 on a 1000 contract with 250 repaid gives 400*(1-250/1000)=300.
            contractSlDs = contractSlDs.updateField("bizamt", "bizamt*(1-repayamount/amount)");
        }
        // The syndicate rows are trimmed to the same columns as the main rows, since the union
        // needs matching fields.
        contractDs = contractDs_main.union(contractSlDs.select(new String[]{"id", "billno", "currency", "creditlimit", "bizamt"}));
        return contractDs;
    }

    /**
     * For cfm_loancontractbill, the filter admits loan and syndicated contracts of any status, or
     * investment contracts past the save status, from datasource cfm. For any other type it admits
     * only investment contracts past save from datasource invest. Contracts ended by hand are
     * always excluded. isSl switches the limit match from the header to syndicate entries with
     * loantype sl.
     */
    private QFilter getQfilter(Set<Long> creditIds, String type, boolean isSl) {
        QFilter filter = new QFilter("billstatus", QCP.not_equals, BillStatusEnum.SAVE.getValue());
        QFilter endFilter = new QFilter("ishandend", "=", "0");
        if ("cfm_loancontractbill".equals(type)) {
            filter = (new QFilter("loantype", QCP.in, new String[]{"loan", "sl"}))
                    .or(new QFilter("loantype", QCP.in, new String[]{"ec", "entrust"}).and(filter)).and(new QFilter("datasource", "=", "cfm"));
        } else {
            filter = filter.and((new QFilter("loantype", QCP.in, new String[]{"ec", "entrust"}))).and(new QFilter("datasource", "=", "invest"));
        }

        if (isSl) {
            return endFilter.and(filter).and((new QFilter("banksyndicate_entry.e_creditlimit", QCP.in, creditIds)).and(new QFilter("loantype", QCP.equals, "sl")));
        } else {
            return endFilter.and(filter).and(new QFilter("creditlimit", QCP.in, creditIds));
        }
    }

    @Override
    public QFilter getQfilter(Set<Long> creditIds) {
        // A wider filter for callers that need either limit field; getBizAmountDs uses the private
        // overload, not this one.
        QFilter creditlimitFilter = new QFilter("ishandend", QCP.equals, "0");
        creditlimitFilter.and(new QFilter("banksyndicate_entry.e_creditlimit", QCP.in, creditIds)
                .or(new QFilter("creditlimit", QCP.in, creditIds)));
        return creditlimitFilter;
    }
}
