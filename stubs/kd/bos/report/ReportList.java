// Stand-in for the host platform's ReportList (kd.bos.report): the report grid with its columns and rows.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportList extends Control {
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    /** Column key -> {type, basedata entity}, as the view declares them. */
    private final Map<String, String[]> columnTypes;
    private List<Map<String, Object>> rows = new ArrayList<>();

    public ReportList(String key, Map<String, String[]> columnTypes) {
        super(key);
        this.columnTypes = columnTypes;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        linkListeners.add(listener);
    }

    /** The live column list. */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** Runtime: the rows of the last query, by field name. */
    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /** Runtime: the link in this column of this row was clicked. */
    public void fireHyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, rowIndex);
        for (HyperLinkClickListener listener : new ArrayList<>(linkListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public DynamicObject getRowData(int index) {
                DynamicObject row = new DynamicObject();
                for (Map.Entry<String, Object> e : rows.get(index).entrySet()) {
                    row.set(e.getKey(), typed(e.getKey(), e.getValue()));
                }
                return row;
            }
        };
    }

    /** A basedata column's id becomes the loaded object, an integer column's value an Integer. */
    private Object typed(String key, Object value) {
        String[] type = columnTypes.get(key);
        if (type == null || value == null) {
            return value;
        }
        if ("basedata".equals(type[0]) && (value instanceof Number || value.toString().trim().matches("\\d+"))) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(value.toString().trim()), type[1]);
        }
        if ("integer".equals(type[0]) && value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value;
    }
}
