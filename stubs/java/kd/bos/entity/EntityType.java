// Stand-in for the host platform: the type of an entity or entry, with its properties taken from the entity mapping.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.EntityMeta;

public class EntityType extends DynamicObjectType {
    private final EntityMeta meta;

    public EntityType(String name, EntityMeta meta) {
        super(name);
        this.meta = meta;
    }

    /** The table mapping behind this type; null when the entity has none. */
    public EntityMeta getEntityMeta() {
        return meta;
    }

    /** One property per mapped field and per entry. */
    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        if (meta != null) {
            for (String key : meta.fieldKeys()) {
                list.add(new Property(key, this));
            }
            for (String key : meta.entries().keySet()) {
                list.add(new Property(key, this));
            }
        }
        return list;
    }

    private static final class Property implements IDataEntityProperty {
        private final String name;
        private final DynamicObjectType parent;

        Property(String name, DynamicObjectType parent) {
            this.name = name;
            this.parent = parent;
        }

        @Override
        public String getName() {
            return name;
        }

        public DynamicObjectType getParent() {
            return parent;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
