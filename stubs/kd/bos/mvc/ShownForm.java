// Stand-in for the host platform's client side (kd.bos.mvc): a form that a view showed, as its parameters say.
package kd.bos.mvc;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ShownForm {
    public final String formId;
    public final Object pkId;
    public final List<Object> pkIds;
    public final List<QFilter> filters;
    public final Map<String, Object> customParams;
    /** The rows an F7 list shows (id, number, name); null for other forms. */
    public DynamicObjectCollection rows;
    /** The opened form when the form id has a view; null otherwise. */
    public FormView view;

    ShownForm(String formId, Object pkId, List<Object> pkIds, List<QFilter> filters, Map<String, Object> customParams) {
        this.formId = formId;
        this.pkId = pkId;
        this.pkIds = pkIds;
        this.filters = filters;
        this.customParams = customParams;
    }

    @Override
    public String toString() {
        return formId + (pkId != null ? " pk=" + pkId : "") + (pkIds != null && !pkIds.isEmpty() ? " pks=" + pkIds : "")
                + (filters != null && !filters.isEmpty() ? " filters=" + filters : "")
                + (customParams.isEmpty() ? "" : " params=" + shortened()) + (rows != null ? " rows=" + rows : "");
    }

    /** The custom parameters by name, long texts (serialized filters) cut short. */
    private Map<String, Object> shortened() {
        Map<String, Object> params = new TreeMap<>(customParams);
        params.replaceAll((k, v) -> v instanceof String && ((String) v).length() > 40
                ? ((String) v).substring(0, 20) + "...(" + ((String) v).length() + " chars)" : v);
        return params;
    }
}
