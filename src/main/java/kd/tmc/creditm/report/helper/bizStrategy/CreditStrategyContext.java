/*
 * Looks up the credit strategy for a bill key in a map filled once from
 * ReportCommonHelper.getStrategyMap when the class loads, and falls back to CreditmBaseStrategy
 * for unknown keys.
 */
package kd.tmc.creditm.report.helper.bizStrategy;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.creditm.report.helper.ReportCommonHelper;

public class CreditStrategyContext {

    private static Map<String, ICreditBizStrategy> strategyMap = new HashMap<>();

    static {
        strategyMap.putAll(ReportCommonHelper.getStrategyMap());
    }

    /**
     * An unknown key gets a new base strategy on each call, which sums limit-use rows instead of
     * querying bills.
     */
    public ICreditBizStrategy getStrategy(String billKey) {
        if (!strategyMap.containsKey(billKey)) {
            return new CreditmBaseStrategy();
        }
        return strategyMap.get(billKey);
    }

}
