/*
 * Drives the available-amount detail report through a FormView over an in-memory store and checks,
 * for each limit and org, the total, used and available amounts on a given date. setUp reloads the
 * shared and availability data, opens the report and sets the org and statistic-currency filters,
 * but not the date. Each test sets filter_date and then calls search before reading rows. The row
 * helper finds a row by limit number and org, and assertAmounts compares the four amount fields by
 * numeric value.
 */
package kd.tmc.creditm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.report.ReportColumn;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.FormView;

/** Available amount detail (creditm_availdetailrpt). */
class CreditAvailAmountDetailTest {
    /**
     * Opened again in setUp, so every test starts from the same filters and with no search run
     * yet.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        // MemoryStore is used through static calls, so clearing it first keeps data loaded by
        // other test classes out of this one.
        MemoryStore.clear();
        MemoryStore.load("example/data/common.json");
        MemoryStore.load("example/data/avail.json");
        view = new FormRuntime().open("creditm_availdetailrpt", Collections.<String, Object>emptyMap());
        // Four orgs, 101 to 104, are selected so that the share cases between parent and child
        // orgs show up in the rows.
        view.setValue("filter_org", new Object[]{101L, 102L, 103L, 104L});
        view.setValue("filter_statcurrency", 1L);
    }

    @Test
    void availDetailReport() {
        // filter_date is still empty here, so the search is expected to give only a required-field
        // tip and no rows.
        view.search();
        assertEquals("tip: 请填写“filter_date”。", view.getNotifications().get(0));
        assertTrue(view.getRows().isEmpty());

        view.setValue("filter_date", "2025-02-28");
        view.search();
        List<DynamicObject> rows = view.getRows();
        assertEquals(7, rows.size());
        assertEquals("AV-N01", rows.get(0).getString("number"));
        assertEquals(101L, rows.get(0).getLong("org"));
        // The first row is limit AV-N01 at org 101: 1000 total less 300 used leaves 700 available.
        assertAmounts(rows.get(0), "1000", "300", "700");
        assertAmounts(row("AV-N01", 102L), "500", "300", "200");
        assertEquals("org", view.getVisibleColumns().get(0).getFieldKey());

        // Clicking the number link on row 0 is expected to open the cfm_creditlimit form on that
        // row's limit, id 40101.
        view.clickLink("number", 0);
        assertEquals("cfm_creditlimit", view.getShownForms().get(0).formId);
        assertEquals(40101L, view.getShownForms().get(0).pkId);

        // Switching the statistic dimension to credittype moves the credittype column ahead of
        // org.
        view.setValue("filter_statdim", "credittype");
        view.search();
        List<String> keys = view.getVisibleColumns().stream().map(ReportColumn::getFieldKey).collect(Collectors.toList());
        assertEquals("credittype", keys.get(0));
        assertEquals("org", keys.get(1));
        assertEquals(302L, view.getRows().get(0).getLong("credittype"));

        // Narrowing the bank type to bos_org is expected to leave a single row.
        view.setValue("filter_banktype", "bos_org");
        view.search();
        assertEquals(1, view.getRows().size());
        assertEquals("华南公司", view.getRows().get(0).getString("bank"));
    }

    @Test
    void appointShareCapsChildAtParent() {
        view.setValue("filter_date", "2025-02-28");
        view.search();
        // child 102: own 1300 + 0 taken back, parent 1000 + 200 taken back by child 104
        assertAmounts(row("AV-A01", 102L), "1600", "300", "1200");
        // Org 104 has nothing used yet on this date, so its whole 500 is available.
        assertAmounts(row("AV-A01", 104L), "500", "0", "500");
        // a parent without children is shown itself; a parent with children is not
        assertAmounts(row("AV-A01", 103L), "500", "0", "500");
        // row returns null when no row has this number and org, so the parent's missing row shows
        // up as null.
        assertNull(row("AV-A01", 101L));
    }

    @Test
    void downShareCountsSubordinateUses() {
        view.setValue("filter_date", "2025-02-28");
        view.search();
        // use of 104 after the date is taken back from its parent org 102
        assertAmounts(row("AV-D01", 102L), "2000", "300", "1700");
        assertAmounts(row("AV-D01", 103L), "1000", "0", "1000");
        // The subordinate org gets no row of its own; its use is counted at 102 instead.
        assertNull(row("AV-D01", 104L));
    }

    @Test
    void asOfDateAfterAllUses() {
        // With a date after every use, the used amounts grow: AV-N01 at 102 goes from 300 used to
        // 400, leaving 100 of 500.
        view.setValue("filter_date", "2026-01-01");
        view.search();
        assertAmounts(row("AV-N01", 102L), "500", "400", "100");
        assertAmounts(row("AV-A01", 102L), "1600", "300", "1000");
        // 104 now uses 200, and AV-A01's available amount at 102 falls by the same 200, from 1200
        // to 1000.
        assertAmounts(row("AV-A01", 104L), "500", "200", "300");
        assertAmounts(row("AV-D01", 102L), "2000", "800", "1200");
    }

    /**
     * A linear scan over the current rows that returns the first row matching both the number and
     * the org, or null if none matches.
     */
    private DynamicObject row(String number, long org) {
        for (DynamicObject row : view.getRows()) {
            if (number.equals(row.getString("number")) && row.getLong("org") == org) {
                return row;
            }
        }
        return null;
    }

    private static void assertAmounts(DynamicObject row, String total, String used, String available) {
        // compareTo is used instead of equals so that values such as 700 and 700.00, which differ
        // only in scale, still match.
        assertEquals(0, new BigDecimal(total).compareTo(row.getBigDecimal("totalamt")), "totalamt");
        assertEquals(0, new BigDecimal(used).compareTo(row.getBigDecimal("useamt")), "useamt");
        assertEquals(0, new BigDecimal(available).compareTo(row.getBigDecimal("avaramt")), "avaramt");
        // The report copy avaramt_report is expected to equal avaramt exactly.
        assertEquals(0, new BigDecimal(available).compareTo(row.getBigDecimal("avaramt_report")), "avaramt_report");
    }
}
