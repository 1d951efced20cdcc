/*
 * Runs a JSON script of user actions against the in-memory form runtime and prints a text trace of
 * each action. main loads any data files and parses the script. step then echoes each step and
 * hands it to play, which dispatches on the first matching key and acts on the runtime's current
 * form. After each step, print shows the current form's rows or entries and printNews shows what
 * every open view has newly reported. The printed map keeps per-view counters between steps, so a
 * notification, visibility change or shown form already printed is not printed again.
 */
package kd.tmc.creditm.example;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.report.ReportColumn;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.FormView;
import kd.bos.report.ReportShowParameter;

/**
 * Plays a script of user steps on the forms and prints what each step shows.
 * Usage: ExampleRunner [script.json [data.json ...]] (default example/script.json).
 * A step {"data": [files]} starts afresh on those data files.
 */
public class ExampleRunner {
    /**
     * Not final: a step with a data key replaces it, so views of the earlier runtime are no longer
     * printed, while their counters stay in printed.
     */
    private FormRuntime runtime = new FormRuntime();
    /** Per form: notifications, visibility changes and shown forms already printed. */
    private final Map<FormView, int[]> printed = new HashMap<>();

    public static void main(String[] args) throws IOException {
        // The first argument is the script path and every argument after it is a data file; with
        // one argument or none the data list is empty.
        String script = args.length > 0 ? args[0] : "example/script.json";
        List<String> data = args.length > 1 ? Arrays.asList(args).subList(1, args.length)
                : Collections.<String>emptyList();
        // Data files go into the store before the runner, and with it the FormRuntime field, is
        // constructed.
        data.forEach(MemoryStore::load);
        String text = new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8);
        ExampleRunner runner = new ExampleRunner();
        // OrderedField keeps each object's keys in script order, so the echoed step and a report
        // filter's items follow the file. The top level must be a JSON array of objects or the
        // casts throw.
        for (Object step : (JSONArray) JSON.parse(text, Feature.OrderedField)) {
            runner.step((JSONObject) step);
        }
    }

    private void step(JSONObject step) {
        System.out.println("> " + step.toJSONString());
        // A RuntimeException from a step is printed and swallowed, so the script goes on and the
        // form state is still printed after a failed step.
        try {
            play(step);
        } catch (RuntimeException e) {
            System.out.println("  ! " + e);
        }
        // Read after play, so an open step prints the form it has just opened.
        FormView form = runtime.current();
        if (form != null) {
            print(form);
        }
        for (FormView view : runtime.getViews()) {
            printNews(view);
        }
    }

    private void play(JSONObject step) {
        // Taken before dispatch; with no form open, the action branches call through null and the
        // NullPointerException is reported by step.
        FormView form = runtime.current();
        // Keys are tested in this fixed order, so a step holding several of them runs only the
        // first.
        if (step.containsKey("data")) {
            // a fresh store and runtime on the step's data files
            MemoryStore.clear();
            step.getJSONArray("data").forEach(file -> MemoryStore.load((String) file));
            runtime = new FormRuntime();
        } else if (step.containsKey("open")) {
            JSONObject filter = step.getJSONObject("filter");
            // Without a filter the form opens with the params object as given, which is null when
            // the step has none.
            if (filter == null) {
                runtime.open(step.getString("open"), step.getJSONObject("params"));
                return;
            }
            // a report opened with a query filter, as the home page does
            ReportShowParameter home = new ReportShowParameter();
            home.setFormId(step.getString("open"));
            home.getCustomParams().putAll(step.containsKey("params") ? step.getJSONObject("params") : new JSONObject());
            // Each filter entry, key and value, becomes one filter item on the report query, in
            // script order.
            filter.forEach(home.getReportQueryParam().getFilter()::addFilterItem);
            runtime.open(home);
        } else if (step.containsKey("set")) {
            form.setValue(step.getString("set"), step.get("value"));
        } else if (step.containsKey("search")) {
            form.search();
        } else if (step.containsKey("link")) {
            // getIntValue gives 0 when row is absent, so link and operation steps default to row
            // 0.
            form.clickLink(step.getString("link"), step.getIntValue("row"));
        } else if (step.containsKey("item")) {
            form.clickItem(step.getString("item"));
        } else if (step.containsKey("operation")) {
            form.doOperation(step.getString("operation"), step.getIntValue("row"));
        } else if (step.containsKey("f7")) {
            form.f7(step.getString("f7"));
        } else if (step.containsKey("select")) {
            form.select(step.getIntValue("select"));
        } else {
            throw new IllegalArgumentException("unknown step");
        }
    }

    /** The report's visible columns and rows, or the form's entries. */
    private static void print(FormView form) {
        System.out.println("  [" + form.getFormId() + "]");
        // A report first lists its visible columns as fieldKey:caption, then each row's values in
        // that same column order.
        if (form.isReport()) {
            List<String> captions = new ArrayList<>();
            for (ReportColumn column : form.getVisibleColumns()) {
                captions.add(column.getFieldKey() + ":" + column.getCaption());
            }
            System.out.println("  columns: " + String.join(" | ", captions));
            for (DynamicObject row : form.getRows()) {
                List<String> values = new ArrayList<>();
                for (ReportColumn column : form.getVisibleColumns()) {
                    values.add(format(row.get(column.getFieldKey())));
                }
                System.out.println("  | " + String.join(" | ", values));
            }
        }
        // Entries are printed for every form, reports included, one line per entry row, with each
        // property as name=value.
        for (String entry : form.getEntryKeys()) {
            System.out.println("  " + entry + ":");
            for (DynamicObject row : form.getModel().getEntryEntity(entry)) {
                List<String> values = new ArrayList<>();
                for (String field : row.getPropertyNames()) {
                    values.add(field + "=" + format(row.get(field)));
                }
                System.out.println("  | " + String.join(" | ", values));
            }
        }
    }

    /** What the form showed since the last step: notifications, visibility changes, forms shown. */
    private void printNews(FormView view) {
        // done holds how many items of each list are already printed. With 2 notifications printed
        // and 3 now present, only the one at index 2 is printed and done[0] becomes 3.
        int[] done = printed.computeIfAbsent(view, v -> new int[3]);
        List<?>[] lists = {view.getNotifications(), view.getVisibilityChanges(), view.getShownForms()};
        // Labels line up with lists by index; notifications carry no label.
        String[] labels = {"", "visible ", "shown "};
        for (int i = 0; i < lists.length; i++) {
            for (; done[i] < lists[i].size(); done[i]++) {
                System.out.println("  " + view.getFormId() + " " + labels[i] + lists[i].get(done[i]));
            }
        }
    }

    private static String format(Object value) {
        if (value instanceof BigDecimal) {
            // stripTrailingZeros alone turns 1000.00 into 1E+3; toPlainString gives back 1000,
            // while 4.90 becomes 4.9.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            // Formatted in the JVM default time zone.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            // A row holding fbasedataid is printed as the object it refers to, by the same rules.
            // Otherwise its name is printed, and only when the name is null its primary key.
            return object.containsProperty("fbasedataid") ? format(object.get("fbasedataid"))
                    : object.get("name") != null ? object.getString("name") : String.valueOf(object.getPkValue());
        }
        // Each element is formatted by the same rules, so a multi-valued field prints as e.g.
        // [A,B].
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(format(item));
            }
            return "[" + String.join(",", items) + "]";
        }
        // null prints as an empty cell.
        return value == null ? "" : value.toString();
    }
}
