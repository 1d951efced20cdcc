/*
 * Gathers ids of cfm_creditlimit rows filed under the given frameworks into the caller's set,
 * treating rows flagged isframework as the next level and, when deep, recursing level by level.
 */
package kd.tmc.creditm.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CreditFrameworkHelper {

    /**
     * 获取表框架下所使用的授信额度
     *
     * @param frameWorkIds 表框架
     * @param limitIds     收集的授信额度
     * @param isDeep       是否向下查找子级表框架
     * @return 授信额度
     */
    public static Set<Long> getFrameWorkUse(Set<Long> frameWorkIds, Set<Long> limitIds, boolean isDeep) {
        if (frameWorkIds == null || frameWorkIds.isEmpty()) {
            // Base case of the recursion: an empty level returns the caller's set, which every
            // level fills and returns in place rather than copying.
            return limitIds;
        }
        Set<Long> childFrameWorkIds = new HashSet<>(8);
        QFilter filter = new QFilter("framework", "in", frameWorkIds);
        for (DynamicObject limit : QueryServiceHelper.query("cfm_creditlimit", "id,isframework", new QFilter[]{filter})) {
            if (limit.getBoolean("isframework")) {
                childFrameWorkIds.add(limit.getLong("id"));
            } else {
                limitIds.add(limit.getLong("id"));
            }
        }
        if (isDeep) {
            // Drops this level's own ids so that a framework filed under itself is not searched
            // again.
            childFrameWorkIds.removeAll(frameWorkIds);
            getFrameWorkUse(childFrameWorkIds, limitIds, true);
        }
        return limitIds;
    }
}
