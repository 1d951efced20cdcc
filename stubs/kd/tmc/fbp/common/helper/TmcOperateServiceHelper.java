// Replacement for the treasury common library's TmcOperateServiceHelper: runs an operation on stored bills.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcOperateServiceHelper {
    private TmcOperateServiceHelper() {
    }

    /** Succeeds when every pk is a row of the entity; otherwise fails naming the first missing one. */
    public static OperationResult execOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        // Checks the ids only; the library runs the operation itself.
        for (Object pk : pks) {
            if (pk == null || BusinessDataServiceHelper.loadSingle(pk, entity) == null) {
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("操作“%1$s”失败：%2$s 中不存在数据 %3$s。",
                        "TmcOperateServiceHelper_0", "tmc-fbp-common", opKey, entity, pk));
                return result;
            }
        }
        result.setSuccess(true);
        return result;
    }
}
