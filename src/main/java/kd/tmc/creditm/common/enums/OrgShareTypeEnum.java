/*
 * Pairs each of the two share modes with a fixed lowercase string code that getValue returns.
 */
package kd.tmc.creditm.common.enums;

/**
 * 集团授信的共享方式：指定共享、向下共享
 */
public enum OrgShareTypeEnum {
    APPOINTSHARE("appointshare"),
    DOWNSHARE("downshare");

    private final String value;

    OrgShareTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
