// Stand-in for the host platform: entity types by entity name.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.EntityMeta;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The entity's type; an entity without a mapping file gets a type with no properties. */
    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, n -> new MainEntityType(n, EntityMeta.load(n)));
    }
}
