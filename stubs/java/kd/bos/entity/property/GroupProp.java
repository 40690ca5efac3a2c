// Stand-in for the host platform: the grouping field of a tree list (a reference to the group entity).
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.EntityMeta;

public class GroupProp {
    private final String name;
    private final String groupEntity;

    public GroupProp(String name, String groupEntity) {
        this.name = name;
        this.groupEntity = groupEntity;
    }

    /** The group entity's type; a reference of the group entity to itself is its parent property. */
    public EntityType getEntityType() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(groupEntity);
        return new EntityType(groupEntity, type.getEntityMeta()) {
            @Override
            public List<IDataEntityProperty> getProperties() {
                List<IDataEntityProperty> list = super.getProperties();
                EntityMeta meta = getEntityMeta();
                if (meta != null) {
                    for (String key : meta.fieldKeys()) {
                        if (groupEntity.equals(meta.refEntity(key))) {
                            list.add(new ParentBasedataProp(key, type));
                        }
                    }
                }
                return list;
            }
        };
    }
}
