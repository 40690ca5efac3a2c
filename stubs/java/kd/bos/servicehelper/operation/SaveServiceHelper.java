// Stand-in for the host platform: saves entity objects (insert or update, entries replaced).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {
    /** Saves each object as the entity named by its type; new objects get their id here. */
    public static Object[] save(DynamicObject[] dataEntities) {
        Map<String, List<DynamicObject>> byEntity = new LinkedHashMap<>();
        for (DynamicObject o : dataEntities) {
            if (o != null) {
                byEntity.computeIfAbsent(o.getDataEntityType().getName(), k -> new ArrayList<>()).add(o);
            }
        }
        try (TXHandle tx = TX.required("save")) {
            try {
                for (Map.Entry<String, List<DynamicObject>> e : byEntity.entrySet()) {
                    EntityStore.save(e.getKey(), e.getValue().toArray(new DynamicObject[0]));
                }
            } catch (RuntimeException ex) {
                tx.markRollback();
                throw ex;
            }
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        EntityStore.save(type.getName(), dataEntities);
        return dataEntities;
    }
}
