/*
 * Drives the credit amount summary tree report form. It caps the date filter at today and keeps
 * the subtotal and display-type filters in step with the chosen statistics dimension. Before each
 * query it passes the bank level and the dimension into the filter and relabels the report
 * columns. setFilterConditionByStatdim runs both after data binding and whenever filter_statdim
 * changes, so the two dependent filters follow the dimension either way. The querydetail toolbar
 * item copies the current filter values into custom parameters and opens the
 * creditm_limitdetailrpt report in a new main tab.
 */
package kd.tmc.creditm.report.form;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.creditm.report.resource.CreditmReportResourceEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditAmountSumFormPlugin extends AbstractReportFormPlugin {

    /**
     * Listens for toolbarap item clicks so that itemClick receives the querydetail button.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Caps the date picker at the current date so no future date can be chosen for the report.
        DateEdit filterDate = (DateEdit) getView().getControl("filter_date");
        filterDate.setMaxDate(DateUtils.getCurrentDate());

        // 设置过滤条件
        setFilterConditionByStatdim();
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // 以树形方式展示报表
        event.setTreeReportList(true);
    }

    /**
     * Returns the helper's result, so a query runs only when statistics currency, statistics
     * dimension and date all pass the required-input check.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return TmcViewInputHelper.checkMustInput(getView(), getModel(), false,
                "filter_statcurrency", "filter_statdim", "filter_date");
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        super.beforeQuery(param);

        // 银行级别
        param.getFilter().addFilterItem("banklevel", getModel().getValue("banklevel"));

        // 统计维度
        String statdim = (String) getModel().getValue("filter_statdim");
        // Hands the dimension to the query side under the key statdim; the same value drives the
        // caption choice below.
        param.getFilter().addFilterItem("statdim", statdim);

        String statDim = (String) getModel().getValue("filter_statdim");
        // The first column defaults to the credit subject caption. The bank dimension swaps it to
        // credit institution and the currency dimension swaps it to currency, while any other
        // value keeps the default. Example: filter_statdim "bank" gives the orgname column the
        // text loaded under key CreditAmountSumFormPlugin_1.
        LocaleString caption = new LocaleString(ResManager.loadKDString("授信主体", "CreditAmountSumFormPlugin_0", "tmc-creditm-report", new Object[0]));
        if ("bank".equals(statDim)) {
            caption = new LocaleString(ResManager.loadKDString("授信机构", "CreditAmountSumFormPlugin_1", "tmc-creditm-report", new Object[0]));
        } else if ("currency".equals(statDim)) {
            caption = new LocaleString(ResManager.loadKDString("币种", "CreditAmountSumFormPlugin_2", "tmc-creditm-report", new Object[0]));
        }

        ReportList listTable = (ReportList) getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        Iterator<AbstractReportColumn> iterator = columns.iterator();
        // These six amount columns get a caption prefix when the framework filter is on.
        List<String> colums = Arrays.asList("useamt","preuseamt","avaramt","avaramt_report","useamt_report","preuseamt_report");
        // The flag is read once before the loop, so every column sees the same value.
        boolean isFrameWork = (boolean) getModel().getValue("filter_isframework");

        while(iterator.hasNext()) {
            AbstractReportColumn column = iterator.next();
            // Only ReportColumn carries a field key; other column kinds pass through the loop
            // unchanged.
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn)column).getFieldKey();
                if ("orgname".equals(fieldKey)) {
                    column.setCaption(caption);
                }
                // With the framework flag on, each of the six amount columns keeps its current
                // caption with the resource text placed in front of it.
                if(isFrameWork && colums.contains(fieldKey)) {
                    column.setCaption(new LocaleString(CreditmReportResourceEnum.CreditAmountSumFormPlugin_0.loadKDString() + column.getCaption().getLocaleValue()));
                }

                // 如果是按照币种统计，需要隐藏币种维度
                if ("currency".equals(statDim) && "currency".equals(((ReportColumn)column).getFieldKey())) {
                    ((ReportColumn)column).setHide(true);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the querydetail item is handled here; every other item goes only to the superclass.
        if ("querydetail".equals(evt.getItemKey())) {
            // The drill-down requires only the statistics currency, fewer fields than verifyQuery
            // demands.
            boolean checkRes = TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "filter_statcurrency");
            if (!checkRes) {
                return;
            }
            DynamicObject companyView = (DynamicObject) getModel().getValue("filter_orgview");
            ReportShowParameter param = new ReportShowParameter();
            param.getCustomParams().put("querydetail", true);
            param.getCustomParams().put("filter_queryway", getModel().getValue("filter_queryway"));
            // Base-data filters are passed as primary keys rather than whole objects, and an empty
            // org view is passed as null.
            param.getCustomParams().put("filter_orgview", (EmptyUtil.isNoEmpty(companyView) ? companyView.getPkValue() : null));
            param.getCustomParams().put("filter_banktype", getModel().getValue("filter_banktype"));
            param.getCustomParams().put("filter_date", getModel().getValue("filter_date"));

            // Each multi-select filter becomes a set of the ids of its fbasedataid rows. The key
            // is put only when the collection is non-empty, so an empty selection leaves it absent
            // instead of mapping it to an empty set. Example: selected orgs with ids 10, 20 and 10
            // give filter_org = {10, 20}.
            DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("filter_org");
            if (!EmptyUtil.isNoEmpty(orgs)) {
            } else {
                Set<Long> orgIds = orgs.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                param.getCustomParams().put("filter_org", orgIds);
            }
            DynamicObjectCollection banks = (DynamicObjectCollection) getModel().getValue("filter_bank");
            if (!EmptyUtil.isNoEmpty(banks)) {
            } else {
                Set<Long> bankIds = banks.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                param.getCustomParams().put("filter_bank", bankIds);
            }
            DynamicObjectCollection bankOrgs = (DynamicObjectCollection) getModel().getValue("filter_company");
            if (!EmptyUtil.isNoEmpty(bankOrgs)) {
            } else {
                Set<Long> bankOrgIds = bankOrgs.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                param.getCustomParams().put("filter_company", bankOrgIds);
            }
            DynamicObjectCollection currencys = (DynamicObjectCollection) getModel().getValue("filter_currency");
            if (!EmptyUtil.isNoEmpty(currencys)) {
            } else {
                Set<Long> currencyIds = currencys.stream().map(row -> row.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                param.getCustomParams().put("filter_currency", currencyIds);
            }
            param.getCustomParams().put("filter_isclose", getModel().getValue("filter_isclose"));
            param.getCustomParams().put("filter_isframework", getModel().getValue("filter_isframework"));
            param.getCustomParams().put("filter_statdim", getModel().getValue("filter_statdim"));
            // The statistics currency is put as its primary key, and only when one is set.
            DynamicObject currency = (DynamicObject) getModel().getValue("filter_statcurrency");
            if (EmptyUtil.isNoEmpty(currency)) {
                param.getCustomParams().put("filter_statcurrency", currency.getPkValue());
            }
            param.getCustomParams().put("filter_currencyunit", getModel().getValue("filter_currencyunit"));
            // The detail report opens as a separate main tab rather than replacing this form.
            param.setFormId("creditm_limitdetailrpt");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            this.getView().showForm(param);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the statistics dimension is acted on; every other property change falls to the
        // empty default.
        String name = e.getProperty().getName();
        switch (name) {
            case "filter_statdim":
                setFilterConditionByStatdim();
                break;
            default:
                break;
        }
    }

    /**
     * Maps the dimension to the two display filters. org turns subtotals on with step display, and
     * bank and currency turn them off with tile display. Any other value leaves both filters as
     * they are.
     */
    private void setFilterConditionByStatdim() {
        String statdim = (String) getModel().getValue("filter_statdim");
        switch (statdim) {
            case "org" :
                getModel().setValue("filter_isshowsubtotal", true);
                getModel().setValue("filter_showttype", "step");
                break;
            case "bank" :
            case "currency" :
                getModel().setValue("filter_isshowsubtotal", false);
                getModel().setValue("filter_showttype", "tile");
                break;
            default:
                break;
        }
    }

}
