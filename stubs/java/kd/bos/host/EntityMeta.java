// Stand-in for the host platform: the table mapping of one entity (or entry), read from entities/<name>.json.
package kd.bos.host;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/**
 * File format:
 * <pre>
 * {"table": "t_x", "pk": "fid",
 *  "fields": {"id": "fid", "user": "fuserid"}, "refs": {"user": "bos_user"},
 *  "combos": {"status": [["1", "Success"]]},
 *  "entries": {"entryentity": {"table": "t_x_e", "pk": "fentryid", "fk": "fid", "fields": {}, "refs": {}}}}
 * </pre>
 * Property "id" always maps to the pk column. Keys are matched ignoring case.
 */
public class EntityMeta {
    private static final Map<String, Optional<EntityMeta>> CACHE = new ConcurrentHashMap<>();

    private final String name;
    private final EntityMeta parent;
    private final String table;
    private final String pk;
    private final String fk;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, String> fieldKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> refs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, List<String[]>> combos = new LinkedHashMap<>();
    private final Map<String, EntityMeta> entries = new LinkedHashMap<>();

    private EntityMeta(String name, EntityMeta parent, JSONObject json) {
        this.name = name;
        this.parent = parent;
        this.table = json.getString("table");
        this.pk = json.containsKey("pk") ? json.getString("pk") : "fid";
        this.fk = json.getString("fk");
        if (table == null || (parent != null && fk == null)) {
            throw new IllegalStateException("entity " + name + ": table" + (parent != null ? " and fk" : "") + " required");
        }
        JSONObject fs = json.getJSONObject("fields");
        if (fs == null || fs.keySet().stream().noneMatch("id"::equalsIgnoreCase)) {
            putField("id", pk);
        }
        if (fs != null) {
            fs.forEach((k, v) -> putField(k, String.valueOf(v)));
        }
        JSONObject rs = json.getJSONObject("refs");
        if (rs != null) {
            rs.forEach((k, v) -> refs.put(k, String.valueOf(v)));
        }
        JSONObject cs = json.getJSONObject("combos");
        if (cs != null) {
            for (String key : cs.keySet()) {
                List<String[]> items = new ArrayList<>();
                JSONArray arr = cs.getJSONArray(key);
                for (int i = 0; i < arr.size(); i++) {
                    JSONArray item = arr.getJSONArray(i);
                    items.add(new String[] {item.getString(0), item.size() > 1 ? item.getString(1) : item.getString(0)});
                }
                combos.put(key, Collections.unmodifiableList(items));
            }
        }
        JSONObject es = json.getJSONObject("entries");
        if (es != null) {
            for (String key : es.keySet()) {
                entries.put(key, new EntityMeta(key, this, es.getJSONObject(key)));
            }
        }
    }

    private void putField(String key, String column) {
        fields.put(key, column);
        fieldKeys.put(key, key);
    }

    /** The mapping of an entity, or null when no entities/&lt;name&gt;.json is on the classpath. */
    public static EntityMeta load(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        return CACHE.computeIfAbsent(name, EntityMeta::read).orElse(null);
    }

    private static Optional<EntityMeta> read(String name) {
        String resource = "entities/" + name + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        URL url = cl == null ? null : cl.getResource(resource);
        if (url == null) {
            url = EntityMeta.class.getClassLoader().getResource(resource);
        }
        if (url == null) {
            return Optional.empty();
        }
        try (InputStream in = url.openStream()) {
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return Optional.of(new EntityMeta(name, null, json));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** Entity name, or the entry key for an entry. */
    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getPk() {
        return pk;
    }

    /** Column of an entry's table holding the parent's pk; null for an entity. */
    public String getFk() {
        return fk;
    }

    /** Property keys as written in the file, "id" first when the file does not list it. */
    public List<String> fieldKeys() {
        return new ArrayList<>(fields.keySet());
    }

    /** Property key to column, in file order. */
    public Map<String, String> fields() {
        return Collections.unmodifiableMap(fields);
    }

    /** The property key as written in the file, or null when there is none. */
    public String fieldKey(String property) {
        return fieldKeys.get(property);
    }

    /** The column of a property, or null when there is none. */
    public String column(String property) {
        String key = fieldKeys.get(property);
        return key == null ? null : localized(fields.get(key));
    }

    /** The property key mapped to a column, or null. */
    public String propertyOfColumn(String column) {
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (e.getValue().equalsIgnoreCase(column)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The entity a reference property points at, or null when the property is no reference. */
    public String refEntity(String property) {
        return refs.get(property);
    }

    public EntityMeta entry(String key) {
        for (Map.Entry<String, EntityMeta> e : entries.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Entries by key, in file order. */
    public Map<String, EntityMeta> entries() {
        return Collections.unmodifiableMap(entries);
    }

    public Map<String, List<String[]>> combos() {
        return Collections.unmodifiableMap(combos);
    }

    @Override
    public String toString() {
        return name + "(" + table + ")";
    }

    /**
     * A multi-language field is mapped as "@T_L.COL" (table of texts by fid and flocaleid): its column
     * is the text in the current language, a sub-query on this entity's table.
     */
    private String localized(String column) {
        if (column == null || !column.startsWith("@")) {
            return column;
        }
        String[] t = column.substring(1).split("\\.");
        String lang = kd.bos.context.RequestContext.get().getLang().name();
        return "(select l_.%s from %s l_ where l_.fid = %s.%s and l_.flocaleid = '%s')".formatted(t[1], t[0], table, pk, lang);
    }
}
