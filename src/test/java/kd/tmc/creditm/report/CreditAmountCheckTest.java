/*
 * Checks the credit amount check report through the in-memory form runtime, with a fresh store and
 * report for each test. Each test sets filter fields, calls search and reads rows, visible columns
 * and the forms shown by links. In the default way the rows carry ouseamt and tuseamt. With
 * filter_way biz they carry bizamt, org and one column per bill type under the billgroup column,
 * addressed by the hashed keys below. Amounts are compared by value, so scale does not matter.
 */
package kd.tmc.creditm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.FormView;
import kd.bos.mvc.ShownForm;

/** Credit amount check (creditm_amountcheckrpt). */
class CreditAmountCheckTest {
    /**
     * Bill-type column keys: cm_ plus the absolute String hash of a type name. The assertions read
     * amounts under these keys, so they pass only if the report names its bill-type columns the
     * same way.
     */
    private static final String LOAN = "cm_" + Math.abs("cfm_loanbill".hashCode());
    private static final String GM = "cm_" + Math.abs("gm_letterofguarantee".hashCode());
    private static final String SCF = "cm_" + Math.abs("scf_findebtsbill".hashCode());
    private static final String OTHER = "cm_" + Math.abs("other_type".hashCode());
    private static final String BOND = "cm_" + Math.abs("cfm_loanbill_bond".hashCode());

    private FormView view;

    @BeforeEach
    void setUp() {
        // Clearing first keeps data loaded by an earlier test, such as checkmore.json, out of the
        // next one.
        MemoryStore.clear();
        MemoryStore.load("example/data/common.json");
        MemoryStore.load("example/data/check.json");
        view = new FormRuntime().open("creditm_amountcheckrpt", new HashMap<>());
    }

    @Test
    void failingLimitsOfBothWaysAndTheirCompareResult() {
        // filter_ispass true keeps only failing rows; in the default way that is just CHK-C02, the
        // row whose ispass is 0 in the next test.
        view.setValue("filter_ispass", true);
        view.search();
        assertEquals(Collections.singletonList("CHK-C02"), column("number"));

        view.setValue("filter_way", "biz");
        view.search();
        assertEquals(Arrays.asList("CHK-B02", "CHK-C02"), column("number"));
        // bizamt 1000 is 700 + 200 + 100 from the three bill-type columns, and it stands above
        // creditamt 980 on this failing row.
        assertAmounts(view.getRows().get(0), "creditamt", "980", "detailsumamt", "980", "bizamt", "1000",
                LOAN, "700", SCF, "200", OTHER, "100");
        assertEquals("0", view.getRows().get(0).getString("ispass"));

        // The ispass link of row 0 shows the compare result for CHK-B02, carrying its number and
        // the way. It has three entry rows, as many as the bill types with amounts on that row.
        view.clickLink("ispass", 0);
        ShownForm shown = view.getShownForms().get(0);
        assertEquals("creditm_compare_result", shown.formId);
        assertEquals("CHK-B02", shown.customParams.get("number"));
        assertEquals("biz", shown.customParams.get("filter_way"));
        assertEquals(3, shown.view.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void creditWayCountsLeafEntriesOnly() {
        view.search();
        // Failing rows come first, in both ways.
        assertEquals(Arrays.asList("CHK-C02", "CHK-B03", "CHK-B01", "CHK-C01", "CHK-B02"), column("number"));
        assertEquals(Arrays.asList("0", "1", "1", "1", "1"), column("ispass"));
        List<DynamicObject> rows = view.getRows();
        // parents 10101 / 10111 (1000 each) are not counted beside their children
        assertAmounts(rows.get(3), "creditamt", "1000", "detailsumamt", "1000", "ouseamt", "1000", "tuseamt", "1000");
        assertAmounts(rows.get(0), "creditamt", "500", "detailsumamt", "300", "ouseamt", "500", "tuseamt", "400");
        // no entries: the limit's own amount stands in
        assertAmounts(rows.get(2), "ouseamt", "1400", "tuseamt", "1400");
        List<String> keys = visibleKeys();
        assertTrue(keys.containsAll(Arrays.asList("ouseamt", "tuseamt")));
        // The default way hides the biz amount, org and bill-type columns.
        assertFalse(keys.contains("bizamt") || keys.contains("org") || keys.contains(LOAN));
    }

    @Test
    void bizWayAmountsFromTheStrategies() {
        view.setValue("filter_way", "biz");
        view.search();
        assertEquals(Arrays.asList("CHK-B02", "CHK-C02", "CHK-B03", "CHK-B01", "CHK-C01"), column("number"));
        assertEquals(Arrays.asList("0", "0", "1", "1", "1"), column("ispass"));
        List<DynamicObject> rows = view.getRows();
        // fixed: drawamount 1000; guarantee 1000 x ratio 50 % less surety return 100
        assertAmounts(rows.get(3), "bizamt", "1400", LOAN, "1000", GM, "400");
        // loan of the merged-away limit CHK-B00 counted to CHK-B03
        assertAmounts(rows.get(2), "bizamt", "400", LOAN, "400");
        // credit uses of a type without strategy
        assertAmounts(rows.get(1), "bizamt", "300", OTHER, "300");
        // A bill type with no amount on a row leaves its cell null, not zero.
        assertNull(rows.get(1).get(LOAN));

        view.setValue("filter_creditprop", "circle");
        view.search();
        assertEquals(Collections.singletonList("CHK-R01"), column("number"));
        // circle: the not repaid 600 of the 1000 drawn
        assertAmounts(view.getRows().get(0), "bizamt", "600", LOAN, "600");
        assertEquals("1", view.getRows().get(0).getString("ispass"));
        // With only the loan column left, the group takes that column's caption; with several bill
        // columns it reads 业务单据, as the next test shows.
        assertEquals("提款处理", billGroup().getCaption().getLocaleValue());
    }

    @Test
    void billTypeColumnsUnderBillGroupDropWhenZeroOnEveryFailingRow() {
        view.setValue("filter_way", "biz");
        view.search();
        // billColumns sorts into a fixed order, so this checks which columns exist and their
        // captions, not the report's column order.
        assertEquals(Arrays.asList(GM + ":保函", LOAN + ":提款处理", SCF + ":融资债务单", OTHER + ":其他"), billColumns());
        List<String> keys = visibleKeys();
        assertTrue(keys.contains("bizamt") && keys.contains("org"));
        assertFalse(keys.contains("ouseamt") || keys.contains("tuseamt"));

        // the guarantee is only on the passing CHK-B01
        view.setValue("filter_ispass", true);
        view.search();
        assertEquals(Arrays.asList(LOAN + ":提款处理", SCF + ":融资债务单", OTHER + ":其他"), billColumns());
        assertEquals("业务单据", billGroup().getCaption().getLocaleValue());
    }

    @Test
    void creditLimitF7AndBankTypeChange() {
        // Bank type, bank 211 and org 102 narrow the limits that the filter_creditlimit F7 lists.
        view.setValue("filter_banktype", "bd_finorginfo");
        view.setValue("filter_bank", new Object[]{211L});
        view.setValue("filter_org", new Object[]{102L});
        ShownForm f7 = view.f7("filter_creditlimit");
        List<Object> ids = new ArrayList<>();
        f7.rows.forEach(r -> ids.add(r.get("id")));
        // not 10002 (org), 10004 (bank type), 10005 (bank), 10006 (closed), 10007 (circle)
        assertEquals(Arrays.asList(10001L, 10003L), ids);
        // Selecting an F7 row fills filter_creditlimit, so the search then returns only that
        // limit's row, CHK-B01.
        view.select(1);
        view.search();
        assertEquals(Collections.singletonList("CHK-B01"), column("number"));

        // A bank type other than bd_finorginfo hides filter_bank and clears it; a comma-joined
        // list that includes bd_finorginfo shows it again.
        view.setValue("filter_banktype", "bd_bizpartner");
        assertFalse(view.isVisible("filter_bank"));
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("filter_bank")).isEmpty());
        view.setValue("filter_banktype", "bd_finorginfo,bd_bizpartner");
        assertTrue(view.isVisible("filter_bank"));
    }

    @Test
    void linksOpenTheLimitItsUsesAndBills() {
        view.setValue("filter_way", "biz");
        view.search();
        // Rows here are B02, C02, B03, B01, C01, so row 2 is CHK-B03 and row 0 is CHK-B02. Each
        // link adds one shown form, in click order.
        view.clickLink("number", 2);
        view.clickLink("detailsumamt", 0);
        view.clickLink(LOAN, 2);
        view.clickLink(SCF, 0);
        view.clickLink(OTHER, 0);
        List<ShownForm> shown = view.getShownForms();
        assertEquals("cfm_creditlimit", shown.get(0).formId);
        assertEquals(10005L, shown.get(0).pkId);
        // all audited uses, the released one too
        assertForm(shown.get(1), "cfm_credituse", 10321L, 10322L, 10323L, 10324L);
        // the merged limit's bills follow its source limit
        assertForm(shown.get(2), "cfm_loanbill", 10203L);
        assertForm(shown.get(3), "scf_findebtsbill", 10221L);
        // "other": the uses whose type has no strategy
        assertForm(shown.get(4), "cfm_credituse", 10324L);

        // The store loses check.json but the view keeps its last search rows. The number link on
        // row 0 then finds no limit, shows nothing new and leaves a tip.
        MemoryStore.clear();
        MemoryStore.load("example/data/common.json");
        view.clickLink("number", 0);
        assertEquals(5, view.getShownForms().size());
        assertEquals("tip: 授信额度单[CHK-B02]不存在，请检查。", view.getNotifications().get(0));
    }

    @Test
    void mergedLimitOfTwoSourcesAndBondWithNothingDrawn() {
        MemoryStore.load("src/test/resources/checkmore.json");
        view.setValue("filter_way", "biz");
        view.search();
        assertEquals("CHK-M01", view.getRows().get(0).getString("number"));
        // bond of 300 with nothing drawn yet counts whole
        assertAmounts(view.getRows().get(0), "bizamt", "600", BOND, "300", LOAN, "300");
        // the loans of both merged-away limits
        view.clickLink(LOAN, 0);
        assertForm(view.getShownForms().get(0), "cfm_loanbill", 90202L, 90203L);
    }

    /**
     * Values of one field across the current rows, read as strings.
     */
    private List<String> column(String key) {
        List<String> values = new ArrayList<>();
        view.getRows().forEach(r -> values.add(r.getString(key)));
        return values;
    }

    private List<String> visibleKeys() {
        List<String> keys = new ArrayList<>();
        view.getVisibleColumns().forEach(c -> keys.add(c.getFieldKey()));
        return keys;
    }

    private ReportColumnGroup billGroup() {
        // Looks only at top-level report columns and fails the test if there is no billgroup
        // group.
        for (AbstractReportColumn c : view.getReportList().getColumns()) {
            if (c instanceof ReportColumnGroup && "billgroup".equals(((ReportColumnGroup) c).getFieldKey())) {
                return (ReportColumnGroup) c;
            }
        }
        throw new AssertionError("no billgroup");
    }

    private List<String> billColumns() {
        List<String> keys = new ArrayList<>();
        for (AbstractReportColumn c : billGroup().getChildren()) {
            keys.add(((ReportColumn) c).getFieldKey() + ":" + c.getCaption().getLocaleValue());
        }
        // Sorting by the fixed GM, LOAN, SCF, OTHER order makes the result independent of the
        // report's column order.
        Collections.sort(keys, (a, b) -> Integer.compare(order(a), order(b)));
        return keys;
    }

    private static int order(String key) {
        // Each entry is key:caption, so the key is the part before the colon; an unknown key gets
        // -1 and sorts first.
        return Arrays.asList(GM, LOAN, SCF, OTHER).indexOf(key.substring(0, key.indexOf(':')));
    }

    private static void assertForm(ShownForm form, String formId, Long... pks) {
        assertEquals(formId, form.formId);
        // Primary keys are sorted as Long values first, so the order of the shown form's keys does
        // not matter; every key must be a Long.
        List<Object> sorted = new ArrayList<>(form.pkIds);
        sorted.sort((a, b) -> Long.compare((Long) a, (Long) b));
        assertEquals(Arrays.asList((Object[]) pks), sorted);
    }

    private static void assertAmounts(DynamicObject row, String... keyValues) {
        // Arguments come as key, value pairs. compareTo ignores scale, so 980 matches 980.00, and
        // the failure message is the key with its actual value.
        for (int i = 0; i < keyValues.length; i += 2) {
            BigDecimal v = row.getBigDecimal(keyValues[i]);
            assertEquals(0, new BigDecimal(keyValues[i + 1]).compareTo(v), keyValues[i] + "=" + v);
        }
    }
}
