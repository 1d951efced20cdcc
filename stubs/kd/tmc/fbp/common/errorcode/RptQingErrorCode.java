// Replacement for the treasury common library's RptQingErrorCode: error codes of report filter checks.
package kd.tmc.fbp.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class RptQingErrorCode {
    /** A custom date range lacks its start or end date. */
    public ErrorCode DEFINEDATE_NULL() {
        return new ErrorCode("DEFINEDATE_NULL",
                ResManager.loadKDString("自定义日期范围的开始日期和结束日期不能为空。", "RptQingErrorCode_0", "tmc-fbp-common"));
    }
}
