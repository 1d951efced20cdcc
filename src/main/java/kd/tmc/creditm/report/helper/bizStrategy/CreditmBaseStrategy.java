/*
 * Handles credit limits entered directly rather than held by a business bill, so the used amount
 * comes only from the limit-use data set, summed per credit limit.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * @Description: 一般性质录入的信用额度，可以理解为外部额度
 */
public class CreditmBaseStrategy implements ICreditBizStrategy {
    @Override
    public DataSet getBizCreditAmountDs(Set<Long> creditIds, DataSet limitUseDs, DataSet mergeDs, String billType, boolean isCircle) {
        // Works on a copy so limitUseDs remains available to the caller. Each limit gets one row:
        // uses of 300 and 200 give bizamt 500, tagged other_type.
        DataSet otherDs = limitUseDs.copy().groupBy(new String[]{"creditlimit"}).sum("realamt").finish()
        .select(new String[]{"creditlimit", "'other_type' biztype", "realamt bizamt"});

        return otherDs;
    }

    @Override
    public DataSet getBizAmountDs(Set<Long> creditIds, String billType, boolean isCircle) {
        return null;
    }

    @Override
    public QFilter getQfilter(Set<Long> creditIds) {
        return null;
    }
}
