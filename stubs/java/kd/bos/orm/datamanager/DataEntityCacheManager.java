// Stand-in for the host platform: evicts cached entity data; this stand-in caches nothing, so eviction has nothing to do.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(DynamicObjectType type) {
    }

    /** For a table name instead of an entity type. */
    public DataEntityCacheManager(String table) {
    }

    /** Drops every cached object of the type (loadFromCache always reads the database here). */
    public void removeByDt() {
    }

    public void removeByPrimaryKey(Object... pks) {
    }
}
