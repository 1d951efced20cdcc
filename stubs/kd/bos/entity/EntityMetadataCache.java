// Stand-in for the host platform's EntityMetadataCache (kd.bos.entity): entity metadata from the data file.
package kd.bos.entity;

import kd.bos.db.MemoryStore;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    /** The entity's type; an entity that the store neither holds nor names is unknown (KDBizException). */
    public static MainEntityType getDataEntityType(String entityNumber) {
        String display = MemoryStore.displayName(entityNumber);
        if (display == null) {
            throw new KDBizException("实体不存在：" + entityNumber);
        }
        return new MainEntityType(entityNumber, display);
    }
}
