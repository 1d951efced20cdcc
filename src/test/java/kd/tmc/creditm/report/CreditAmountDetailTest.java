/*
 * Checks the credit amount detail report. Each test opens it on a fresh store with orgs 102 and
 * 103 and an as-of date, sets a statistics currency and other filters, searches and reads rows by
 * number. Limit rows are grouped, with a subtotal row after each group and a total row at the end,
 * both having a null number. Amounts with the _report suffix are in the statistics currency and
 * unit.
 */
package kd.tmc.creditm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.report.ReportColumn;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.FormView;
import kd.bos.mvc.ShownForm;

/** Credit amount detail (creditm_limitdetailrpt). */
class CreditAmountDetailTest {
    private FormView view;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        MemoryStore.load("example/data/common.json");
        MemoryStore.load("example/data/amount.json");
        view = new FormRuntime().open("creditm_limitdetailrpt", new HashMap<>());
        view.setValue("filter_org", new Object[]{102L, 103L});
        // Amounts are taken as of this date; a later test moves it forward.
        view.setValue("filter_date", "2025-06-30");
    }

    @Test
    void detailPerLimitWithSubtotalsTotalAndLinks() {
        view.search();
        // Without filter_statcurrency the search only leaves a tip and returns no rows.
        assertEquals("tip: 请填写“filter_statcurrency”。", view.getNotifications().get(0));
        assertTrue(view.getRows().isEmpty());

        view.setValue("filter_statcurrency", 1L);
        view.setValue("filter_currencyunit", "100");
        view.search();
        List<DynamicObject> rows = view.getRows();
        // The null numbers mark the two subtotal rows and the total row.
        assertEquals(Arrays.asList("AM-L01", "AM-L02", "AM-L05", null, "AM-L03", "AM-L04", null, null), column(rows, "number"));
        assertEquals(Arrays.asList("小计", "小计", "合计"), Arrays.asList(rows.get(3).getString("bank"),
                rows.get(6).getString("bank"), rows.get(7).getString("bank")));
        // USD 200 at 7.00 in hundreds; subtotal and total in CNY hundreds
        assertAmounts(rows.get(1), "totalamt_report", "14", "useamt_report", "4.9", "avaramt_report", "9.1");
        // Subtotal: 32 less 9.9 used and 1 pre-used leaves 21.1 available; the total works the
        // same way, 58 - 16.9 - 1 = 40.1.
        assertAmounts(rows.get(3), "totalamt_report", "32", "useamt_report", "9.9", "preuseamt_report", "1", "avaramt_report", "21.1");
        assertAmounts(rows.get(7), "totalamt_report", "58", "useamt_report", "16.9", "preuseamt_report", "1", "avaramt_report", "40.1");
        // The total row carries the statistics currency object.
        assertEquals(1L, rows.get(7).getDynamicObject("statcurrency").getLong("id"));

        view.clickLink("number", 0);
        // Row 3 is a subtotal, so its number link shows no form and leaves a tip with [null].
        view.clickLink("number", 3);
        assertEquals("cfm_creditlimit", view.getShownForms().get(0).formId);
        assertEquals(20101L, view.getShownForms().get(0).pkId);
        assertEquals(1, view.getShownForms().size());
        assertEquals("tip: 授信额度单[null]不存在，请检查。", last(view.getNotifications()));
    }

    @Test
    void asOfDateTakesBackLaterUsesAndPutsBackCircleRepayments() {
        view.setValue("filter_statcurrency", 1L);
        view.search();
        // L01 (circle): 350 used now, 150 used after the date, 100 repaid after it; L03: 20 pre-used after it
        assertAmounts(row("AM-L01"), "useamt", "300", "preuseamt", "100", "avaramt", "600");
        assertAmounts(row("AM-L03"), "useamt", "100", "preuseamt", "0", "avaramt", "200");
        // L02 is fixed: its repayment after the date is not put back
        assertAmounts(row("AM-L02"), "useamt", "70", "avaramt", "130");

        view.setValue("filter_date", "2025-12-31");
        view.search();
        // At the later date nothing is taken back: L01 uses all 350, so available drops by 50 to
        // 550, and L03 counts its 20 pre-used and drops to 180.
        assertAmounts(row("AM-L01"), "useamt", "350", "preuseamt", "100", "avaramt", "550");
        assertAmounts(row("AM-L03"), "preuseamt", "20", "avaramt", "180");
    }

    @Test
    void frameworkTabRollsUpLimitsToFirstLevelFrameworks() {
        view.setValue("filter_statcurrency", 1L);
        view.setValue("filter_isframework", true);
        view.search();
        // Framework rows F01 and F03, each followed by a subtotal, then the total.
        assertEquals(Arrays.asList("AM-F01", null, "AM-F03", null, null), column(view.getRows(), "number"));
        // F01: L01 (300 used, 100 pre-used as of the date) and L05 under its sub-framework F02 (200 used)
        assertAmounts(row("AM-F01"), "totalamt", "5000", "useamt", "500", "preuseamt", "100", "avaramt", "4400");
        // F03 has no limit: its own total, nothing used
        assertAmounts(row("AM-F03"), "totalamt", "1000", "useamt", "0", "avaramt", "1000", "avaramt_report", "7000");
        // The framework tab renames the amount columns; the subList positions fix where they stand
        // among the visible columns.
        assertEquals(Arrays.asList("授信额度", "债务已用额度", "债务预占额度", "债务可用额度"), captions().subList(4, 8));
        assertEquals(Arrays.asList("授信额度(统计币)", "债务已用额度(统计币)"), captions().subList(9, 11));

        view.clickLink("number", 0);
        assertEquals("creditm_limit_framework", view.getShownForms().get(0).formId);
        assertEquals(20201L, view.getShownForms().get(0).pkId);
    }

    @Test
    void counterpartiesAreNamedFromTheirOwnEntity() {
        view.setValue("filter_statcurrency", 1L);
        view.setValue("filter_banktype", "bos_org");
        view.search();
        assertEquals("上海分公司", row("AM-L06").getString("bank"));
        view.setValue("filter_banktype", "bd_bizpartner");
        view.search();
        assertEquals("华信商贸", row("AM-L07").getString("bank"));
    }

    @Test
    void columnOrderAndGroupsFollowTheDimension() {
        view.setValue("filter_statcurrency", 1L);
        view.setValue("filter_statdim", "bank");
        view.search();
        // The chosen dimension leads the columns and decides the grouping.
        assertEquals(Arrays.asList("bank", "org", "number", "currency"), keys().subList(0, 4));
        List<DynamicObject> rows = view.getRows();
        assertEquals(Arrays.asList("AM-L01", "AM-L03", null), column(rows, "number").subList(0, 3));
        // When bank leads, the subtotal label sits in the second column, org.
        assertEquals("小计", rows.get(2).getString("org"));
        assertAmounts(rows.get(2), "totalamt_report", "3100", "useamt_report", "1000");

        view.setValue("filter_statdim", "currency");
        view.search();
        assertEquals(Arrays.asList("currency", "org", "bank", "number"), keys().subList(0, 4));
        // Two currency groups, each ending in a subtotal, then the total.
        assertEquals(Arrays.asList("AM-L01", "AM-L04", "AM-L05", null, "AM-L02", "AM-L03", null, null),
                column(view.getRows(), "number"));
        // Second group's subtotal: 3500 = 500 × 7.00 and 1190 = 170 × 7.00, the 美元 totals the sum
        // report shows.
        assertAmounts(view.getRows().get(6), "totalamt_report", "3500", "useamt_report", "1190");

        view.setValue("filter_statdim", "org");
        view.search();
        assertEquals(Arrays.asList("org", "bank", "number", "currency"), keys().subList(0, 4));
    }

    @Test
    void openedFromTheSumReportFillsItsFiltersAndSearches() {
        FormRuntime rt = new FormRuntime();
        FormView sum = rt.open("creditm_amountsumrpt", new HashMap<>());
        sum.setValue("filter_org", new Object[]{102L});
        sum.setValue("filter_currency", new Object[]{2L});
        sum.setValue("filter_date", "2025-06-30");
        sum.setValue("filter_statdim", "bank");
        // querydetail checks filter_statcurrency before it shows the detail report.
        sum.clickItem("querydetail");
        assertEquals("tip: 请填写“filter_statcurrency”。", sum.getNotifications().get(0));
        assertTrue(sum.getShownForms().isEmpty());

        sum.setValue("filter_statcurrency", 1L);
        sum.clickItem("querydetail");
        // The sum form opens the detail view with its filters copied and a search already run.
        FormView detail = sum.getShownForms().get(0).view;
        assertEquals("creditm_limitdetailrpt", detail.getFormId());
        assertEquals("bank", detail.getModel().getValue("filter_statdim"));
        assertEquals("2025-06-30", new SimpleDateFormat("yyyy-MM-dd").format(detail.getModel().getValue("filter_date")));
        assertEquals(Arrays.asList("bank", "org"), keys(detail).subList(0, 2));
        // only org 102's USD limit: L02 with its subtotal and the total
        assertEquals(Arrays.asList("AM-L02", null, null), column(detail.getRows(), "number"));
        // 1400 = 200 × 7.00, with no currency unit.
        assertAmounts(detail.getRows().get(0), "useamt", "70", "totalamt_report", "1400");
    }

    // ---- helpers

    private DynamicObject row(String number) {
        // Returns the first row whose number matches; subtotal and total rows have none and never
        // match.
        for (DynamicObject row : view.getRows()) {
            if (number.equals(row.getString("number"))) {
                return row;
            }
        }
        throw new AssertionError("no row " + number);
    }

    /**
     * Raw values, so subtotal and total rows give null numbers.
     */
    private static List<Object> column(List<DynamicObject> rows, String field) {
        List<Object> values = new ArrayList<>();
        rows.forEach(r -> values.add(r.get(field)));
        return values;
    }

    private List<String> keys() {
        return keys(view);
    }

    private static List<String> keys(FormView form) {
        List<String> keys = new ArrayList<>();
        form.getVisibleColumns().forEach(c -> keys.add(c.getFieldKey()));
        return keys;
    }

    private List<String> captions() {
        List<String> captions = new ArrayList<>();
        for (ReportColumn c : view.getVisibleColumns()) {
            captions.add(c.getCaption().toString());
        }
        return captions;
    }

    private static void assertAmounts(DynamicObject row, String... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            BigDecimal value = row.getBigDecimal(fieldsAndValues[i]);
            // Pairs of field and expected value, compared by value so that scale does not matter.
            assertEquals(0, new BigDecimal(fieldsAndValues[i + 1]).compareTo(value), fieldsAndValues[i] + " = " + value);
        }
    }

    private static String last(List<String> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }
}
