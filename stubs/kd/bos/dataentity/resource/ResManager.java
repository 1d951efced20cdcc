// Stand-in for the host platform's ResManager (kd.bos.dataentity.resource): localized texts (the given text).
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String sysType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
