/*
 * Tests the credit sum report, which groups limits by bank and then company (or by company and
 * then bank), with type rows, a subtotal per group and a grand total. The tests also cover the
 * viewdetail operation, which opens the credit detail report filtered to one row. The store is
 * reloaded per test, and views are opened from a shared runtime with a parameter map or a
 * ReportShowParameter. labels flattens each row to first|second|type plus the available amount,
 * ordered by the first visible column; bills reads source bill numbers from a detail view; amount
 * checks reuse CreditDetailTest.assertAmounts.
 */
package kd.tmc.creditm.report;

import static kd.tmc.creditm.report.CreditDetailTest.assertAmounts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.MemoryStore;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.FormView;
import kd.bos.mvc.ShownForm;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;

/** Credit sum (cfm_creditsumrpt) and its drill-down into the credit detail. */
class CreditSumTest {
    private FormRuntime runtime;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        MemoryStore.load("example/data/common.json");
        MemoryStore.load("example/data/credit.json");
        runtime = new FormRuntime();
    }

    @Test
    void totalsPerBankAndDetailOfARow() {
        FormView view = runtime.open("cfm_creditsumrpt", new HashMap<>());
        view.setValue("filter_org", new Object[]{102L, 103L});
        view.search();
        assertEquals(12, view.getRows().size());
        // Row 1 is the type row of the USD limit: totalamt keeps the limit currency's 500, while
        // the _report fields are in statistic currency 1 (500 x 7 = 3500, and 3500 - 700 = 2800).
        DynamicObject usd = view.getRows().get(1);
        assertEquals("民生村镇银行|华东公司|保函", label(usd));
        assertEquals("美元", usd.getString("currency"));
        assertEquals(1L, usd.getDynamicObject("statcurrency").getPkValue());
        assertAmounts(usd, "totalamt 500", "totalamt_report 3500", "useamt_report 700", "avaramt_report 2800");
        // child type entry: available 550 capped by its parent entry's 450
        assertAmounts(view.getRows().get(9), "totalamt_report 800", "useamt_report 150", "preuseamt_report 100",
                "avaramt_report 450");
        DynamicObject total = view.getRows().get(11);
        assertEquals("合计", total.getString("bank"));
        // avaramt_report 6400 is the sum of the group totals 2800, 2400, 750 and 450, not 8800
        // less the used amounts, because of capped entries such as row 9.
        assertAmounts(total, "totalamt_report 8800", "useamt_report 1800", "preuseamt_report 100", "avaramt_report 6400");

        // Drilling into row 1 is expected to show only that limit's use GL-30512.
        view.doOperation("viewdetail", 1);
        FormView detail = view.getShownForms().get(0).view;
        assertEquals(Collections.singletonList("GL-30512"), bills(detail));
    }

    @Test
    void typeTotalRowsSubtotalsAndOrderPerDimension() {
        FormView view = runtime.open("cfm_creditsumrpt", new HashMap<>());
        view.setValue("filter_org", new Object[]{102L, 103L});
        view.search();
        // Each company group opens with a group-total row followed by its type rows (1300 with no
        // type plus 1100 gives 2400), and then come bank subtotals (2400 + 750 + 450 = 3600) and
        // the grand total.
        assertEquals(Arrays.asList("民生村镇银行|华东公司|总额 2800", "民生村镇银行|华东公司|保函 2800", "民生村镇银行|小计| 2800",
                "工商银行|华南公司|总额 2400", "工商银行|华南公司| 1300", "工商银行|华南公司|流动资金贷款 1100",
                "工商银行|华东公司|总额 750", "工商银行|华东公司|流动资金贷款 750",
                "工商银行|华东公司|总额 450", "工商银行|华东公司|流动资金贷款 450",
                "工商银行|小计| 3600", "合计|| 6400"), labels(view));
        // On the group-total row, totalamt equals totalamt_report.
        assertAmounts(view.getRows().get(3), "totalamt 3500", "totalamt_report 3500", "useamt_report 700");

        // No search follows; the dimension change alone puts company first and regroups the rows,
        // so the second company's subtotal is 2800 + 750 + 450 = 4000.
        view.setValue("filter_statdim", "companybank");
        assertEquals("company", view.getVisibleColumns().get(0).getFieldKey());
        assertEquals(Arrays.asList("华南公司|工商银行|总额 2400", "华南公司|工商银行| 1300", "华南公司|工商银行|流动资金贷款 1100",
                "华南公司|小计| 2400", "华东公司|民生村镇银行|总额 2800", "华东公司|民生村镇银行|保函 2800",
                "华东公司|工商银行|总额 750", "华东公司|工商银行|流动资金贷款 750",
                "华东公司|工商银行|总额 450", "华东公司|工商银行|流动资金贷款 450",
                "华东公司|小计| 4000", "合计|| 6400"), labels(view));
    }

    @Test
    void downShareEntryTakesOnlyItsOwnOrgs() {
        MemoryStore.clear();
        MemoryStore.load("example/data/common.json");
        MemoryStore.load("src/test/resources/downshare.json");
        FormView view = runtime.open("cfm_creditsumrpt", new HashMap<>());
        view.setValue("filter_org", new Object[]{102L, 103L});
        view.search();
        // DS-90101: entry 102 (600) and entry 103 (400); DS-90201 (500) of the group org reaches 华东公司
        assertEquals(Arrays.asList("招商银行|华南公司|总额 200", "招商银行|华南公司|保函 200", "招商银行|华东公司|总额 950",
                "招商银行|华东公司|保函 950", "招商银行|小计| 1150", "合计|| 1150"), labels(view));
        // Entry 103's row: 400 total and 200 used, leaving the 200 shown in its label.
        assertAmounts(view.getRows().get(0), "totalamt_report 400", "useamt_report 200");
    }

    @Test
    void statCurrencyDefaultsToTheOrgsBaseCurrency() {
        FormView view = runtime.open("cfm_creditsumrpt", new HashMap<>());
        // With no org selected the statistic currency is empty, and the search only shows a tip.
        view.search();
        assertEquals(Collections.singletonList("tip: 统计币种不能为空。"), view.getNotifications());
        assertTrue(view.getRows().isEmpty());

        // Choosing an org fills the statistic currency with that org's base currency.
        view.setValue("filter_org", new Object[]{103L});
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("filter_statcurrency")).getPkValue());
        view.setValue("filter_statcurrency", 2L);
        view.setValue("filter_queryway", "orgview");
        view.setValue("filter_orgview", 111L);
        // Switching to an org-view query resets the currency to the view org's base currency,
        // overriding the 2 chosen just before.
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("filter_statcurrency")).getPkValue());
    }

    @Test
    void homePageParameters() {
        ReportShowParameter home = new ReportShowParameter();
        home.setFormId("cfm_creditsumrpt");
        home.getCustomParams().put("showtype", "homelink");
        home.getCustomParams().put("filter_currency", 1L);
        home.getCustomParams().put("filter_statcurrency", 1L);
        // Currency unit 1000 divides the shown amounts, so 2400 appears as 2.4.
        home.getCustomParams().put("filter_currencyunit", "1000");
        Map<String, QFilter> commFilters = new HashMap<>();
        commFilters.put("cfm_creditlimit", new QFilter("number", "=", "CL-30201"));
        // The common filters are a map from entity to QFilter, serialized to Base64 and
        // restricting cfm_creditlimit to limit CL-30201.
        home.getCustomParams().put("commFilters", SerializationUtils.serializeToBase64(commFilters));
        // The org comes through the report query parameter rather than through setValue.
        home.getReportQueryParam().getFilter().addFilterItem("filter_org", 103L);
        FormView view = runtime.open(home);
        view.search();
        assertEquals(Arrays.asList("工商银行|华南公司|总额 2.4", "工商银行|华南公司| 1.3", "工商银行|华南公司|流动资金贷款 1.1",
                "工商银行|小计| 2.4", "合计|| 2.4"), labels(view));
        // The home page's common filter and org both end up in the view's own query parameter.
        assertNotNull(view.getQueryParam().getFilter().getCommFilter().get("cfm_creditlimit"));
        assertEquals(103L, view.getQueryParam().getFilter().getFilterItem("filter_org").getValue());
        // the form now holds the home page's org; later searches run on it
        view.search();
        assertEquals(5, view.getRows().size());

        Map<String, Object> params = new HashMap<>();
        // Credit types are passed as a JSON array of ids; type 302 leaves a single 450 group.
        params.put("filter_credittype", new JSONArray(Collections.<Object>singletonList(302L)));
        view = runtime.open("cfm_creditsumrpt", params);
        view.setValue("filter_org", new Object[]{102L, 103L});
        view.search();
        assertEquals(Arrays.asList("工商银行|华东公司|总额 450", "工商银行|华东公司|流动资金贷款 450", "工商银行|小计| 450",
                "合计|| 450"), labels(view));
    }

    @Test
    void viewDetailFiltersToTheRow() {
        FormView view = runtime.open("cfm_creditsumrpt", new HashMap<>());
        view.setValue("filter_org", new Object[]{102L, 103L});
        view.setValue("filter_statdim", "companybank");
        // detail row (use without type): its company, bank, period, currency and type
        FormView detail = viewDetail(view, 1);
        ShownForm shown = view.getShownForms().get(0);
        assertEquals("1", shown.customParams.get("credittypeid"));
        assertEquals("201", shown.customParams.get("bankid"));
        assertEquals("companybank", detail.getModel().getValue("filter_statdim"));
        assertEquals("custom", detail.getModel().getValue("startdateranges"));
        assertEquals(Collections.singletonList("GL-30511"), bills(detail));
        // subtotal of a company: that company, any type
        assertEquals(Arrays.asList("LB-30505", "GL-30511"), bills(viewDetail(view, 3)));
        // A company subtotal passes no credit type, so the detail covers every type.
        assertNull(view.getShownForms().get(1).customParams.get("credittypeid"));
        // subtotal of a bank: that bank
        view.setValue("filter_statdim", "bank");
        assertEquals(Collections.singletonList("GL-30512"), bills(viewDetail(view, 2)));
        // total: everything the sum covered
        assertEquals(Arrays.asList("LB-30501", "LB-30506", "LB-30505", "GL-30511", "GL-30512"), bills(viewDetail(view, 11)));
    }

    /**
     * Takes the newest shown form so that repeated drills each return their own detail view, after
     * checking that it is the credit detail report.
     */
    private static FormView viewDetail(FormView view, int row) {
        view.doOperation("viewdetail", row);
        List<ShownForm> shown = view.getShownForms();
        assertEquals("cfm_creditdetailrpt", shown.get(shown.size() - 1).formId);
        return shown.get(shown.size() - 1).view;
    }

    /** bank|company|credittype in the order of the first two columns. */
    private static String label(DynamicObject row) {
        return row.getString("bank") + "|" + row.getString("company") + "|" + row.getString("credittype");
    }

    private static List<String> labels(FormView view) {
        // The first visible column decides the order: when it is bank, company comes second;
        // otherwise bank does.
        String first = view.getVisibleColumns().get(0).getFieldKey();
        List<String> labels = new ArrayList<>();
        for (DynamicObject row : view.getRows()) {
            // nz turns null into "", so subtotal and total rows with blank cells still give stable
            // labels.
            String a = nz(row.getString(first));
            String b = nz(row.getString("bank".equals(first) ? "company" : "bank"));
            labels.add(a + "|" + b + "|" + nz(row.getString("credittype")) + " "
                    + row.getBigDecimal("avaramt_report").stripTrailingZeros().toPlainString());
        }
        return labels;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static List<String> bills(FormView detail) {
        List<String> bills = new ArrayList<>();
        detail.getRows().forEach(r -> bills.add(r.getString("u_sourcebillno")));
        return bills;
    }
}
