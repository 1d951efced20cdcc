// Stand-in for the host platform's LogFactory (kd.bos.logging): info is dropped.
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return message -> { };
    }
}
