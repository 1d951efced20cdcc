/*
 * Names the kinds of change to a credit use, each carrying the string code getValue returns.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信占用的变更类型
 */
public enum UseCreditChangeTypeEnum {
    LOCK("lock");

    private final String value;

    UseCreditChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
