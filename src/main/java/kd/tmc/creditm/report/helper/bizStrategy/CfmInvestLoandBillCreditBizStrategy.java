/*
 * Reports credit held by in-group loan bills on the invest side. getBizAmountDs picks the
 * outstanding or drawn amount according to isCircle. It filters through a private getQfilter whose
 * conditions depend on the bill type. getBizCreditAmountDs passes the rows to
 * ReportCommonHelper.getBizCreditDs.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

/**
 * @Description: 标债投单占用额度
 */
public class CfmInvestLoandBillCreditBizStrategy implements ICreditBizStrategy {

    /**
     * Circle mode reads notrepayamount and fixed mode reads drawamount, both renamed bizamt.
     */
    private static final String selCircleSql = "id,billno,currency,creditlimit,notrepayamount bizamt";
    private static final String selFixSql = "id,billno,currency,creditlimit,drawamount bizamt";

    @Override
    public DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle) {
        DataSet billDs = getBizAmountDs(creditIds, billType, isCircle);
        DataSet bizCreditDs = ReportCommonHelper.getBizCreditDs(billDs, limitUseDs, mergeDs, billType);
        return bizCreditDs;

    }

    @Override
    public DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle) {
        DataSet billDs = QueryServiceHelper.queryDataSet("getBizAmountDs_vlonad", billType, isCircle ? selCircleSql : selFixSql, new QFilter[]{getQfilter(creditIds, billType)}, null);
        return billDs;
    }

    /**
     * For ifm_loanbill, only bills whose creditor is the settlement center qualify. For any other
     * type, only entrust and ec bills from datasource invest whose creditor is not the settlement
     * center qualify. Both cases require an in-group lender and a status past save.
     */
    private QFilter getQfilter(Set<Long> creditIds, String billType) {
        QFilter filter = new QFilter("creditlimit", QCP.in, creditIds).and(new QFilter("lendernature", QCP.equals, "ingroup")).and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.SAVE.getValue()));
        if ("ifm_loanbill".equals(billType)) {
            filter.and(new QFilter("creditortype", QCP.equals, CreditorTypeEnum.SETTLECENTER.getValue()));
        } else {
            filter.and(new QFilter("loantype", QCP.in, new String[]{"entrust", "ec"}))
                    .and(new QFilter("creditortype", QCP.not_equals, CreditorTypeEnum.SETTLECENTER.getValue()))
                    .and(new QFilter("datasource", QCP.equals, "invest"));
        }
        return filter;
    }

    @Override
    public QFilter getQfilter(Set<Long> creditIds) {
        // Adds a closeout exclusion that the private overload lacks; getBizAmountDs does not call
        // this version.
        return new QFilter("creditlimit", QCP.in, creditIds).and(new QFilter("drawtype", QCP.not_equals, "closeout"))
                .and(new QFilter("lendernature", QCP.equals, "ingroup")).and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.SAVE.getValue()));
    }
}
