// Replacement for the treasury common library's AbstractTmcListDataPlugin: filter map and row-to-column pivot.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractTmcListDataPlugin extends AbstractReportListDataPlugin {
    /** The name of the value field that ChangeRowToColDataSet spreads into columns. */
    static final String PIVOT_VALUE = "count";

    /** The filter items as property name -> value. */
    public Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        return paramMap;
    }

    /**
     * One row per value of rowKeyField (first-seen order) with the other fields of its first row, plus one
     * column per value of pivotField holding the sum of `count`: named colPrefix + value for numbers,
     * colPrefix + |hashCode| for text (null counts as ""). A key without a value for a column holds null.
     */
    public DataSet ChangeRowToColDataSet(DataSet ds, String pivotField, String rowKeyField, String colPrefix) {
        List<String> keep = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        keep.remove(pivotField);
        keep.remove(PIVOT_VALUE);
        Map<Object, Object[]> firstRows = new LinkedHashMap<>();
        Map<Object, Map<String, BigDecimal>> sums = new HashMap<>();
        Set<String> columns = new LinkedHashSet<>();
        for (Row row : ds) {
            Object key = row.get(rowKeyField);
            if (!firstRows.containsKey(key)) {
                Object[] values = new Object[keep.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(keep.get(i));
                }
                firstRows.put(key, values);
                sums.put(key, new HashMap<>());
            }
            String column = colPrefix + columnSuffix(row.get(pivotField));
            columns.add(column);
            BigDecimal value = toDecimal(row.get(PIVOT_VALUE));
            if (value != null) {
                sums.get(key).merge(column, value, BigDecimal::add);
            }
        }
        List<String> names = new ArrayList<>(keep);
        names.addAll(columns);
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<Object, Object[]> e : firstRows.entrySet()) {
            Object[] values = Arrays.copyOf(e.getValue(), names.size());
            for (int i = keep.size(); i < values.length; i++) {
                values[i] = sums.get(e.getKey()).get(names.get(i));
            }
            rows.add(values);
        }
        return buildDataSet(names, rows);
    }

    private static String columnSuffix(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return String.valueOf(Math.abs((value == null ? "" : value.toString()).hashCode()));
    }

    // ---- shared by both report bases ----

    static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : null;
    }

    /** Sum where null means "no value". */
    static BigDecimal add(BigDecimal a, BigDecimal b) {
        return a == null ? b : b == null ? a : a.add(b);
    }

    /** A DataSet of the rows; each field typed by its first non-null value (text when it has none). */
    static DataSet buildDataSet(List<String> names, List<Object[]> rows) {
        DataType[] types = new DataType[names.size()];
        for (int i = 0; i < types.length; i++) {
            Object sample = null;
            for (int r = 0; r < rows.size() && sample == null; r++) {
                sample = rows.get(r)[i];
            }
            types[i] = typeOf(sample);
        }
        DataSetBuilder builder = Algo.create("tmcReport").createDataSetBuilder(
                new RowMeta(names.toArray(new String[0]), types));
        for (Object[] row : rows) {
            builder.append(row);
        }
        return builder.build();
    }

    private static DataType typeOf(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return DataType.LongType;
        }
        if (value instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (value instanceof Boolean) {
            return DataType.BooleanType;
        }
        return value instanceof Date ? DataType.DateType : DataType.StringType;
    }
}
