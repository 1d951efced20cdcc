/*
 * Maps each of the two constants to a fixed lowercase string code that getValue returns.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信性质：固定、循环
 */
public enum CreditPropEnum {
    FIX("fix"),
    CIRCLE("circle");

    private final String value;

    CreditPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
