/*
 * Tests the credit detail report, which lists each credit use (by u_sourcebillno) next to the
 * limit it draws on. The store is reloaded before each test. search opens the report from a shared
 * runtime with the given opening parameters, selects orgs 102 and 103 and searches; bills and keys
 * reduce a view to source bill numbers and visible column keys. Some checks change a filter with
 * setValue and read rows with no further search, so the test expects those fields to re-query by
 * themselves. assertAmounts, which CreditSumTest also uses, checks "field amount" pairs.
 */
package kd.tmc.creditm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.report.ReportColumn;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.FormView;
import kd.bos.mvc.ShownForm;
import kd.tmc.fbp.common.exception.TmcBizException;

/** Credit detail (cfm_creditdetailrpt). */
class CreditDetailTest {
    /**
     * Shared by the helpers; each call to search opens a new view from it.
     */
    private FormRuntime runtime;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        MemoryStore.load("example/data/common.json");
        MemoryStore.load("example/data/credit.json");
        runtime = new FormRuntime();
    }

    @Test
    void creditUsesWithTheirLimitPerBankThenPerCompany() {
        // With empty parameters there is no type or bank restriction; five uses are expected,
        // grouped by bank, with the USD use last.
        FormView view = search(new HashMap<>());
        assertEquals(Arrays.asList("LB-30501", "LB-30506", "LB-30505", "GL-30511", "GL-30512"), bills(view));
        DynamicObject row = view.getRows().get(0);
        assertEquals("工商银行", row.getString("bank"));
        assertEquals("华东公司", row.getDynamicObject("orgid").getString("name"));
        assertEquals("CL-30101", row.getString("number"));
        assertEquals("流动资金贷款", row.getString("creditypename"));
        // creditamt 800 less useamt 150 gives avaramt 650; the use's 200 less 50 returned gives
        // u_realamt 150.
        assertAmounts(row, "creditamt 800", "useamt 150", "avaramt 650", "u_useamt 200", "u_returnamt 50", "u_realamt 150");
        assertEquals("美元", view.getRows().get(4).getString("currency"));
        assertEquals("民生村镇银行", view.getRows().get(4).getString("bank"));
        assertEquals(Arrays.asList("bank", "orgid", "number"), keys(view).subList(0, 3));
        // The preamt column stays hidden until pre-use is asked for.
        assertFalse(keys(view).contains("preamt"));

        // No search call follows, so the statistic-dimension change alone must reorder both rows
        // and columns, moving orgid ahead of bank.
        view.setValue("filter_statdim", "companybank");
        assertEquals(Arrays.asList("LB-30501", "LB-30506", "GL-30512", "LB-30505", "GL-30511"), bills(view));
        assertEquals(Arrays.asList("orgid", "bank", "number"), keys(view).subList(0, 3));
    }

    @Test
    void preUseAndFullyReleasedUsesOnlyWhenAsked() {
        FormView view = search(new HashMap<>());
        // Turning pre-use on re-queries by itself and inserts LB-30502 at index 1.
        view.setValue("filter_ispreuse", true);
        assertEquals(Arrays.asList("LB-30501", "LB-30502", "LB-30506", "LB-30505", "GL-30511", "GL-30512"), bills(view));
        assertTrue(keys(view).contains("preamt"));
        // The 650 seen without pre-use, less the pre-use of 100, gives avaramt 550.
        assertAmounts(view.getRows().get(1), "useamt 150", "preamt 100", "avaramt 550", "u_useamt 100", "u_realamt 100");

        // Fully released uses need an explicit search; LB-30503 then appears at index 2, with its
        // 80 used fully returned, so u_realamt is 0.
        view.setValue("filter_isincludeallreleas", true);
        view.search();
        assertEquals("LB-30503", bills(view).get(2));
        assertEquals("保函", view.getRows().get(2).getString("creditypename"));
        assertAmounts(view.getRows().get(2), "creditamt 600", "useamt 0", "u_useamt 80", "u_returnamt 80", "u_realamt 0");
    }

    @Test
    void creditTypeAndBankFromTheOpeningParameters() {
        // The opening parameters are strings; "1" selects only the use that has no credit type,
        // and "-1" gives the same list as no parameter.
        assertEquals(Collections.singletonList("GL-30511"), bills(search(params("credittypeid", "1"))));
        assertEquals(Arrays.asList("LB-30501", "LB-30506", "LB-30505"), bills(search(params("credittypeid", "302"))));
        assertEquals(Arrays.asList("LB-30501", "LB-30506", "LB-30505", "GL-30511", "GL-30512"),
                bills(search(params("credittypeid", "-1"))));
        // a bank category takes all its banks; a bank without category is itself
        assertEquals(Arrays.asList("LB-30501", "LB-30506", "LB-30505", "GL-30511"), bills(search(params("bankid", "201"))));
        // Bank 214 has only the guarantee bill GL-30512.
        assertEquals(Collections.singletonList("GL-30512"), bills(search(params("bankid", "214"))));
    }

    @Test
    void limitAmountPerTypeEntryOrgEntryAndMultiTypeEntry() {
        // In default order the rows are LB-30501, LB-30506, LB-30505, GL-30511 and GL-30512, and
        // the indexes below follow that order.
        List<DynamicObject> rows = search(new HashMap<>()).getRows();
        // child type entry: its own amount (the parent entry 700 gives no row of its own)
        assertAmounts(rows.get(0), "creditamt 800");
        // group limit 3000 without type entries: at most the org entry's 1000
        assertAmounts(rows.get(1), "creditamt 1000", "avaramt 750");
        assertEquals("流动资金贷款", rows.get(1).getString("creditypename"));
        // multi-type entry 1500 under the limit's 2000 for type 302; a use without type keeps 2000
        assertAmounts(rows.get(2), "creditamt 1500", "useamt 400", "avaramt 1100");
        assertAmounts(rows.get(3), "creditamt 2000", "useamt 300", "avaramt 1700");
        // The type name of a use without a type reads as an empty string, not null.
        assertEquals("", rows.get(3).getString("creditypename"));
        // down-share limit of the group org: the subordinate company's use
        assertEquals(102L, rows.get(4).getDynamicObject("orgid").getPkValue());
    }

    @Test
    void downShareLimitsWithCommonOrgsKeepEveryUse() {
        // Replaces the credit data with downshare.json, whose limits share one company between two
        // down-share limits.
        MemoryStore.clear();
        MemoryStore.load("example/data/common.json");
        MemoryStore.load("src/test/resources/downshare.json");
        // 华东公司 falls under an entry of DS-90101 and under the group org of DS-90201
        assertEquals(Arrays.asList("GL-90601", "GL-90603", "GL-90602"), bills(search(new HashMap<>())));
    }

    @Test
    void linksOpenTheLimitOrTheSourceBillByLoanType() {
        // Pre-use puts LB-30502 at index 1, so the link targets below are rows 0, 1 and 5 of six
        // rows.
        FormView view = search(new HashMap<>());
        view.setValue("filter_ispreuse", true);
        view.clickLink("number", 0);
        view.clickLink("u_sourcebillno", 0);
        view.clickLink("u_sourcebillno", 1);
        // Each source bill opens the form for its own loan type: the two loan bills open different
        // forms and the guarantee opens gm_letterofguarantee.
        view.clickLink("u_sourcebillno", 5);
        List<String> shown = new ArrayList<>();
        for (ShownForm form : view.getShownForms()) {
            shown.add(form.formId + " " + form.pkId);
        }
        assertEquals(Arrays.asList("cfm_creditlimit 30101", "cfm_loanbill_b_l 30501", "cfm_loanbill_e_l 30502",
                "gm_letterofguarantee 30512"), shown);
        assertTrue(view.getNotifications().isEmpty());

        // The link on LB-30505 at index 3 opens nothing; a not-found tip comes instead, and the
        // count of shown forms stays at 4.
        view.clickLink("u_sourcebillno", 3);
        assertEquals(Collections.singletonList("tip: 您所查询的数据不存在，请检查后再进行操作。"), view.getNotifications());
        assertEquals(4, view.getShownForms().size());
    }

    @Test
    void customStartDateRangeNeedsBothDates() {
        FormView view = search(new HashMap<>());
        // A custom start-date range with only its start date makes search throw TmcBizException,
        // and the five rows from before stay in place.
        view.setValue("startdateranges", "custom");
        view.setValue("startdateranges_startdate", "2024-01-01");
        assertThrows(TmcBizException.class, view::search);
        assertEquals(5, view.getRows().size());

        // With both dates set, only the three uses whose start date falls in the range remain.
        view.setValue("startdateranges_enddate", "2024-02-15");
        view.search();
        assertEquals(Arrays.asList("LB-30501", "LB-30505", "GL-30511"), bills(view));
    }

    /**
     * Orgs are set after opening, so the opening parameters apply first and the search covers orgs
     * 102 and 103.
     */
    private FormView search(Map<String, Object> params) {
        FormView view = runtime.open("cfm_creditdetailrpt", params);
        view.setValue("filter_org", new Object[]{102L, 103L});
        view.search();
        return view;
    }

    /**
     * Builds a single-entry map of opening parameters; the report reads these values as strings.
     */
    private static Map<String, Object> params(String key, String value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    private static List<String> bills(FormView view) {
        List<String> bills = new ArrayList<>();
        view.getRows().forEach(r -> bills.add(r.getString("u_sourcebillno")));
        return bills;
    }

    private static List<String> keys(FormView view) {
        List<String> keys = new ArrayList<>();
        for (ReportColumn column : view.getVisibleColumns()) {
            keys.add(column.getFieldKey());
        }
        return keys;
    }

    /** Each "field amount" pair. */
    static void assertAmounts(DynamicObject row, String... pairs) {
        // Each pair is split on a single space into a field key and its expected text.
        for (String pair : pairs) {
            String[] p = pair.split(" ");
            // stripTrailingZeros removes scale, turning 650.00 into 650; toPlainString then keeps
            // 2000, which stripTrailingZeros makes 2E+3, printing as "2000".
            assertEquals(p[1], row.getBigDecimal(p[0]).stripTrailingZeros().toPlainString(), p[0]);
        }
    }
}
