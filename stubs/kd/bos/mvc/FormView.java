// Stand-in for the host platform's form runtime (kd.bos.mvc): one open form with its model, controls and plug-ins.
package kd.bos.mvc;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormView implements IFormView {
    private static final String LIST = "reportlistap";

    private final FormRuntime runtime;
    private final JSONObject view;
    private final FormShowParameter parameter;
    private final Model model = new Model();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> visibilityChanges = new ArrayList<>();
    private final List<ShownForm> shownForms = new ArrayList<>();
    private String f7Field;
    private ShownForm f7List;
    private boolean tree;
    private boolean searched;
    /** The query filter as the last search left it; each operation starts from a copy of it. */
    private FilterInfo searchedFilter;

    FormView(FormRuntime runtime, JSONObject view, FormShowParameter parameter) {
        this.runtime = runtime;
        this.view = view;
        this.parameter = parameter;
        JSONObject fields = fields(null);
        for (String key : fields.keySet()) {
            String type = fields.getJSONObject(key).getString("type");
            controls.put(key, "date".equals(type) ? new DateEdit(key)
                    : type.endsWith("basedata") ? new BasedataEdit(key) : new Control(key));
        }
        if (isReport()) {
            Map<String, String[]> columnTypes = new HashMap<>();
            columnTypes(view.getJSONArray("columns"), columnTypes);
            ReportList list = new ReportList(LIST, columnTypes);
            list.getColumns().addAll(columns(view.getJSONArray("columns")));
            controls.put(LIST, list);
            controls.put("reportfilterap", new ReportFilter("reportfilterap", this::query));
        }
        JSONArray others = view.getJSONArray("controls");
        for (int i = 0; others != null && i < others.size(); i++) {
            controls.putIfAbsent(others.getString(i), new Control(others.getString(i)));
        }
        model.beginInit();
        for (String key : fields.keySet()) {
            model.setValue(key, fields.getJSONObject(key).get("default"));
        }
        model.endInit();
        // Only the single class named by formPlugin is attached in this stub, whereas a platform
        // form can carry several registered plug-ins.
        AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(view.getString("formPlugin"));
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** registerListener, (reports) setTreeReportList and initDefaultQueryParam, beforeBindData, afterBindData. */
    void open() {
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.registerListener(event));
        if (isReport()) {
            TreeReportListEvent tree = new TreeReportListEvent(this);
            reportPlugins().forEach(p -> p.setTreeReportList(tree));
            this.tree = tree.isTreeReportList();
            reportPlugins().forEach(p -> p.initDefaultQueryParam(queryParam));
        }
        plugins.forEach(p -> p.beforeBindData(event));
        plugins.forEach(p -> p.afterBindData(event));
    }

    // ---- IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** Records the form; one with a view opens (custom parameters handed on through JSON). */
    @Override
    public void showForm(FormShowParameter shown) {
        // Every call is only recorded here; a form opens only when the runtime holds a view for
        // its id, and then inside this process, not in the client as on the platform.
        ShownForm record = record(shown);
        JSONObject target = FormRuntime.view(record.formId);
        if (target != null) {
            FormShowParameter next = FormRuntime.isReport(target) ? new ReportShowParameter() : new FormShowParameter();
            next.setFormId(record.formId);
            next.setParentFormId(getFormId());
            next.setAppId(shown.getAppId());
            next.getCustomParams().putAll(record.customParams);
            record.view = runtime.open(next);
        }
    }

    @Override
    public void showTipNotification(String message) {
        // In this stub tip, error and success notifications are only appended to a list with their
        // prefix; the platform shows them to the user instead.
        notifications.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Visibility is only logged as key=value strings in this stub, read back by isVisible,
        // while the platform shows or hides the control; a null visible is logged as key=null,
        // which isVisible reads as false.
        for (String key : keys) {
            visibilityChanges.add(key + "=" + visible);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        // Each call returns a new wrapper over this view's own map, so values last only as long as
        // this FormView object, unlike the platform's page cache, which is kept per page across
        // requests.
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    /** Nothing to redraw: the model is the view. */
    @Override
    public void updateView(String key) {
    }

    // ---- entry points for tests and the example

    public String getFormId() {
        return parameter.getFormId();
    }

    public boolean isReport() {
        return FormRuntime.isReport(view);
    }

    /** Whether setTreeReportList asked for a tree. */
    public boolean isTreeReport() {
        return tree;
    }

    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    /** Runs the report's query as the filter panel's search button does. */
    public void search() {
        this.<ReportFilter>getControl("reportfilterap").search();
    }

    public void clickLink(String fieldName, int row) {
        getReportList().fireHyperLinkClick(fieldName, row);
    }

    public void clickItem(String itemKey) {
        for (Control control : new ArrayList<>(controls.values())) {
            control.fireItemClick(itemKey);
        }
    }

    /** Runs an operation on a report row: that row becomes current, then afterDoOperation (success). */
    public void doOperation(String operateKey, int row) {
        model.setEntryCurrentRowIndex(LIST, row);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(operateKey, result);
        if (searchedFilter != null) {
            // a new request: the platform restores the query parameter from the page, not as a plug-in changed it
            queryParam.setFilter(copy(searchedFilter));
        }
        plugins.forEach(p -> p.afterDoOperation(args));
    }

    /** Opens the F7 list of a basedata field: beforeF7Select, then the entity's rows that its filters keep. */
    public ShownForm f7(String field) {
        String entity = fields(null).getJSONObject(field).getString("entity");
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(entity);
        BasedataEdit edit = getControl(field);
        edit.fireBeforeF7Select(new BeforeF7SelectEvent(edit, () -> field, list));
        f7Field = field;
        f7List = record(list);
        f7List.rows = QueryServiceHelper.query(entity, "id,number,name", f7List.filters.toArray(new QFilter[0]));
        return f7List;
    }

    /** Picks row i of the open F7 list into its field, or else makes report row i the current one. */
    public void select(int row) {
        if (f7List == null) {
            model.setEntryCurrentRowIndex(LIST, row);
            return;
        }
        Object id = f7List.rows.get(row).get("id");
        f7List = null;
        boolean multi = "mulbasedata".equals(fields(null).getJSONObject(f7Field).getString("type"));
        model.setValue(f7Field, multi ? new Object[]{id} : id);
    }

    public ReportList getReportList() {
        return getControl(LIST);
    }

    /** The report's rows, typed as getRowData gives them. */
    public List<DynamicObject> getRows() {
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < getReportList().getReportModel().getRowCount(); i++) {
            rows.add(getReportList().getReportModel().getRowData(i));
        }
        return rows;
    }

    /** The report's shown columns, groups flattened. */
    public List<ReportColumn> getVisibleColumns() {
        List<ReportColumn> shown = new ArrayList<>();
        visible(getReportList().getColumns(), shown);
        return shown;
    }

    public List<String> getEntryKeys() {
        JSONObject entries = view.getJSONObject("entries");
        return entries == null ? Collections.<String>emptyList() : new ArrayList<>(entries.keySet());
    }

    /** "tip: ...", "error: ..." or "success: ...", in order. */
    public List<String> getNotifications() {
        return notifications;
    }

    /** "key=true|false", in order. */
    public List<String> getVisibilityChanges() {
        return visibilityChanges;
    }

    public boolean isVisible(String key) {
        for (int i = visibilityChanges.size() - 1; i >= 0; i--) {
            if (visibilityChanges.get(i).startsWith(key + "=")) {
                return visibilityChanges.get(i).endsWith("=true");
            }
        }
        return true;
    }

    public List<ShownForm> getShownForms() {
        return shownForms;
    }

    /** The form's one query parameter (reports). */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    // ---- the report query

    /**
     * ReportFilter.search(): columns reset, filter from the model (the first search: with the opener's filter
     * items in place), verifyQuery, beforeQuery, a new data plug-in.
     */
    private void query() {
        ReportList list = getReportList();
        list.getColumns().clear();
        list.getColumns().addAll(columns(view.getJSONArray("columns")));
        FilterInfo filter = new FilterInfo();
        for (String key : fields(null).keySet()) {
            filter.addFilterItem(key, filterValue(key));
        }
        if (!searched && parameter instanceof ReportShowParameter) {
            // the first search runs on the filter that the opener handed on (the home page's), over the model's
            for (FilterItemInfo item : ((ReportShowParameter) parameter).getReportQueryParam().getFilter().getFilterItems()) {
                FilterItemInfo own = filter.getFilterItem(item.getPropName());
                if (own != null) {
                    own.setValue(item.getValue());
                } else {
                    filter.addFilterItem(item.getPropName(), item.getValue());
                }
            }
        }
        searched = true;
        queryParam.setFilter(filter);
        for (AbstractReportFormPlugin p : reportPlugins()) {
            if (!p.verifyQuery(queryParam)) {
                return;
            }
        }
        reportPlugins().forEach(p -> p.beforeQuery(queryParam));
        searchedFilter = copy(queryParam.getFilter());
        try {
            AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) newInstance(view.getString("dataPlugin"));
            data.setQueryParam(queryParam);
            DataSet ds = data.query(queryParam, null);
            List<AbstractReportColumn> columns = new ArrayList<>(data.getColumns(list.getColumns()));
            list.getColumns().clear();
            list.getColumns().addAll(columns);
            List<Map<String, Object>> rows = new ArrayList<>();
            String[] names = ds == null ? new String[0] : ds.getRowMeta().getFieldNames();
            for (Row r : ds == null ? Collections.<Row>emptyList() : ds) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String name : names) {
                    row.put(name, r.get(name));
                }
                rows.add(row);
            }
            list.setRows(rows);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** A multi-select value becomes the collection of its objects; others go as the model holds them. */
    private Object filterValue(String key) {
        Object value = model.getValue(key);
        if (!"mulbasedata".equals(fields(null).getJSONObject(key).getString("type"))) {
            return value;
        }
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (DynamicObject element : (DynamicObjectCollection) value) {
            objects.add((DynamicObject) element.get("fbasedataid"));
        }
        return objects;
    }

    // ---- helpers

    private ShownForm record(FormShowParameter shown) {
        boolean list = shown instanceof ListShowParameter;
        String billFormId = list ? ((ListShowParameter) shown).getBillFormId() : null;
        Map<String, Object> params = JSON.parseObject(JSON.toJSONString(shown.getCustomParams()));
        ShownForm record = new ShownForm(billFormId != null ? billFormId : shown.getFormId(),
                shown instanceof BaseShowParameter ? ((BaseShowParameter) shown).getPkId() : null,
                list ? ((ListShowParameter) shown).getLinkQueryPkIds() : null,
                list ? ((ListShowParameter) shown).getListFilterParameter().getQFilters() : null, params);
        shownForms.add(record);
        return record;
    }

    /** A filter with items of its own (values shared). */
    private static FilterInfo copy(FilterInfo filter) {
        FilterInfo copy = new FilterInfo();
        filter.getFilterItems().forEach(item -> copy.addFilterItem(item.getPropName(), item.getValue()));
        copy.setCommFilter(filter.getCommFilter());
        return copy;
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> reports = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                reports.add((AbstractReportFormPlugin) p);
            }
        }
        return reports;
    }

    /** The field definitions of the header (entryKey null) or of an entry. */
    private JSONObject fields(String entryKey) {
        JSONObject fields = entryKey == null ? view.getJSONObject("fields")
                : view.getJSONObject("entries").getJSONObject(entryKey);
        return fields == null ? new JSONObject() : fields;
    }

    private static List<AbstractReportColumn> columns(JSONArray defs) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (int i = 0; defs != null && i < defs.size(); i++) {
            JSONObject def = defs.getJSONObject(i);
            if (def.containsKey("children")) {
                ReportColumnGroup group = new ReportColumnGroup();
                group.setFieldKey(def.getString("key"));
                group.setCaption(new LocaleString(def.getString("caption")));
                group.getChildren().addAll(columns(def.getJSONArray("children")));
                columns.add(group);
            } else {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(def.getString("key"));
                column.setFieldType(def.getString("type"));
                column.setCaption(new LocaleString(def.getString("caption")));
                column.setHyperlink(def.getBooleanValue("hyperlink"));
                column.setHide(def.getBooleanValue("hide"));
                columns.add(column);
            }
        }
        return columns;
    }

    private static void columnTypes(JSONArray defs, Map<String, String[]> types) {
        for (int i = 0; defs != null && i < defs.size(); i++) {
            JSONObject def = defs.getJSONObject(i);
            types.put(def.getString("key"), new String[]{def.getString("type"), def.getString("entity")});
            columnTypes(def.getJSONArray("children"), types);
        }
    }

    private static void visible(List<AbstractReportColumn> columns, List<ReportColumn> shown) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                visible(((ReportColumnGroup) column).getChildren(), shown);
            } else if (!((ReportColumn) column).isHide()) {
                shown.add((ReportColumn) column);
            }
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** The form's values, typed as the view's fields say; changes reach every plug-in's propertyChanged. */
    private class Model extends AbstractFormDataModel {
        @Override
        protected Object toFieldValue(String entryKey, String key, Object value) {
            JSONObject field = fields(entryKey).getJSONObject(key);
            String type = field == null ? "" : field.getString("type");
            String text = value == null ? "" : value.toString().trim();
            switch (type) {
                case "text":
                    return value == null ? null : value.toString();
                case "boolean":
                    return "1".equals(text) || "true".equalsIgnoreCase(text);
                case "date":
                    return value instanceof Number ? new Date(((Number) value).longValue()) : date(value, text);
                case "decimal":
                    return text.isEmpty() ? null : value instanceof BigDecimal ? value : new BigDecimal(text);
                case "integer":
                    return text.isEmpty() ? null : Integer.valueOf(new BigDecimal(text).intValue());
                case "long":
                    return text.isEmpty() ? null : Long.valueOf(new BigDecimal(text).longValue());
                case "basedata":
                    return object(field.getString("entity"), value);
                case "mulbasedata":
                    return objects(field.getString("entity"), value);
                default:
                    return value;
            }
        }

        @Override
        protected void firePropertyChanged(String key) {
            PropertyChangedArgs args = new PropertyChangedArgs(() -> key);
            plugins.forEach(p -> p.propertyChanged(args));
        }

        private Object date(Object value, String text) {
            if (value instanceof Date || text.isEmpty()) {
                return value instanceof Date ? value : null;
            }
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }

        /** An id (number or text) is loaded; an object stays. */
        private DynamicObject object(String entity, Object value) {
            if (value == null || value instanceof DynamicObject) {
                return (DynamicObject) value;
            }
            String id = value.toString().trim();
            return id.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(id), entity);
        }

        /** Elements with fbasedataid (the object) and fbasedataid_id from ids, objects or elements. */
        private DynamicObjectCollection objects(String entity, Object value) {
            Collection<?> items = value == null ? Collections.emptyList()
                    : value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            DynamicObjectCollection elements = new DynamicObjectCollection();
            for (Object item : items) {
                boolean element = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid");
                DynamicObject object = object(entity, element ? ((DynamicObject) item).get("fbasedataid") : item);
                if (object != null) {
                    DynamicObject e = new DynamicObject();
                    e.set("fbasedataid", object);
                    e.set("fbasedataid_id", object.getPkValue());
                    elements.add(e);
                }
            }
            return elements;
        }
    }
}
