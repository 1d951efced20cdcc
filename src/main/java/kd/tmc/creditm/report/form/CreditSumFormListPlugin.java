/*
 * Runs the credit summary report form. It sets the statistic-currency filter from the base
 * currency of the selected organization. Before each query it adds filter items from custom
 * parameters and the model, and reorders the company and bank columns. A query needs a statistic
 * currency. After a successful "viewdetail" operation it builds a filter from the selected row and
 * opens the detail report in a new tab. When the form is opened with showtype "homelink", custom
 * parameters replace the currency, currency unit and organization filters, and the page-cache flag
 * "fromHome" makes beforeQuery do this only once per page.
 */
package kd.tmc.creditm.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.creditm.report.helper.ReportCommonHelper;
import kd.tmc.creditm.report.resource.CreditmReportResourceEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 授信情况汇总表插件类
 */
public class CreditSumFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        // The org's base currency is set first, and the home-link values are written after it, so
        // a currency passed in by a home link wins over the default. Here the statistic currency
        // is read from the custom param key "filter_currency".
        super.initDefaultQueryParam(queryParam);
        // 设置查询条件默认值，本币（统计币种默认默认币别）
        defaultCurrency();
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if ("homelink".equals(customParams.get("showtype"))) {
            this.getModel().setValue("filter_statcurrency", customParams.get("filter_currency"));
            this.getModel().setValue("filter_currencyunit", customParams.get("filter_currencyunit"));
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The "fromHome" flag is stored in the page cache inside this block, so later queries on
        // the same page keep whatever filters the user has since changed instead of re-applying
        // the home-link values.
        if ("homelink".equals(customParams.get("showtype")) && (!Boolean.TRUE.toString().equals(getView().getPageCache().get("fromHome")))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "filter_statcurrency", customParams.get("filter_statcurrency"));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "filter_currencyunit", customParams.get("filter_currencyunit"));
            // The home-link show parameter is expected to carry a filter_org item, and its value
            // is loaded as a single bos_org primary key.
            FilterItemInfo orgItem = formShowParameter.getReportQueryParam().getFilter().getFilterItem("filter_org");
            this.getView().getPageCache().put("fromHome", Boolean.TRUE.toString());
            // 设置查询方式 -- 组织
            this.getModel().setValue("filter_queryway", ReportOrgQueryWayEnum.ORG.getValue());
            // The query way is written to the model and also added to the param's filter, because
            // the param filter for this query was built before the model change.
            param.getFilter().addFilterItem("filter_queryway", ReportOrgQueryWayEnum.ORG.getValue());
            // filter_org holds a collection, so the loaded org objects are wrapped in one before
            // being set.
            DynamicObjectCollection orgs = new DynamicObjectCollection();
            DynamicObject[] objs = TmcDataServiceHelper.load(new Object[]{orgItem.getValue()}, EntityMetadataCache.getDataEntityType("bos_org"));
            Arrays.stream(objs).forEach(v -> orgs.add(v));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "filter_org", orgs);
        }
        // credittype is added on every query, even when the custom param is absent, in which case
        // the value is null.
        param.getFilter().addFilterItem("credittype", customParams.get("filter_credittype"));

        Map<String, QFilter> commFilters = null;
        // commFilters arrives as a Base64 string that deserializes to a map of QFilter. It is
        // applied only when the string is non-empty.
        if (!EmptyUtil.isEmpty(customParams.get("commFilters")))
            commFilters = (Map<String, QFilter>) SerializationUtils.deSerializeFromBase64((String) customParams.get("commFilters"));
        if (null != commFilters)
            param.getFilter().setCommFilter(commFilters);
        // 自定义参数传入的银行ID
        Object bankIds = customParams.get("filter_bank");
        if (EmptyUtil.isNoEmpty(bankIds)) {
            param.getFilter().addFilterItem("bank", bankIds);
        }
        // The dimension is read from the model on every query. It is passed to the query as
        // "statdim" and also decides the column order below.
        String statdim = (String) this.getModel().getValue("filter_statdim");
        param.getFilter().addFilterItem("statdim", statdim);
        // 初始化排序列
        initQueryColumn(statdim);
        param.getCustomParam().put("appid", this.getView().getFormShowParameter().getAppId());
        // The superclass runs last so it sees every filter item added above.
        super.beforeQuery(param);
    }

    /**
     * 根据统计维度，设置表头列动态展示字段，组合字段和授信银行字段排序
     * <ul>
     *     <li>授信银行：授信银行+核算组织</li>
     *     <li>其他：核算组织+授信银行</li>
     * </ul>
     *
     * @param statdim 统计维度(授信银行:bank)
     */
    private void initQueryColumn(String statdim) {
        // The control's own column list is changed in place. Example: columns [x, company, bank,
        // y] with statdim "bank" become [bank, company, x, y]; any other statdim gives [company,
        // bank, x, y].
        ReportList listTable = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        List<AbstractReportColumn> rebuildColumns = new ArrayList<>(columns.size());
        ReportColumn companyColumn = null, bankColumn = null;
        for (AbstractReportColumn column : columns) {
            // Only top-level ReportColumn entries are searched for the "company" and "bank" field
            // keys. Both are expected to be present.
            if (!(column instanceof ReportColumn))
                continue;

            ReportColumn reportColumn = (ReportColumn) column;
            if (reportColumn.getFieldKey().equals("company"))
                companyColumn = reportColumn;
            if (reportColumn.getFieldKey().equals("bank"))
                bankColumn = reportColumn;

        }
        if ("bank".equals(statdim)) {
            rebuildColumns.add(bankColumn);
            rebuildColumns.add(companyColumn);
        } else {
            rebuildColumns.add(companyColumn);
            rebuildColumns.add(bankColumn);
        }

        // The second pass appends every other column in its original order. The contains check
        // keeps the two moved columns from being added twice.
        for (AbstractReportColumn column : columns) {
            if (!rebuildColumns.contains(column)) {
                rebuildColumns.add(column);
            }
        }
        // rebuildColumns is a separate list, so clearing the original before addAll loses nothing.
        columns.clear();
        columns.addAll(rebuildColumns);

    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        // The shared filter checks run first. Returning false from this method stops the query,
        // and the tip shows a localized resource message.
        ReportCommonHelper.verifyQueryFilter(param);

        //报表统计币种：填写项，不能为空；
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_statcurrency"))) {
            this.getView().showTipNotification(CreditmReportResourceEnum.CreditSumFormListPlugin_0.loadKDString());
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            // 统计维度联动查询
            case "filter_statdim":
                // Changing the dimension reruns the query at once, so the column order and
                // grouping follow the new value.
                search();
                break;
            case "filter_queryway":
            case "filter_org":
            case "filter_orgview": {
                // 组织、查询方式、当前所属组织切换，联动设置本币（统计币种默认默认币别）
                defaultCurrency();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 本币（统计币种默认默认币别）
     */
    private void defaultCurrency() {
        // With the ORG query way, the first selected org decides the currency, and each collection
        // row holds its org under "fbasedataid". Otherwise the root org id of the selected org
        // view, a string, is parsed into a Long. If no id is found, or the org has no base
        // currency, filter_statcurrency keeps its current value.
        Long orgId = null;
        String queryWay = (String) this.getModel().getValue("filter_queryway");
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
            DynamicObjectCollection companys = (DynamicObjectCollection) this.getModel().getValue("filter_org");
            if (EmptyUtil.isNoEmpty(companys)) {
                orgId = ((DynamicObject) companys.get(0).get("fbasedataid")).getLong("id");
            }
        } else {
            DynamicObject orgView = (DynamicObject) this.getModel().getValue("filter_orgview");
            if (EmptyUtil.isNoEmpty(orgView)) {
                String orgRootId = TmcOrgDataHelper.getOrgRootId(orgView.getLong("id"));
                if (EmptyUtil.isNotBlank(orgRootId)) {
                    orgId = Long.valueOf(orgRootId);
                }
            }
        }
        if (EmptyUtil.isNoEmpty(orgId)) {
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(orgId);
            if (EmptyUtil.isNoEmpty(baseCurrency)) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "filter_statcurrency", baseCurrency.getPkValue());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        // Only a successful viewdetail operation opens the detail report. The row used is the
        // current row of reportlistap.
        if (opKey.equals("viewdetail") && evt.getOperationResult().isSuccess()) {
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            IReportListModel reportModel = reportList.getReportModel();
            int rowIdx = this.getView().getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = reportModel.getRowData(rowIdx);
            // queryFilter is the live filter of the current query, and the steps below change it.
            // Base-data values are swapped for ids: a credit_currency item holding currencies with
            // ids 1 and 2 becomes Object[]{1L, 2L}.
            ReportQueryParam queryParam = this.getQueryParam();
            FilterInfo queryFilter = queryParam.getFilter();
            FilterInfo toDetailFilter = new FilterInfo();
            boolean isincludeclose = (Boolean) getModel().getValue("filter_isincludeclose");
            String statdim = (String) this.getModel().getValue("filter_statdim");
            // sumlevel chooses how the detail filter is built. With 0 the filter is narrowed to
            // the row's dates, currency and company. With 1 it depends on statdim. With 2 the
            // whole query filter is reused. Any other case leaves the detail filter empty.
            Integer sumlevel = (Integer) rowData.get("sumlevel");
            FilterItemInfo creditCurr = queryFilter.getFilterItem("credit_currency");
            if (creditCurr != null && creditCurr.getValue() != null) {
                DynamicObjectCollection currs = (DynamicObjectCollection) creditCurr.getValue();
                queryFilter.getFilterItems().remove(creditCurr);
                queryFilter.addFilterItem("credit_currency", currs.stream().map(o -> o.getLong("id")).toArray());
            }
            setFilterInfo(queryFilter, "filter_orgview");
            setFilterInfo(queryFilter, "filter_statcurrency");
            // 按当前行的日期、币种和组织过滤
            if (0 == sumlevel) {
                // These items are skipped when copying because they are added again below with
                // values from the row. The copied items are the same FilterItemInfo objects as in
                // queryFilter, not copies.
                List resetList = Arrays.asList("startdateranges", "startdateranges_startdate", "startdateranges_enddate", "filter_statcurrency",
                        "enddateranges", "enddateranges_startdate", "enddateranges_enddate", "credit_currency",
                        "filter_queryway", "filter_org", "filter_orgview");
                for (FilterItemInfo item :
                        queryFilter.getFilterItems()) {
                    if (resetList.contains(item.getPropName())) {
                        continue;
                    }
                    toDetailFilter.getFilterItems().add(item);
                }

                // 日期区间 自定义 开始日期 = 明细的开始日期; 结束
                Date startDate = rowData.getDate("startdate");
                Date endDate = rowData.getDate("enddate");
                // Each date range is set to "custom" with both bounds equal to the row's date. For
                // example, a row starting on day D gives a start-date range from D to D.
                toDetailFilter.addFilterItem("startdateranges", "custom");
                toDetailFilter.addFilterItem("startdateranges_startdate", startDate);
                toDetailFilter.addFilterItem("startdateranges_enddate", startDate);
                toDetailFilter.addFilterItem("enddateranges", "custom");
                toDetailFilter.addFilterItem("enddateranges_startdate", endDate);
                toDetailFilter.addFilterItem("enddateranges_enddate", endDate);
                // 本币
                DynamicObject currency = rowData.getDynamicObject("currencyid");
                // A row with no currency passes id 0L.
                toDetailFilter.addFilterItem("credit_currency", new Object[]{currency != null ? currency.getLong("id") : 0L});
                // 查询方式为组织
                toDetailFilter.addFilterItem("filter_queryway", ReportOrgQueryWayEnum.ORG.getValue());
                // 核算组织
                Long companyid = rowData.getLong("companyid");
                toDetailFilter.addFilterItem("filter_org", new Object[]{companyid});
            }
            if (1 == sumlevel) {
                //统计维度：组合；核算组织；小计；
                if ("companybank".equals(statdim)) {
                    // For companybank, only the org-related items are replaced, by the row's
                    // company with the ORG query way. All other items are shared with queryFilter.
                    // A statdim other than companybank or bank leaves the detail filter empty.
                    List<String> resetList = Arrays.asList("filter_queryway", "filter_org", "filter_orgview");
                    // 查询方式为组织
                    toDetailFilter.addFilterItem("filter_queryway", ReportOrgQueryWayEnum.ORG.getValue());
                    // 核算组织
                    Long companyid = rowData.getLong("companyid");
                    toDetailFilter.addFilterItem("filter_org", new Object[]{companyid});
                    for (FilterItemInfo item :
                            queryFilter.getFilterItems()) {
                        if (resetList.contains(item.getPropName())) {
                            continue;
                        }
                        toDetailFilter.getFilterItems().add(item);
                    }
                }
                //统计维度：授信银行；小计；
                if ("bank".equals(statdim)) {
                    // This is the same object as queryFilter, so the loop below also changes the
                    // current query's own items.
                    toDetailFilter = queryFilter;
                }
            }
            if (2 == sumlevel) {
                toDetailFilter = queryFilter;

            }

            // 明细不进行汇总
            for (FilterItemInfo item : toDetailFilter.getFilterItems()) {
                // The detail report is always opened with subtotal and total turned off. Because
                // items can be shared, this also changes the matching items in queryFilter.
                if ("filter_isshowsubtotal".equals(item.getPropName()) || "filter_isshowtotal".equals(item.getPropName())) {
                    item.setValue(false);
                }
            }

            // The detail form cfm_creditdetailrpt receives the row's credit type and bank ids and
            // the include-closed flag. It also gets the detail filter serialized to Base64, and it
            // opens as a new main tab.
            ReportShowParameter param = new ReportShowParameter();

            param.getCustomParams().put("isincludeclose", isincludeclose);
            param.getCustomParams().put("isincludeallreleas", false);
            param.getCustomParams().put("statdim", statdim);
            param.getCustomParams().put("credittypeid", rowData.getString("credittypeid"));
            param.getCustomParams().put("bankid", (rowData.getString("bankid")));
            param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(toDetailFilter));
            param.setFormId("cfm_creditdetailrpt");
            //弹出明细

            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }

    private void setFilterInfo(FilterInfo queryFilter, String column) {
        // Swaps a base-data value in the filter for its id. The item is removed and added again,
        // so it moves to the end of the filter's items. A missing item or null value leaves the
        // filter unchanged.
        FilterItemInfo item = queryFilter.getFilterItem(column);
        if (item != null && item.getValue() != null) {
            DynamicObject value = (DynamicObject) item.getValue();
            queryFilter.getFilterItems().remove(item);
            queryFilter.addFilterItem(column, value != null ? value.getLong("id") : 0L);
        }
    }

    private void search() {
        // Starts the filter panel's search, which runs the report query again.
        ReportFilter rptFilter = this.getControl("reportfilterap");
        rptFilter.search();
    }

}
