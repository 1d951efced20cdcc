// Stand-in for the host platform's QCP (kd.bos.orm.query): comparison operators of QFilter.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String large_than = ">";
    public static final String less_equals = "<=";

    private QCP() {
    }
}
