// Stand-in for the host platform's form runtime (kd.bos.mvc): opens forms from their views and keeps them.
package kd.bos.mvc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.FormShowParameter;
import kd.bos.report.ReportShowParameter;

public class FormRuntime {
    private final List<FormView> views = new ArrayList<>();
    private FormView current;

    /** Opens a form by id with these custom parameters (a report gets a ReportShowParameter). */
    public FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = isReport(view(formId)) ? new ReportShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return open(parameter);
    }

    /** Integers as Long, also inside a JSONArray. */
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONArray) {
            JSONArray array = new JSONArray();
            ((JSONArray) value).forEach(v -> array.add(longs(v)));
            return array;
        }
        return value;
    }

    /** Opens a form that has a view; it becomes the current form. */
    public FormView open(FormShowParameter parameter) {
        JSONObject view = view(parameter.getFormId());
        if (view == null) {
            throw new IllegalArgumentException("no view for form " + parameter.getFormId());
        }
        // whole numbers in the custom parameters arrive as Long, as the platform's ids do
        parameter.getCustomParams().replaceAll((key, value) -> longs(value));
        FormView form = new FormView(this, view, parameter);
        views.add(form);
        current = form;
        form.open();
        return form;
    }

    /** The form opened last. */
    public FormView current() {
        return current;
    }

    /** All forms opened, in order. */
    public List<FormView> getViews() {
        return views;
    }

    static boolean isReport(JSONObject view) {
        return view != null && view.containsKey("dataPlugin");
    }

    /** The view JSON views/<formId>.json from the classpath, or null. */
    static JSONObject view(String formId) {
        InputStream in = FormRuntime.class.getClassLoader().getResourceAsStream("views/" + formId + ".json");
        if (in == null) {
            return null;
        }
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return JSON.parseObject(scanner.useDelimiter("\\A").next(), Feature.OrderedField);
        }
    }
}
