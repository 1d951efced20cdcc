// Replacement for the treasury common library's RptDateRangeEnum: the date-range choices of report filters.
package kd.tmc.fbp.common.enums;

public enum RptDateRangeEnum {
    /** 自定义（开始、结束日期由 <key>_startdate / <key>_enddate 给出） */
    CUSTOM("custom");

    private final String value;

    RptDateRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
