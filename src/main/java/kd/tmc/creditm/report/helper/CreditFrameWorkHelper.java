/*
 * Prepares credit-limit rows for report tabs that show either ordinary credit limits or framework
 * main items. getLimitDs swaps a framework dataset for the ordinary limits those items use.
 * getLimitFrameNotChildren rolls the used and pre-used amounts of child items up to their
 * top-level main item and adds an available amount. It does this by summing usage per framework
 * value, mapping each value to its top-level item through getCreditLimitDs and getFirstFrameId,
 * re-summing, and joining the sums onto the top-level items.
 */
package kd.tmc.creditm.report.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditFrameWorkHelper {
    /**
     * 表框架页签下，获取主项所使用的授信额度
     *
     * @param limitOrFrameWorkDs 授信或者表框架数据
     * @param isFrameWork        是否是表框架页签
     * @param selFields          查询字段
     * @return DataSet
     */
    public static DataSet getLimitDs(DataSet limitOrFrameWorkDs, boolean isFrameWork, String selFields) {
        // Only the framework tab with data is resolved; on the limit tab, or with an empty input,
        // the dataset is returned unchanged.
        if (isFrameWork && !limitOrFrameWorkDs.isEmpty()) {
            Set<Long> frameWorkIds = ReportCommonHelper.getDsIds(limitOrFrameWorkDs, "id");
            // If no limit ids come back, the framework dataset itself is returned.
            Set<Long> limitIds = CreditFrameworkHelper.getFrameWorkUse(frameWorkIds, new HashSet<>(), true);
            if (EmptyUtil.isNoEmpty(limitIds)) {
                // isframework = "0" keeps ordinary limits and leaves out framework records.
                QFilter limitFilter = new QFilter("id", "in", limitIds).and("isframework", "=", "0");
                limitOrFrameWorkDs = QueryServiceHelper.queryDataSet("CreditAmountDetailDataListPluginFrame", "cfm_creditlimit", selFields, new QFilter[]{limitFilter}, "");
            }
        }
        return limitOrFrameWorkDs;

    }

    /**
     * 将子级授信的已使用金额、预使用金额汇总到一级主项上，并计算可用金额
     *
     * @param limitOrFrameWorkDatas 全部的授信或者表框架主项
     * @param creditLimitDs         授信或者表框架使用金额
     * @param isFrameWork           是否是表框架页签
     * @return DataSet
     */
    public static DataSet getLimitFrameNotChildren(DataSet limitOrFrameWorkDatas, DataSet creditLimitDs, boolean isFrameWork) {
        // Null or empty input skips all aggregation and returns creditLimitDs as it is, without an
        // avaramt column.
        if (limitOrFrameWorkDatas == null || limitOrFrameWorkDatas.isEmpty() || creditLimitDs == null || creditLimitDs.isEmpty()) {
            return creditLimitDs;
        }
        if (isFrameWork) {
            Set<Long> sframeWorkIds = ReportCommonHelper.getDsIds(limitOrFrameWorkDatas, "id");
            // Top-level items have framework 0 or a parent that is not loaded. Example: with ids
            // {1,2,3}, item 1 (framework 0) and item 3 (framework 9) are top-level, and item 2
            // (framework 1) is a child. copy() lets the source be read again by the child filter
            // below.
            DataSet frameWorkDs = limitOrFrameWorkDatas.copy().filter("framework=0 or framework not in (" + sframeWorkIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")");
            // 子级授信
            DataSet childFrameDs = limitOrFrameWorkDatas.filter("framework in (" + sframeWorkIds.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")");
            // 按主项汇总已使用金额/预使用金额
            DataSet limitGroupFrame = creditLimitDs.groupBy(new String[]{"framework"}).sum("useamt").sum("preuseamt").finish();
            if (!childFrameDs.isEmpty()) {
                // Maps each child id to its direct parent id.
                Map<Long, Long> frameToLimitMap = new HashMap<>(8);
                for (Row childFrame : childFrameDs) {
                    frameToLimitMap.put(childFrame.getLong("id"), childFrame.getLong("framework"));
                }
                //所有的第一级的主项
                Set<Long> frameIds = ReportCommonHelper.getDsIds(frameWorkDs, "id");
                // The copy leaves limitGroupFrame readable for the join on the next line.
                DataSet limitGroupFrameTemp = getCreditLimitDs(limitGroupFrame.copy(), frameToLimitMap, frameIds);
                // A row whose framework resolves to a top-level item takes that item's id, and any
                // other row keeps its own framework. Example: a row with framework 5 and useamt
                // 100, where 5→2→1, becomes framework 1.
                limitGroupFrame = limitGroupFrame.leftJoin(limitGroupFrameTemp).on("framework", "frameworkid").select(new String[]{"useamt", "preuseamt"}, new String[]{"case when limitid is null then framework else limitid end framework"}).finish();
                // Re-summing leaves one row per top-level id that holds its own usage plus that of
                // all its descendants.
                limitGroupFrame = limitGroupFrame.groupBy(new String[]{"framework"}).sum("useamt").sum("preuseamt").finish();
            }
            // The old amount columns are dropped so the joined sums take their names.
            frameWorkDs = frameWorkDs.removeFields(new String[]{"useamt", "preuseamt", "avaramt"});
            // The left join keeps top-level items that have no usage; their amounts are null until
            // the zeroing below.
            creditLimitDs = frameWorkDs.leftJoin(limitGroupFrame).on("id", "framework").select(frameWorkDs.getRowMeta().getFieldNames(), new String[]{"useamt", "preuseamt"}).finish();
        }
        // Nulls become 0 before avaramt = totalamt - useamt - preuseamt is derived. Example: 1000
        // - 300 - 200 = 500.
        return creditLimitDs.updateField("useamt", "case when useamt is null then 0 else useamt end")
                .updateField("preuseamt", "case when preuseamt is null then 0 else preuseamt end")
                .addField("totalamt-useamt-preuseamt", "avaramt");
    }


    /**
     * Produces a (frameworkid, limitid) pair for each grouped framework value. limitid is null
     * when the value is not a child in the map, for example a top-level id, so the join then keeps
     * the original framework.
     */
    private static DataSet getCreditLimitDs(DataSet limitGroupFrameDs, Map<Long, Long> frameToLimitMap, Set<Long> frameIds) {
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("frameworkid", DataType.LongType));
        field.add(new Field("limitid", DataType.LongType));
        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("creditLimitds");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        for (Row row : limitGroupFrameDs) {
            Long frameId = row.getLong("framework");
            Long firstFrameId = getFirstFrameId(frameToLimitMap, frameIds, frameId);
            dsBuilder.append(new Object[]{frameId, firstFrameId});
        }
        return dsBuilder.build();
    }

    /**
     * 当有父级的 父级不在一级的情况下，继续往父级查找，父级中在一级的中，从而找到一级的主项
     *
     * @param frameToLimitMap 父级授信
     * @param frameIds        一级主项
     * @param sframeId        子级授信
     * @return 一级主项
     */
    private static Long getFirstFrameId(Map<Long, Long> frameToLimitMap, Set<Long> frameIds, long sframeId) {
        // Follows parent links until a parent lies in frameIds. Example: with map {5→2, 2→1} and
        // frameIds {1}, id 5 gives 2, which is not top-level, and 2 gives 1, which is returned. If
        // an id has no parent entry, the result is null.
        Long frameId = frameToLimitMap.get(sframeId);
        if (EmptyUtil.isEmpty(frameId)) {
            return frameId;
        }
        if (frameIds.contains(frameId)) {
            return frameId;
        } else {
            return getFirstFrameId(frameToLimitMap, frameIds, frameId);
        }
    }
}
