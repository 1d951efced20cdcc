// Replacement for the treasury common library's CreditorTypeEnum: the kind of creditor of a loan.
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    /** 结算中心 */
    SETTLECENTER("settlecenter");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
