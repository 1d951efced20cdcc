// Replacement for the treasury common library's BillStatusEnum: the platform's bill status letters.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C"),
    /** 已处理 */
    HANDLE("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
