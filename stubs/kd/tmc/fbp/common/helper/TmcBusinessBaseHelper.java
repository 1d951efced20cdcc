// Replacement for the treasury common library's TmcBusinessBaseHelper: base data of business orgs.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcBusinessBaseHelper {
    private TmcBusinessBaseHelper() {
    }

    /** The base currency (bd_currency object) of the org, or null. */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}
