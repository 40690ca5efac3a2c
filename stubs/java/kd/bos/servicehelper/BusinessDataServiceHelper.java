// Stand-in for the host platform: loads and creates full entity objects (references as objects, entries as collections).
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

/** Loaded objects carry every mapped property; selectProperties does not narrow them. */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.load(entityName, filters, null);
    }

    /** The object with the given id; fails when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> objs = EntityStore.loadByIds(entityName, Collections.singletonList(pk));
        if (objs.isEmpty()) {
            throw new KDBizException("No data of " + entityName + " with id " + pk + ".");
        }
        return objs.get(0);
    }

    /** Matching objects by id (this stand-in reads them from the database each time). */
    public static <K> Map<K, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    @SuppressWarnings("unchecked")
    public static <K> Map<K, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<K, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : EntityStore.load(entityName, filters, null)) {
            map.put((K) o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return EntityStore.newObject(entityName);
    }
}
