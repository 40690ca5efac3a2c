// Stand-in for the host platform: the grouping field of a tree list (a reference to the group entity).
package kd.bos.entity.property;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class GroupProp {
    private final String name;
    private final String groupEntity;

    public GroupProp(String name, String groupEntity) {
        this.name = name;
        this.groupEntity = groupEntity;
    }

    public String getName() {
        return name;
    }

    public EntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(groupEntity);
    }
}
