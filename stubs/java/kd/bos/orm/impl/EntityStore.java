// Stand-in for the host platform: reads, loads, saves and deletes entity data with SQL built from the entity mappings.
package kd.bos.orm.impl;

import java.sql.Clob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.host.EntityMeta;
import kd.bos.orm.query.QFilter;

/**
 * Loaded objects hold every mapped field; a reference holds the referenced entity's object (its
 * own fields, references two levels deep, then objects with only an id), an entry holds a
 * collection of entry objects. Saving writes only the properties an object contains.
 */
public final class EntityStore {
    private static final int REF_DEPTH = 2;

    private EntityStore() {
    }

    /** The mapping of an entity; fails when there is no entities/&lt;name&gt;.json. */
    public static EntityMeta meta(String entityName) {
        EntityMeta meta = EntityMeta.load(entityName);
        if (meta == null) {
            throw new IllegalArgumentException("no mapping for entity " + entityName + " (entities/" + entityName + ".json)");
        }
        return meta;
    }

    /** Flat rows keyed by the selected names as written. top &lt;= 0 means all rows. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        SelectBuilder b = new SelectBuilder(entity);
        List<Object> params = new ArrayList<>();
        List<String[]> items = b.select(fields);
        String sql = selectSql(b, items, filters, orderBy, params, top);
        List<String> names = new ArrayList<>();
        for (String[] item : items) {
            names.add(item[1]);
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
            while (rs.next()) {
                rows.add(row(rs, type, names));
            }
            return rows;
        });
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        SelectBuilder b = new SelectBuilder(entity);
        List<Object> params = new ArrayList<>();
        String sql = selectSql(b, b.select(fields), filters, orderBy, params, 0);
        return DB.queryDataSet(algoKey, DBRoute.base, sql, params.toArray());
    }

    private static String selectSql(SelectBuilder b, List<String[]> items, QFilter[] filters, String orderBy,
            List<Object> params, int top) {
        StringBuilder cols = new StringBuilder();
        for (String[] item : items) {
            cols.append(cols.length() == 0 ? "" : ", ").append(item[0]).append(" as ").append(SelectBuilder.quote(item[1]));
        }
        String where = b.where(filters, params);
        String order = b.orderBy(orderBy);
        return "select " + cols + " from " + b.from() + where + order + (top > 0 ? " limit " + top : "");
    }

    public static boolean exists(String entity, QFilter[] filters) {
        SelectBuilder b = new SelectBuilder(entity);
        List<Object> params = new ArrayList<>();
        String where = b.where(filters, params);
        String sql = "select 1 from " + b.from() + where + " limit 1";
        return DB.query(DBRoute.base, sql, params.toArray(), ResultSet::next);
    }

    /** Ids of the entity's rows matching the filters, each once, in the given order. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy) {
        SelectBuilder b = new SelectBuilder(entity);
        List<Object> params = new ArrayList<>();
        String where = b.where(filters, params);
        String order = b.orderBy(orderBy);
        String sql = "select " + SelectBuilder.ROOT + "." + b.getRoot().getPk() + " from " + b.from() + where + order;
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            Map<String, Object> ids = new LinkedHashMap<>();
            while (rs.next()) {
                Object id = rs.getObject(1);
                ids.putIfAbsent(key(id), id);
            }
            return new ArrayList<>(ids.values());
        });
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        return loadByIds(entity, ids(entity, filters, orderBy)).toArray(new DynamicObject[0]);
    }

    /** Full objects in the order of the ids; ids with no row are left out. */
    public static List<DynamicObject> loadByIds(String entity, Collection<?> ids) {
        return loadRows(meta(entity), new ArrayList<>(ids), 0);
    }

    private static List<DynamicObject> loadRows(EntityMeta meta, List<Object> ids, int depth) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(meta.getName());
        List<String> keys = meta.fieldKeys();
        String sql = "select " + columns(meta, keys) + " from " + meta.getTable() + " where " + meta.getPk()
                + " in (" + marks(ids.size()) + ")";
        Map<String, DynamicObject> byId = DB.query(DBRoute.base, sql, params(ids), rs -> {
            Map<String, DynamicObject> map = new HashMap<>();
            while (rs.next()) {
                DynamicObject o = row(rs, type, keys);
                map.put(key(o.getPkValue()), o);
            }
            return map;
        });
        List<DynamicObject> objs = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(key(id));
            if (o != null) {
                objs.add(o);
            }
        }
        resolveRefs(meta, objs, depth);
        if (depth == 0) {
            loadEntries(meta, objs);
        }
        return objs;
    }

    private static void resolveRefs(EntityMeta meta, List<DynamicObject> objs, int depth) {
        for (String key : meta.fieldKeys()) {
            String refEntity = meta.refEntity(key);
            if (refEntity == null || objs.isEmpty()) {
                continue;
            }
            Set<Object> ids = new LinkedHashSet<>();
            for (DynamicObject o : objs) {
                Object v = o.get(key);
                if (!blankId(v)) {
                    ids.add(v);
                }
            }
            Map<String, DynamicObject> refs = new HashMap<>();
            EntityMeta refMeta = EntityMeta.load(refEntity);
            if (refMeta != null && depth < REF_DEPTH && !ids.isEmpty()) {
                for (DynamicObject r : loadRows(refMeta, new ArrayList<>(ids), depth + 1)) {
                    refs.put(key(r.getPkValue()), r);
                }
            }
            for (DynamicObject o : objs) {
                Object v = o.get(key);
                if (blankId(v)) {
                    o.set(key, null);
                } else {
                    DynamicObject r = refs.get(key(v));
                    if (r == null && (refMeta == null || depth >= REF_DEPTH)) {
                        r = new DynamicObject(EntityMetadataCache.getDataEntityType(refEntity));
                        r.set("id", v);
                    } else if (r == null) {
                        o.set(key + "_id", v);
                    }
                    o.set(key, r);
                }
            }
        }
    }

    private static void loadEntries(EntityMeta meta, List<DynamicObject> parents) {
        for (EntityMeta entry : meta.entries().values()) {
            EntityType type = new EntityType(entry.getName(), entry);
            Map<String, DynamicObjectCollection> byParent = new HashMap<>();
            List<Object> parentIds = new ArrayList<>();
            for (DynamicObject p : parents) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type, p);
                p.set(entry.getName(), rows);
                byParent.put(key(p.getPkValue()), rows);
                parentIds.add(p.getPkValue());
            }
            if (parentIds.isEmpty()) {
                continue;
            }
            List<String> keys = entry.fieldKeys();
            String seq = entry.column("seq");
            String sql = "select " + columns(entry, keys) + ", " + entry.getFk() + " from " + entry.getTable()
                    + " where " + entry.getFk() + " in (" + marks(parentIds.size()) + ") order by "
                    + (seq == null ? "" : seq + ", ") + entry.getPk();
            List<DynamicObject> all = DB.query(DBRoute.base, sql, params(parentIds), rs -> {
                List<DynamicObject> list = new ArrayList<>();
                while (rs.next()) {
                    DynamicObject o = row(rs, type, keys);
                    DynamicObjectCollection rows = byParent.get(key(rs.getObject(keys.size() + 1)));
                    if (rows != null) {
                        rows.add(o);
                        list.add(o);
                    }
                }
                return list;
            });
            resolveRefs(entry, all, 0);
            loadEntries(entry, all);
        }
    }

    /** A new object of the entity: no id yet, an empty collection per entry. */
    public static DynamicObject newObject(String entity) {
        EntityMeta meta = meta(entity);
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (EntityMeta entry : meta.entries().values()) {
            o.set(entry.getName(), new DynamicObjectCollection(new EntityType(entry.getName(), entry), o));
        }
        return o;
    }

    /**
     * Inserts objects without an id (giving them one) or whose id has no row, updates the others.
     * An entry the object contains replaces the stored rows of that entry. All in one transaction.
     */
    public static void save(String entity, DynamicObject[] objs) {
        EntityMeta meta = meta(entity);
        try (TXHandle tx = TX.required("save")) {
            try {
                for (DynamicObject o : objs) {
                    if (o != null) {
                        saveRow(meta, o, null);
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void saveRow(EntityMeta meta, DynamicObject o, Object parentId) {
        Object id = o.getPkValue();
        boolean insert;
        if (blankId(id)) {
            id = DB.genLongId(meta.getTable());
            o.set("id", id);
            insert = true;
        } else {
            insert = parentId != null || !DB.query(DBRoute.base, "select 1 from " + meta.getTable() + " where "
                    + meta.getPk() + " = ?", new Object[] {id}, ResultSet::next);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Map.Entry<String, String> f : meta.fields().entrySet()) {
            String col = f.getValue();
            if (col.equalsIgnoreCase(meta.getPk()) || col.equalsIgnoreCase(meta.getFk()) || !o.containsProperty(f.getKey())
                    || cols.stream().anyMatch(col::equalsIgnoreCase)) {
                continue;
            }
            cols.add(col);
            vals.add(QFilter.toParam(o.get(f.getKey())));
        }
        if (insert) {
            cols.add(meta.getPk());
            vals.add(id);
            if (parentId != null) {
                cols.add(meta.getFk());
                vals.add(parentId);
            }
            DB.update(DBRoute.base, "insert into " + meta.getTable() + " (" + String.join(", ", cols) + ") values ("
                    + marks(cols.size()) + ")", vals.toArray());
        } else if (!cols.isEmpty()) {
            vals.add(id);
            DB.update(DBRoute.base, "update " + meta.getTable() + " set " + String.join(" = ?, ", cols) + " = ? where "
                    + meta.getPk() + " = ?", vals.toArray());
        }
        for (EntityMeta entry : meta.entries().values()) {
            if (!o.containsProperty(entry.getName()) || !(o.get(entry.getName()) instanceof DynamicObjectCollection)) {
                continue;
            }
            deleteEntryRows(entry, Collections.singletonList(id));
            for (DynamicObject row : (DynamicObjectCollection) o.get(entry.getName())) {
                saveRow(entry, row, id);
            }
        }
    }

    /** Deletes the entity's rows matching the filters, with their entry rows; the number of rows deleted. */
    public static int delete(String entity, QFilter[] filters) {
        EntityMeta meta = meta(entity);
        try (TXHandle tx = TX.required("delete")) {
            try {
                List<Object> ids = ids(entity, filters, null);
                if (ids.isEmpty()) {
                    return 0;
                }
                for (EntityMeta entry : meta.entries().values()) {
                    deleteEntryRows(entry, ids);
                }
                return DB.update(DBRoute.base, "delete from " + meta.getTable() + " where " + meta.getPk() + " in ("
                        + marks(ids.size()) + ")", params(ids));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void deleteEntryRows(EntityMeta entry, List<Object> parentIds) {
        String where = " where " + entry.getFk() + " in (" + marks(parentIds.size()) + ")";
        if (!entry.entries().isEmpty()) {
            List<Object> ids = DB.query(DBRoute.base, "select " + entry.getPk() + " from " + entry.getTable() + where,
                    params(parentIds), rs -> {
                        List<Object> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getObject(1));
                        }
                        return list;
                    });
            if (!ids.isEmpty()) {
                for (EntityMeta sub : entry.entries().values()) {
                    deleteEntryRows(sub, ids);
                }
            }
        }
        DB.update(DBRoute.base, "delete from " + entry.getTable() + where, params(parentIds));
    }

    private static String columns(EntityMeta meta, List<String> keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(sb.length() == 0 ? "" : ", ").append(meta.column(k));
        }
        return sb.toString();
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static Object[] params(List<Object> values) {
        Object[] p = new Object[values.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = QFilter.toParam(values.get(i));
        }
        return p;
    }

    /** An object of the type with the current row's first columns under the given names. */
    private static DynamicObject row(ResultSet rs, DynamicObjectType type, List<String> names) throws Exception {
        DynamicObject o = new DynamicObject(type);
        for (int i = 0; i < names.size(); i++) {
            o.set(names.get(i), value(rs, i + 1));
        }
        return o;
    }

    private static Object value(ResultSet rs, int index) throws Exception {
        Object v = rs.getObject(index);
        return v instanceof Clob ? rs.getString(index) : v;
    }

    /** A reference value that points at nothing: null, 0 or blank. */
    private static boolean blankId(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return true;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() == 0 && ((Number) v).doubleValue() == 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    private static String key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        return id == null ? "" : id.toString().trim();
    }
}
