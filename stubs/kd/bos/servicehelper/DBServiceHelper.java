// Stand-in for the host platform's DBServiceHelper (kd.bos.servicehelper): new global ids.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(1_900_000_000_000_000_000L);

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }
}
