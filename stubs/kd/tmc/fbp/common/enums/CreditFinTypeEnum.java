// Replacement for the treasury common library's CreditFinTypeEnum: the entity a credit counterparty comes from.
package kd.tmc.fbp.common.enums;

public enum CreditFinTypeEnum {
    /** 金融机构 */
    FINORG("bd_finorginfo"),
    /** 内部组织 */
    ORG("bos_org");

    private final String value;

    CreditFinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
