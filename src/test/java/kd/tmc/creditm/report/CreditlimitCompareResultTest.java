/*
 * Tests the compare-result form, which in biz way sets a check's credit uses against the business
 * bills behind them and in credit way lists a limit's org and type entries. Each test reloads the
 * base data. open passes the check number, filter_way and filter_creditprop "fix" as opening
 * parameters. values, entries and assertAmounts read the model's entry rows, not report rows.
 */
package kd.tmc.creditm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.FormView;

/** Compare result (creditm_compare_result). */
class CreditlimitCompareResultTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        MemoryStore.load("example/data/common.json");
        MemoryStore.load("example/data/check.json");
    }

    @Test
    void usesBesideTheirBills() {
        // In biz way, CHK-B02 lists its three uses in this order on limit 10004, with the
        // use-amount update button and the sharefex field hidden.
        FormView view = open("CHK-B02", "biz");
        assertEquals(Arrays.asList("PAY-04", "LOAN-02", "SCF-01"), values(view, "entryentity", "limitsourcebillno"));
        assertEquals(10004L, ((DynamicObject) view.getModel().getValue("limit")).getPkValue());
        assertFalse(view.isVisible("credituseamtupdate"));
        assertFalse(view.isVisible("sharefex"));
    }

    @Test
    void creditmAmountAndDifference() {
        // In the same order as above: PAY-04, LOAN-02, then SCF-01.
        List<DynamicObject> rows = open("CHK-B02", "biz").getModel().getEntryEntity("entryentity");
        // no bill behind a use of another type: the whole use is the difference
        assertNull(rows.get(0).get("creditmamount"));
        // The difference is creditmamount less realamt, with a missing bill counting as 0: 0 - 100
        // = -100.
        assertAmounts(rows.get(0), "realamt", "100", "diffamount", "-100");
        // USD 100 x rate 7 x ratio 100 / 100
        assertEquals("cfm_loanbill", rows.get(1).getString("sourcetype"));
        assertAmounts(rows.get(1), "amount", "100", "creditrate", "7", "creditmamount", "700", "realamt", "700",
                "diffamount", "0");
        // supply-chain debt: use and bill meet on bill id + entry id
        assertEquals("10222", rows.get(2).getString("limitsourceid"));
        // 200 from the bill less 180 real gives a difference of 20.
        assertAmounts(rows.get(2), "amount", "200", "creditmamount", "200", "realamt", "180", "diffamount", "20");
    }

    @Test
    void mismatchFilterAndReleasedDuplicateUse() {
        FormView view = open("CHK-B02", "biz");
        // LOAN-02 has a second, fully released use (10322): it is dropped
        assertEquals(1, values(view, "entryentity", "limitsourcebillno").stream().filter("LOAN-02"::equals).count());

        // Turning the match flag on re-filters without a search and leaves only SCF-01; turning it
        // off brings back all three rows.
        view.setValue("ismatch", true);
        assertEquals(Arrays.asList("SCF-01"), values(view, "entryentity", "limitsourcebillno"));
        view.setValue("ismatch", false);
        assertEquals(3, view.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void supplyChainDebtOfAnOrgCreditLimit() {
        // Loaded on top of the base data, without clearing, to add check CHK-M04.
        MemoryStore.load("src/test/resources/checkmore.json");
        List<DynamicObject> rows = open("CHK-M04", "biz").getModel().getEntryEntity("entryentity");
        // its use meets the bill on bill id + entry id 2
        assertEquals("90223", rows.get(1).getString("limitsourceid"));
        assertAmounts(rows.get(1), "creditmamount", "50", "realamt", "50", "diffamount", "0");
    }

    @Test
    void creditWayListsLeafEntriesAndUpdatesUseAmount() {
        // In credit way, CHK-C01 shows its org and type entries as id=amount, and no use rows.
        FormView view = open("CHK-C01", "credit");
        assertEquals(Arrays.asList("102=600", "104=400"), entries(view, "entryentity_org", "orgentry_org", "orgentry_amount"));
        assertEquals(Arrays.asList("302=700", "303=300"), entries(view, "entryentity_type", "typeentry_type", "typeentry_amount"));
        assertFalse(view.isVisible("limitfex"));
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());

        assertTrue(view.isVisible("credituseamtupdate"));
        // Running the use-amount update is expected to give one success notification.
        view.clickItem("credituseamtupdate");
        assertEquals(Arrays.asList("success: 操作成功。"), view.getNotifications());
    }

    /**
     * Every test opens with the fixed credit property; only the number and the way vary.
     */
    private static FormView open(String number, String way) {
        Map<String, Object> params = new HashMap<>();
        params.put("number", number);
        params.put("filter_way", way);
        params.put("filter_creditprop", "fix");
        return new FormRuntime().open("creditm_compare_result", params);
    }

    private static List<String> values(FormView view, String entry, String field) {
        List<String> values = new ArrayList<>();
        view.getModel().getEntryEntity(entry).forEach(r -> values.add(r.getString(field)));
        return values;
    }

    private static List<String> entries(FormView view, String entry, String ref, String amount) {
        List<String> values = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity(entry)) {
            // Each entry row becomes "pk=amount", with the amount trimmed of trailing zeros so
            // that 600.00 reads as 600.
            values.add(r.getDynamicObject(ref).getPkValue() + "=" + r.getBigDecimal(amount).stripTrailingZeros().toPlainString());
        }
        return values;
    }

    private static void assertAmounts(DynamicObject row, String... keyValues) {
        // Arguments alternate field key and expected amount, so the array length must be even.
        for (int i = 0; i < keyValues.length; i += 2) {
            BigDecimal v = row.getBigDecimal(keyValues[i]);
            // compareTo ignores scale, and the failure message shows the actual value next to the
            // key.
            assertEquals(0, new BigDecimal(keyValues[i + 1]).compareTo(v), keyValues[i] + "=" + v);
        }
    }
}
