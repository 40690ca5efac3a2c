// Stand-in for the host platform: the ORM entry point (id generation).
package kd.bos.orm;

import kd.bos.db.DB;
import kd.bos.host.EntityMeta;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** New ids for rows of the entity, from the account database's id sequence. */
    public long[] genLongIds(String entityName, int count) {
        if (count <= 0) {
            return new long[0];
        }
        EntityMeta meta = EntityMeta.load(entityName);
        return DB.genLongIds(meta == null ? entityName : meta.getTable(), count);
    }
}
