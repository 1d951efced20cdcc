// Replacement for the treasury common library's TmcOrgDataHelper: org views and their roots.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcOrgDataHelper {
    private TmcOrgDataHelper() {
    }

    /** The root org id of the org view (bos_org_viewschema `rootorg`) as text, or null. */
    public static String getOrgRootId(long orgViewId) {
        DynamicObject view = BusinessDataServiceHelper.loadSingle(orgViewId, "bos_org_viewschema");
        long root = view == null ? 0L : view.getLong("rootorg");
        return root == 0L ? null : String.valueOf(root);
    }
}
