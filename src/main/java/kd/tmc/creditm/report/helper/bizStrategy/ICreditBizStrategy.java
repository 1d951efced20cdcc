/*
 * Contract for each bill-type strategy: build a filter over credit limit ids, query business
 * amounts with it, and build a credit variant that merges in limit-use data.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface ICreditBizStrategy {
    // 业务金额（额度）
    DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle);

    // 业务金额（非额度）
    DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle);

    QFilter getQfilter(Set<Long> creditIds);
}
