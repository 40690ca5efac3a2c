// Stand-in for the host platform: the parent reference of hierarchical base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ParentBasedataProp implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType parent;

    public ParentBasedataProp(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }
}
