// Replacement for the treasury common library's ReportOrgQueryWayEnum: how a report picks its orgs.
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {
    /** 按组织（filter_org），否则按组织视图（filter_orgview） */
    ORG("org");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
