/*
 * Tests the credit distribution report, which pivots limit amounts into one row per org and one
 * column per bank (keys such as cm_211_report), followed by two summary rows. setUp loads the
 * availability data, opens the report and selects orgs 102 and 103; each test sets the statistic
 * currency before searching. captions maps visible field keys to their captions, and assertAmount
 * compares one field by value. banklevel and filter_statdim changes are read with no explicit
 * search, so the test expects them to re-query.
 */
package kd.tmc.creditm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.report.ReportColumn;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.FormView;

/** Credit distribution (creditm_distributionrpt). */
class CreditDistributionTest {
    /**
     * Reopened for each test in setUp with no opening parameters.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        MemoryStore.load("example/data/common.json");
        MemoryStore.load("example/data/avail.json");
        view = new FormRuntime().open("creditm_distributionrpt", Collections.<String, Object>emptyMap());
        view.setValue("filter_org", new Object[]{102L, 103L});
    }

    @Test
    void distributionReport() {
        // With no statistic currency the search is expected to give a required-field tip and no
        // rows.
        view.search();
        assertEquals("tip: 请填写“filter_statcurrency”。", view.getNotifications().get(0));
        assertTrue(view.getRows().isEmpty());

        view.setValue("filter_statcurrency", 1L);
        view.search();
        assertEquals("授信主体", view.getVisibleColumns().get(0).getCaption().toString());
        assertEquals("工行上海分行", captions().get("cm_211_report"));
        List<String> names = view.getRows().stream().map(r -> r.getString("orgname")).collect(Collectors.toList());
        // The rows are the org above both, org 102, org 103, and then the two summary rows.
        assertEquals(Arrays.asList("集团本部", "华东公司", "华南公司", "授信总额度", "剩余额度"), names);
        // Org 102's total is 1700: 1000 at bank 211 plus 700 at bank 213.
        assertAmount("1700", view.getRows().get(1), "totalamt_report");

        // changing the bank level searches again
        view.setValue("banklevel", "1");
        assertEquals("工商银行", captions().get("cm_201_report"));

        // a failing search shows its error
        view.setValue("filter_statcurrency", 40001L);
        // With currency 40001 and no exchange rate for it, the re-query started by this change
        // fails, and its error is the last notification.
        view.setValue("filter_statdim", "avaramt");
        assertEquals("error: 没有找到从币别“人民币”到币别“欧元”的汇率。",
                view.getNotifications().get(view.getNotifications().size() - 1));
    }

    @Test
    void pivotsBanksIntoColumnsPerOrg() {
        view.setValue("filter_statcurrency", 1L);
        view.search();
        List<DynamicObject> rows = view.getRows();
        // org 102: 1000 CNY at 211, 100 USD at 213 (x 7.00); the ended limit of 103 at 213 is left out
        assertAmount("1000", rows.get(1), "cm_211_report");
        assertAmount("700", rows.get(1), "cm_213_report");
        // A bank with no limit for the org leaves its cell null rather than zero.
        assertNull(rows.get(1).get("cm_212_report"));
        assertAmount("950", rows.get(1), "avaramt_report");
        // Org 103 holds 2000 at bank 212 and 500 at bank 211.
        assertAmount("2000", rows.get(2), "cm_212_report");
        assertAmount("500", rows.get(2), "cm_211_report");
        assertNull(rows.get(2).get("cm_213_report"));
        // the org above both adds them up
        assertAmount("1500", rows.get(0), "cm_211_report");
        // 4200 is 102's 1700 plus 103's 2500.
        assertAmount("4200", rows.get(0), "totalamt_report");

        view.setValue("filter_statdim", "avaramt");
        // Under the available dimension, the 213 cell shows 350 left of the 700 total.
        assertAmount("350", view.getRows().get(1), "cm_213_report");

        // The bank type changes which parties become columns; under bd_bizpartner, column 221
        // holds 100 for org 102.
        view.setValue("filter_banktype", "bos_org");
        view.search();
        assertEquals("上海分公司", captions().get("cm_104_report"));
        view.setValue("filter_banktype", "bd_bizpartner");
        view.search();
        assertEquals("华信商贸", captions().get("cm_221_report"));
        assertAmount("100", view.getRows().get(1), "cm_221_report");
    }

    @Test
    void bankLevelOneRollsUpToCategories() {
        view.setValue("filter_statcurrency", 1L);
        // Bank level 1 rolls banks up into their categories, so column 211 disappears and category
        // columns take its place.
        view.setValue("banklevel", "1");
        Map<String, String> captions = captions();
        assertEquals("招商银行", captions.get("cm_202_report"));
        assertNull(captions.get("cm_211_report"));
        List<DynamicObject> rows = view.getRows();
        // 103: 2000 at 212 and 500 at 211, both of category 201
        assertAmount("2500", rows.get(2), "cm_201_report");
        // The summary row adds 102's 1000 at bank 211 to 103's 2500; the 700 in category 202
        // equals 102's amount at bank 213.
        assertAmount("3500", rows.get(3), "cm_201_report");
        assertAmount("700", rows.get(3), "cm_202_report");
    }

    @Test
    void bankTotalRowShowsTheOtherAmount() {
        view.setValue("filter_statcurrency", 1L);
        view.search();
        // Under the default dimension, row 4 is the remaining-amount row.
        DynamicObject bankTotal = view.getRows().get(4);
        assertEquals("剩余额度", bankTotal.getString("orgname"));
        assertAmount("1100", bankTotal, "cm_211_report");
        assertAmount("1500", bankTotal, "cm_212_report");
        assertAmount("350", bankTotal, "cm_213_report");

        view.setValue("filter_statdim", "avaramt");
        // The available dimension swaps the two summary rows: row 3 now holds the remaining
        // amounts and row 4 the totals, where 1500 at 211 is 1000 plus 500.
        DynamicObject total = view.getRows().get(3);
        bankTotal = view.getRows().get(4);
        assertEquals("剩余额度", total.getString("orgname"));
        assertAmount("1100", total, "cm_211_report");
        assertEquals("授信总额度", bankTotal.getString("orgname"));
        assertAmount("1500", bankTotal, "cm_211_report");
        assertAmount("700", bankTotal, "cm_213_report");
    }

    private Map<String, String> captions() {
        // Collectors.toMap throws IllegalStateException if two visible columns share a field key.
        return view.getVisibleColumns().stream()
                .collect(Collectors.toMap(ReportColumn::getFieldKey, c -> c.getCaption().toString()));
    }

    private static void assertAmount(String expected, DynamicObject row, String field) {
        // Compared with compareTo so that differences in scale do not fail the check.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }
}
