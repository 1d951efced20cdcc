/*
 * Supplies localized messages for the credit report plugins: each constant pairs a default Chinese
 * text with its resource key, and the load methods return the text for the current language,
 * optionally filling placeholders.
 */
package kd.tmc.creditm.report.resource;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/*
 存放各模块插件的多语言资源的描述
 */
public enum CreditmReportResourceEnum{

    CreditSumFormListPlugin_0(new LangBridge("统计币种不能为空。","CreditSumFormListPlugin_0")),
    CreditlimitCompareResultForm_0(new LangBridge("操作成功。","CreditlimitCompareResultForm_0")),
    CreditAmountSumFormPlugin_0(new LangBridge("债务","CreditAmountSumFormPlugin_0")),
    CreditDistributionFormPlugin_1(new LangBridge("资金组织视图[%s]配置异常，请检查。","CreditDistributionFormPlugin_1")),
    CreditDistributionFormPlugin_2(new LangBridge("资金组织视图对应的组织为空。", "CreditDistributionFormPlugin_2")),
    CreditDistributionFormPlugin_3(new LangBridge("请选择统计币种。", "CreditDistributionFormPlugin_3"));

    private LangBridge bridge;

    CreditmReportResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }

    public String loadKDString(){
        return bridge.loadKDString();
    }

    /**
     * Arguments fill placeholders through String.format, so CreditDistributionFormPlugin_1 with
     * "X" yields the view name inside the brackets.
     */
    public String loadKDString(Object... args){
        return String.format(bridge.loadKDString(), args);
    }


    private static class LangBridge extends MultiLangEnumBridge{

        /**
         * Every constant passes this one project name, so all resource keys resolve within it.
         */
        private static final String TMC_CREDITM_REPORTPLUGIN = "tmc-creditm-report";

        public LangBridge(String description, String resourceID) {
            super(description, resourceID, TMC_CREDITM_REPORTPLUGIN);
        }

    }

}
