/*
 * Checks the credit amount sum report, a tree report opened on a fresh store with orgs 102 and
 * 103, an as-of date and statistics currency 1. Rows are linked through rowid and pid. orgname
 * holds whatever the statistics dimension groups by, and its caption changes with it. The tests
 * cover the org tree, the bank and currency dimensions with the framework tab, and the
 * bank-category roll-up.
 */
package kd.tmc.creditm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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

/** Credit amount sum (creditm_amountsumrpt). */
class CreditAmountSumTest {
    private FormView view;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        MemoryStore.load("example/data/common.json");
        MemoryStore.load("example/data/amount.json");
        view = new FormRuntime().open("creditm_amountsumrpt", new HashMap<>());
        view.setValue("filter_org", new Object[]{102L, 103L});
        view.setValue("filter_date", "2025-06-30");
        view.setValue("filter_statcurrency", 1L);
    }

    @Test
    void sumByOrgAsATreeUnderCurrencyNodes() {
        assertTrue(view.isTreeReport());
        view.setValue("filter_org", new Object[]{102L, 103L, 104L});
        view.search();
        List<DynamicObject> rows = view.getRows();
        // currency node, the added root org, its orgs (华东公司: L01 + L05 in one row, 上海分公司 beneath it)
        assertEquals(Arrays.asList("人民币", "集团本部", "华东公司", "上海分公司", "华南公司", "美元", "集团本部", "华东公司",
                "华南公司"), column(rows, "orgname"));
        // sumlevel 1 marks the currency and root nodes, 0 the org rows.
        assertEquals(Arrays.asList(1, 1, 0, 0, 0, 1, 1, 0, 0), column(rows, "sumlevel"));
        // Each pid points at its parent's rowid: the root under the currency node, 华东公司 under the
        // root, 上海分公司 under 华东公司 and 华南公司 under the root.
        assertEquals(rows.get(0).get("rowid"), rows.get(1).get("pid"));
        assertEquals(rows.get(1).get("rowid"), rows.get(2).get("pid"));
        assertEquals(rows.get(2).get("rowid"), rows.get(3).get("pid"));
        assertEquals(rows.get(1).get("rowid"), rows.get(4).get("pid"));
        assertAmounts(rows.get(0), "totalamt_report", "2700", "useamt_report", "550", "avaramt_report", "2050");
        // Available 2050 = 2700 - 550 - 100.
        assertAmounts(rows.get(1), "totalamt", "2700", "useamt", "550", "preuseamt", "100", "avaramt", "2050");
        // a parent org with limits of its own adds up those of the orgs beneath it
        assertAmounts(rows.get(2), "totalamt", "2200", "useamt", "550", "preuseamt", "100", "avaramt", "1550");
        // 上海分公司 alone: 350 = 400 - 50.
        assertAmounts(rows.get(3), "totalamt", "400", "useamt", "50", "avaramt", "350");
        // The root under the second currency node: 3500 = 500 × 7.00 in the statistics currency.
        assertAmounts(rows.get(6), "totalamt", "500", "useamt", "170", "totalamt_report", "3500");
        assertEquals("授信主体", caption("orgname"));
    }

    @Test
    void eachDimensionGroupsAndSetsTheForm() {
        assertEquals(Boolean.TRUE, view.getModel().getValue("filter_isshowsubtotal"));
        assertEquals("step", view.getModel().getValue("filter_showttype"));

        // Switching to bank turns subtotals off and sets the display to tile before any search.
        view.setValue("filter_statdim", "bank");
        assertEquals(Boolean.FALSE, view.getModel().getValue("filter_isshowsubtotal"));
        assertEquals("tile", view.getModel().getValue("filter_showttype"));
        view.search();
        assertEquals("授信机构", caption("orgname"));
        List<DynamicObject> rows = view.getRows();
        assertEquals(Arrays.asList("工行上海分行", "工行深圳分行", "民生村镇银行", "工行上海分行", "招行上海分行"),
                column(rows, "orgname"));
        // Bank names repeat across currencies; here 300 at 7.00 gives 2100.
        assertAmounts(rows.get(3), "totalamt", "300", "totalamt_report", "2100", "useamt_report", "700");

        view.setValue("filter_banktype", "bd_bizpartner");
        view.search();
        assertEquals(Arrays.asList("华信商贸"), column(view.getRows(), "orgname"));
        // Set back so that the currency checks below see banks again.
        view.setValue("filter_banktype", "bd_finorginfo");

        view.setValue("filter_statdim", "currency");
        view.search();
        assertEquals("币种", caption("orgname"));
        // The currency column is hidden because orgname already holds the currency.
        assertFalse(keys().contains("currency"));
        rows = view.getRows();
        assertEquals(Arrays.asList("人民币", "美元"), column(rows, "orgname"));
        // 330 = 500 - 170, and 2310 = 330 × 7.00.
        assertAmounts(rows.get(1), "totalamt", "500", "useamt", "170", "avaramt", "330", "avaramt_report", "2310");

        view.setValue("filter_isframework", true);
        view.search();
        assertEquals(Arrays.asList("人民币", "美元"), column(view.getRows(), "orgname"));
        // With the framework tab, 5000 matches F01's total in the detail report test.
        assertAmounts(view.getRows().get(0), "totalamt", "5000", "useamt", "500", "preuseamt", "100");
        assertEquals("债务已用额度", caption("useamt"));
        assertEquals("授信额度", caption("totalamt"));
    }

    @Test
    void bankLevelOneRollsUpByBankCategory() {
        view.setValue("filter_statdim", "bank");
        // banklevel 1 groups banks by their category.
        view.setValue("banklevel", "1");
        view.search();
        List<DynamicObject> rows = view.getRows();
        // 211 and 212 are both 工商银行; 214 has no category and keeps its own name
        assertEquals(Arrays.asList("工商银行", "民生村镇银行", "工商银行", "招商银行"), column(rows, "orgname"));
        // 1800 - 500 - 100 leaves 1200.
        assertAmounts(rows.get(0), "totalamt", "1800", "useamt", "500", "preuseamt", "100", "avaramt", "1200");
        assertAmounts(rows.get(2), "totalamt_report", "2100");
        assertAmounts(rows.get(3), "totalamt_report", "1400");
    }

    // ---- helpers

    private static List<Object> column(List<DynamicObject> rows, String field) {
        List<Object> values = new ArrayList<>();
        rows.forEach(r -> values.add(r.get(field)));
        return values;
    }

    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        view.getVisibleColumns().forEach(c -> keys.add(c.getFieldKey()));
        return keys;
    }

    /**
     * Returns null when no visible column has the key, so an assertion on a hidden column fails.
     */
    private String caption(String key) {
        for (ReportColumn c : view.getVisibleColumns()) {
            if (key.equals(c.getFieldKey())) {
                return c.getCaption().toString();
            }
        }
        return null;
    }

    private static void assertAmounts(DynamicObject row, String... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            BigDecimal value = row.getBigDecimal(fieldsAndValues[i]);
            assertEquals(0, new BigDecimal(fieldsAndValues[i + 1]).compareTo(value), fieldsAndValues[i] + " = " + value);
        }
    }
}
