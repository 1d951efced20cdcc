// Replacement for the treasury common library's AbstractTmcTreeReportDataPlugin: stat amounts, totals, tree.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * query: queryDataSet -> amounts in the stat currency and unit (addExchangeRateAndCurrencyUnit) -> detail rows
 * (sumField 0) ordered by groupFields and orderByFields, subtotal rows (1) per group and a total row (2) when
 * filter_isshowsubtotal / filter_isshowtotal ask, org tree (one node per org) -> tree fields -> reDealResultDataSet.
 */
public abstract class AbstractTmcTreeReportDataPlugin extends AbstractTmcListDataPlugin {
    private static final String REPORT_SUFFIX = "_report";
    private static final String STAT_CURRENCY = "statcurrency";
    private static final String[] TREE_FIELDS = {"rowid", "pid", "level", "isgroupnode", "parentid", "subsort"};
    private static final int REPORT_SCALE = 10;

    /** The summary-level field: 0 detail, 1 subtotal (and org node), 2 total. */
    protected String sumField = "sumlevel";

    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    /** The amount fields in the row's own currency. */
    protected abstract List<String> orinalAmountField();

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        DataSet ds = queryDataSet(queryParam);
        if (ds.isEmpty()) {
            return reDealResultDataSet(ds, queryParam);
        }
        Map<String, Object> paramMap = transQueryParam(queryParam);
        ds = addExchangeRateAndCurrencyUnit(ds, paramMap);
        ds = new TreeBuilder(ds, paramMap).build();
        return reDealResultDataSet(ds, queryParam);
    }

    // ---- hooks ----

    /** The amount fields that org-tree node rows add up. */
    public List<String> amountFields() {
        List<String> fields = new ArrayList<>();
        for (String f : orinalAmountField()) {
            fields.add(f);
            fields.add(f + REPORT_SUFFIX);
        }
        return fields;
    }

    /** The fields that subtotal and total rows add up: the sum-level fields and their _report fields. */
    public List<String> sumAmountFields() {
        List<String> fields = new ArrayList<>();
        for (String f : getSumLevelFields()) {
            fields.add(f);
            fields.add(f + REPORT_SUFFIX);
        }
        return fields;
    }

    /** The amount fields (own currency) summed on the summary levels. */
    protected List<String> getSumLevelFields() {
        return new ArrayList<>(orinalAmountField());
    }

    /** The field that carries the total row's label. */
    public String sumNameField() {
        Pair<String, String> orgProp = getBizAndReportOrgProp();
        return orgProp == null ? null : orgProp.getRight();
    }

    /** The field that carries a subtotal row's label. */
    public String subNameField() {
        return sumNameField();
    }

    /** The total row's label. */
    public String sumDisplayName() {
        return ResManager.loadKDString("合计", "AbstractTmcTreeReportDataPlugin_1", "tmc-fbp-report");
    }

    /** The fields whose values make a subtotal group. */
    public List<String> groupFields() {
        return new ArrayList<>();
    }

    /** (group field, its display field): a subtotal row becomes that group's node, labelled with its name. */
    public Pair<String, String> treeGroupField() {
        return null;
    }

    /** (org id field of the rows, field that shows the org's name). */
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgname");
    }

    /** Whether rows are nested by the org hierarchy (bos_org parent). */
    protected boolean isNeedOrgTree() {
        return false;
    }

    /** With the org tree: whether orgs above the rows' orgs, up to the root, get node rows of their own. */
    protected boolean isOrgNeedAddRootNode() {
        return false;
    }

    /** The field holding a row's currency id. */
    protected String getCurrencyField() {
        return "currency";
    }

    /** Whether amounts are converted into filter_statcurrency; otherwise they stay in the row's currency. */
    protected boolean isNeedDimCurrency() {
        return true;
    }

    /** Orders the detail rows within a group ("field" or "field desc"). */
    public List<String> orderByFields() {
        return new ArrayList<>();
    }

    /** Last step of query. */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        return dataSet;
    }

    // ---- inherited helpers ----

    /** The org ids the report covers: filter_org when querying by org, else the orgs under the org view's root. */
    public List<Long> getQueryOrgIds(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        List<Long> orgIds = new ArrayList<>();
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(paramMap.get("filter_queryway"))) {
            addIds(orgIds, paramMap.get("filter_org"));
            return orgIds;
        }
        Object view = paramMap.get("filter_orgview");
        Long viewId = toId(view);
        String rootId = viewId == null ? null : TmcOrgDataHelper.getOrgRootId(viewId);
        if (!EmptyUtil.isNotBlank(rootId)) {
            return orgIds;
        }
        String viewNumber = view instanceof DynamicObject ? ((DynamicObject) view).getString("number") : null;
        orgIds.add(Long.valueOf(rootId));
        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, orgIds, true);
    }

    /**
     * Adds `<f>_report` = f at the rate from the row's currency (getCurrencyField) to filter_statcurrency, divided
     * by filter_currencyunit, for each orinalAmountField f of ds, and `statcurrency`. Without isNeedDimCurrency the
     * rate is 1 and statcurrency is the row's currency.
     */
    public DataSet addExchangeRateAndCurrencyUnit(DataSet ds, Map<String, Object> paramMap) {
        List<String> names = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        int ownWidth = names.size();
        List<Integer> from = new ArrayList<>();
        List<Integer> to = new ArrayList<>();
        for (String f : orinalAmountField()) {
            int i = names.indexOf(f);
            if (i >= 0 && i < ownWidth && !from.contains(i)) {
                from.add(i);
                to.add(indexOrAdd(names, f + REPORT_SUFFIX));
            }
        }
        int statIdx = indexOrAdd(names, STAT_CURRENCY);
        int curIdx = names.indexOf(getCurrencyField());
        Long target = isNeedDimCurrency() ? toId(paramMap.get("filter_statcurrency")) : null;
        BigDecimal unit = currencyUnit(paramMap.get("filter_currencyunit"));
        Map<Long, BigDecimal[]> rates = new HashMap<>();
        List<Object[]> rows = readRows(ds, names.size());
        for (Object[] row : rows) {
            Long currency = curIdx < 0 ? null : toId(row[curIdx]);
            BigDecimal[] rate = target == null || currency == null || currency.equals(target)
                    ? new BigDecimal[]{BigDecimal.ONE, BigDecimal.ONE}
                    : rates.computeIfAbsent(currency, c -> findRate(c, target));
            for (int k = 0; k < from.size(); k++) {
                row[to.get(k)] = convert(toDecimal(row[from.get(k)]), rate, unit);
            }
            row[statIdx] = target != null ? target : currency;
        }
        return buildDataSet(names, rows);
    }

    /** {multiplier, divisor} from bd_exrate (currency -> tocurrency, or the inverse row). */
    private static BigDecimal[] findRate(Long fromCurrency, Long toCurrency) {
        BigDecimal direct = exrate(fromCurrency, toCurrency);
        if (direct != null) {
            return new BigDecimal[]{direct, BigDecimal.ONE};
        }
        BigDecimal inverse = exrate(toCurrency, fromCurrency);
        if (inverse != null) {
            return new BigDecimal[]{BigDecimal.ONE, inverse};
        }
        throw new KDBizException(ResManager.loadKDString("没有找到从币别“%1$s”到币别“%2$s”的汇率。",
                "AbstractTmcTreeReportDataPlugin_2", "tmc-fbp-report", currencyName(fromCurrency),
                currencyName(toCurrency)));
    }

    private static BigDecimal exrate(Long fromCurrency, Long toCurrency) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval", new QFilter[]{
                new QFilter("currency", "=", fromCurrency), new QFilter("tocurrency", "=", toCurrency)});
        BigDecimal rate = rows.isEmpty() ? null : rows.get(0).getBigDecimal("excval");
        return rate == null || rate.signum() == 0 ? null : rate;
    }

    private static String currencyName(Long currencyId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_currency", "name",
                new QFilter[]{new QFilter("id", "=", currencyId)});
        return rows.isEmpty() ? String.valueOf(currencyId) : rows.get(0).getString("name");
    }

    private static BigDecimal convert(BigDecimal amount, BigDecimal[] rate, BigDecimal unit) {
        if (amount == null) {
            return null;
        }
        BigDecimal result = amount.multiply(rate[0]);
        BigDecimal divisor = rate[1].multiply(unit);
        if (divisor.compareTo(BigDecimal.ONE) != 0) {
            result = result.divide(divisor, MathContext.DECIMAL128);
        }
        return result.scale() > REPORT_SCALE ? result.setScale(REPORT_SCALE, RoundingMode.HALF_UP) : result;
    }

    private static BigDecimal currencyUnit(Object value) {
        BigDecimal unit = toDecimal(value);
        if (unit == null && value instanceof String && EmptyUtil.isNotBlank((String) value)) {
            try {
                unit = new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                unit = null;
            }
        }
        return unit == null || unit.signum() <= 0 ? BigDecimal.ONE : unit;
    }

    // ---- summary rows and tree ----

    /** A result row with its children; a flat subtotal is emitted after its children. */
    private static final class Node {
        final Object[] values;
        final List<Node> kids = new ArrayList<>();
        Node parent;
        boolean after;
        String rowId;

        Node(Object[] values) {
            this.values = values;
        }
    }

    /** Builds the summary rows, the org tree and the tree fields for one query. */
    private final class TreeBuilder {
        private final DataSet ds;
        private final List<String> names;
        private final boolean showSub;
        private final boolean showTotal;
        private final List<String> groups;
        private final int sumIdx;
        private final int statIdx;
        private final int subNameIdx;
        private final int totalNameIdx;
        private final int orgIdx;
        private final int orgNameIdx;
        private final int[] treeIdx = new int[TREE_FIELDS.length];
        private final Map<Long, Long> orgParents = new HashMap<>();
        private final Map<Long, String> orgNames = new HashMap<>();
        private int seq;

        TreeBuilder(DataSet ds, Map<String, Object> paramMap) {
            this.ds = ds;
            this.names = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
            List<String> groupFields = groupFields();
            this.groups = groupFields == null ? Collections.<String>emptyList() : groupFields;
            this.showSub = isTrue(paramMap.get("filter_isshowsubtotal")) && !groups.isEmpty();
            this.showTotal = isTrue(paramMap.get("filter_isshowtotal"));
            Pair<String, String> orgProp = isNeedOrgTree() ? getBizAndReportOrgProp() : null;
            boolean orgTree = orgProp != null && names.contains(orgProp.getLeft());
            this.orgIdx = orgTree ? names.indexOf(orgProp.getLeft()) : -1;
            this.orgNameIdx = orgTree ? indexOrAdd(names, orgProp.getRight()) : -1;
            String subName = showSub ? subNameField() : null;
            this.subNameIdx = subName == null ? -1 : indexOrAdd(names, subName);
            String totalName = showTotal ? sumNameField() : null;
            this.totalNameIdx = totalName == null ? -1 : indexOrAdd(names, totalName);
            this.statIdx = names.indexOf(STAT_CURRENCY);
            this.sumIdx = indexOrAdd(names, sumField);
            for (int i = 0; i < TREE_FIELDS.length; i++) {
                treeIdx[i] = indexOrAdd(names, TREE_FIELDS[i]);
            }
            if (orgTree) {
                for (Row org : QueryServiceHelper.queryDataSet("AbstractTmcTreeReportDataPlugin", "bos_org",
                        "id, name, parent", null, null)) {
                    orgParents.put(org.getLong("id"), toId(org.get("parent")));
                    orgNames.put(org.getLong("id"), org.getString("name"));
                }
            }
        }

        DataSet build() {
            List<Object[]> details = readRows(ds, names.size());
            for (Object[] row : details) {
                row[sumIdx] = 0;
            }
            List<String> order = new ArrayList<>(groups);
            order.addAll(orderByFields());
            details.sort(rowOrder(order));

            List<Node> top = new ArrayList<>();
            if (showSub) {
                Pair<String, String> treeGroup = treeGroupField();
                int labelIdx = treeGroup == null ? -1 : names.indexOf(treeGroup.getRight());
                List<String> copied = new ArrayList<>(groups);
                if (treeGroup != null) {
                    copied.add(treeGroup.getLeft());
                    copied.add(treeGroup.getRight());
                }
                Map<List<Object>, List<Object[]>> sections = new LinkedHashMap<>();
                for (Object[] row : details) {
                    sections.computeIfAbsent(values(row, groups), k -> new ArrayList<>()).add(row);
                }
                for (List<Object[]> section : sections.values()) {
                    Object[] first = section.get(0);
                    Object[] sub = template(first, copied);
                    sumInto(sub, section, sumAmountFields());
                    if (subNameIdx >= 0) {
                        sub[subNameIdx] = labelIdx >= 0 ? first[labelIdx]
                                : ResManager.loadKDString("小计", "AbstractTmcTreeReportDataPlugin_0", "tmc-fbp-report");
                    }
                    sub[sumIdx] = 1;
                    Node node = new Node(sub);
                    node.after = labelIdx < 0;
                    for (Node kid : arrange(section, template(first, groups))) {
                        attach(kid, node, null);
                    }
                    top.add(node);
                }
            } else {
                top.addAll(arrange(details, template(details.get(0), Collections.<String>emptyList())));
            }
            if (showTotal) {
                Object[] total = template(details.get(0), Collections.<String>emptyList());
                sumInto(total, details, sumAmountFields());
                if (totalNameIdx >= 0) {
                    total[totalNameIdx] = sumDisplayName();
                }
                total[sumIdx] = 2;
                top.add(new Node(total));
            }
            List<Object[]> out = new ArrayList<>();
            emit(top, null, 0, out);
            return buildDataSet(names, out);
        }

        /** The nodes of one section's detail rows: flat, or nested by org with added ancestor nodes. */
        private List<Node> arrange(List<Object[]> rows, Object[] template) {
            List<Node> tops = new ArrayList<>();
            List<Node> nodes = new ArrayList<>();
            Map<Long, Node> orgNodes = new HashMap<>();
            List<Integer> amounts = indexes(amountFields());
            for (Object[] row : rows) {
                Long org = orgIdx < 0 ? null : toId(row[orgIdx]);
                if (org != null && EmptyUtil.isEmpty(row[orgNameIdx])) {
                    row[orgNameIdx] = orgNames.get(org);
                }
                Node same = org == null ? null : orgNodes.get(org);
                if (same != null && sameButAmounts(same.values, row, amounts)) {
                    // one node per org: a further row of that org, alike but for its amounts, adds them
                    for (int i : amounts) {
                        same.values[i] = add(toDecimal(same.values[i]), toDecimal(row[i]));
                    }
                    continue;
                }
                // a copy: merges and sums leave the detail row as the total counts it
                Node node = new Node(row.clone());
                nodes.add(node);
                if (org != null) {
                    orgNodes.putIfAbsent(org, node);
                }
            }
            for (Node node : nodes) {
                Long org = orgIdx < 0 ? null : toId(node.values[orgIdx]);
                attach(node, org == null ? null : ancestorNode(org, orgNodes, tops, template), tops);
            }
            // every org node adds up its own rows and those of all orgs beneath it
            List<Object[]> own = new ArrayList<>();
            for (Node node : nodes) {
                own.add(node.values.clone());
            }
            for (int k = 0; k < nodes.size(); k++) {
                for (Node up = nodes.get(k).parent; up != null; up = up.parent) {
                    for (int i : amounts) {
                        up.values[i] = add(toDecimal(up.values[i]), toDecimal(own.get(k)[i]));
                    }
                }
            }
            return tops;
        }

        /** Whether two rows hold the same values in every field but the amounts. */
        private boolean sameButAmounts(Object[] a, Object[] b, List<Integer> amounts) {
            for (int i = 0; i < a.length; i++) {
                if (!amounts.contains(i) && !Objects.equals(a[i], b[i])) {
                    return false;
                }
            }
            return true;
        }

        /** The node of the nearest org above org; missing ones are added when isOrgNeedAddRootNode. */
        private Node ancestorNode(Long org, Map<Long, Node> orgNodes, List<Node> tops, Object[] template) {
            Set<Long> seen = new HashSet<>();
            for (Long up = orgParents.get(org); up != null && seen.add(up); up = orgParents.get(up)) {
                Node node = orgNodes.get(up);
                if (node != null) {
                    return node;
                }
                if (isOrgNeedAddRootNode()) {
                    Object[] values = template.clone();
                    values[orgIdx] = up;
                    values[orgNameIdx] = orgNames.get(up);
                    values[sumIdx] = 1;
                    node = new Node(values);
                    orgNodes.put(up, node);
                    attach(node, ancestorNode(up, orgNodes, tops, template), tops);
                    return node;
                }
            }
            return null;
        }

        private void attach(Node node, Node parent, List<Node> tops) {
            node.parent = parent;
            (parent == null ? tops : parent.kids).add(node);
        }

        /** Depth first, parents before children (a flat subtotal after them), filling the tree fields. */
        private void emit(List<Node> nodes, Node parent, int level, List<Object[]> out) {
            int subsort = 0;
            for (Node node : nodes) {
                node.rowId = String.valueOf(++seq);
                String pid = parent == null ? "0" : parent.rowId;
                Object[] v = node.values;
                v[treeIdx[0]] = node.rowId;
                v[treeIdx[1]] = pid;
                v[treeIdx[2]] = level;
                v[treeIdx[3]] = node.kids.isEmpty() ? "0" : "1";
                v[treeIdx[4]] = pid;
                v[treeIdx[5]] = ++subsort;
                if (!node.after) {
                    out.add(v);
                }
                emit(node.kids, node, level + 1, out);
                if (node.after) {
                    out.add(v);
                }
            }
        }

        /** A new row holding the given fields and statcurrency of source. */
        private Object[] template(Object[] source, List<String> fields) {
            Object[] row = new Object[names.size()];
            for (int i : indexes(fields)) {
                row[i] = source[i];
            }
            if (statIdx >= 0) {
                row[statIdx] = source[statIdx];
            }
            return row;
        }

        private void sumInto(Object[] target, List<Object[]> rows, List<String> fields) {
            for (int i : indexes(fields)) {
                BigDecimal sum = null;
                for (Object[] row : rows) {
                    sum = add(sum, toDecimal(row[i]));
                }
                target[i] = sum;
            }
        }

        private List<Object> values(Object[] row, List<String> fields) {
            List<Object> values = new ArrayList<>();
            for (String f : fields) {
                int i = names.indexOf(f);
                values.add(i < 0 ? null : row[i]);
            }
            return values;
        }

        private List<Integer> indexes(Collection<String> fields) {
            List<Integer> result = new ArrayList<>();
            for (String f : fields) {
                int i = names.indexOf(f);
                if (i >= 0 && !result.contains(i)) {
                    result.add(i);
                }
            }
            return result;
        }

        /** Orders by "field [asc|desc]" specs, nulls first; fields not in the rows are skipped. */
        private Comparator<Object[]> rowOrder(List<String> specs) {
            Comparator<Object[]> order = (a, b) -> 0;
            for (String spec : specs) {
                String[] parts = spec.trim().split("\\s+");
                int i = names.indexOf(parts[0]);
                if (i >= 0) {
                    Comparator<Object[]> c = (a, b) -> Expr.compareNullsFirst(a[i], b[i]);
                    boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                    order = order.thenComparing(desc ? c.reversed() : c);
                }
            }
            return order;
        }
    }

    // ---- small helpers ----

    private static List<Object[]> readRows(DataSet ds, int width) {
        String[] own = ds.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            Object[] values = new Object[width];
            for (int i = 0; i < own.length; i++) {
                values[i] = row.get(own[i]);
            }
            rows.add(values);
        }
        return rows;
    }

    private static int indexOrAdd(List<String> names, String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            names.add(name);
            i = names.size() - 1;
        }
        return i;
    }

    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** An id from a DynamicObject (multi-select element or object), a number or numeric text; 0 counts as none. */
    private static Long toId(Object value) {
        Long id = null;
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            id = toId(obj.containsProperty("fbasedataid_id") ? obj.get("fbasedataid_id") : obj.getPkValue());
        } else if (value instanceof Number) {
            id = ((Number) value).longValue();
        } else if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
            id = Long.valueOf(((String) value).trim());
        }
        return id == null || id == 0L ? null : id;
    }

    private static void addIds(List<Long> ids, Object value) {
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                addIds(ids, o);
            }
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                addIds(ids, o);
            }
        } else {
            Long id = toId(value);
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
    }
}
