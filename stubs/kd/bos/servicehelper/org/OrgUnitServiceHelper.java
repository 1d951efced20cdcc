// Stand-in for the host platform's OrgUnitServiceHelper (kd.bos.servicehelper.org): the org tree of bos_org `parent`.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.db.MemoryStore;

public class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The orgs below the given ones (all levels), the given ones first when includeSelf; a new mutable list. */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        List<long[]> links = new ArrayList<>();
        // Ignores viewNumber; the platform walks that org view's tree instead.
        for (Row r : MemoryStore.query("bos_org", "id,parent", null, null)) {
            Long parent = r.getLong("parent");
            if (r.getLong("id") != null && parent != null) {
                links.add(new long[]{r.getLong("id"), parent});
            }
        }
        Set<Long> out = new LinkedHashSet<>();
        if (includeSelf) {
            out.addAll(orgIds);
        }
        List<Long> todo = new ArrayList<>(orgIds);
        for (int i = 0; i < todo.size(); i++) {
            for (long[] l : links) {
                if (l[1] == todo.get(i) && !todo.contains(l[0])) {
                    todo.add(l[0]);
                    out.add(l[0]);
                }
            }
        }
        return new ArrayList<>(out);
    }
}
