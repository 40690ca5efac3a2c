// Stand-in for the host platform: turns property paths of an entity into SQL columns, adding a left join per reference or entry on the path.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.host.EntityMeta;
import kd.bos.orm.query.QFilter;

/**
 * Paths: "name", "user" (the reference's id column), "user.id" / "user_id" (the same), "user.name"
 * (joins the referenced entity), "entry.field" (joins the entry table), and any mix of these.
 * A field of an entry may also be named without the entry. Resolve the select list, filters and
 * order before calling {@link #from()}.
 */
public class SelectBuilder {
    public static final String ROOT = "t0";

    private final EntityMeta root;
    private final Map<String, Node> nodes = new HashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private int aliasSeq;

    private static final class Node {
        final EntityMeta meta;
        final String alias;

        Node(EntityMeta meta, String alias) {
            this.meta = meta;
            this.alias = alias;
        }
    }

    public SelectBuilder(String entityName) {
        this.root = EntityStore.meta(entityName);
        nodes.put("", new Node(root, ROOT));
    }

    public EntityMeta getRoot() {
        return root;
    }

    /** The SQL column for a property path. */
    public String column(String path) {
        String[] segs = path.trim().split("\\.");
        Node node = nodes.get("");
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i].trim();
            EntityMeta m = node.meta;
            if (i == segs.length - 1) {
                String col = leafColumn(m, seg);
                if (col != null) {
                    return col.startsWith("(") ? col.replace(" " + m.getTable() + ".", " " + node.alias + ".") : node.alias + "." + col;
                }
            } else if (m.refEntity(seg) != null && m.column(seg) != null) {
                if (i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1].trim())) {
                    return node.alias + "." + m.column(seg);
                }
                prefix = prefix + m.fieldKey(seg).toLowerCase(Locale.ROOT) + ".";
                node = joinRef(prefix, node, seg);
                continue;
            } else if (m.entry(seg) != null) {
                prefix = prefix + seg.toLowerCase(Locale.ROOT) + ".";
                node = joinEntry(prefix, node, m.entry(seg));
                continue;
            }
            EntityMeta owner = entryOwning(m, seg);
            if (owner == null) {
                throw new IllegalArgumentException("entity " + root.getName() + ": no property " + path);
            }
            prefix = prefix + owner.getName().toLowerCase(Locale.ROOT) + ".";
            node = joinEntry(prefix, node, owner);
            i--;
        }
        throw new IllegalArgumentException("entity " + root.getName() + ": no property " + path);
    }

    private static String leafColumn(EntityMeta m, String seg) {
        String col = m.column(seg);
        if (col != null) {
            return col;
        }
        if (seg.length() > 3 && seg.toLowerCase(Locale.ROOT).endsWith("_id")) {
            String ref = seg.substring(0, seg.length() - 3);
            if (m.refEntity(ref) != null && m.column(ref) != null) {
                return m.column(ref);
            }
        }
        return m.propertyOfColumn(seg) != null ? seg : null;
    }

    /** The only entry of m that has the property, or null. */
    private static EntityMeta entryOwning(EntityMeta m, String seg) {
        EntityMeta found = null;
        for (EntityMeta e : m.entries().values()) {
            if (leafColumn(e, seg) != null || e.entry(seg) != null) {
                if (found != null) {
                    return null;
                }
                found = e;
            }
        }
        return found;
    }

    private Node joinRef(String key, Node from, String property) {
        EntityMeta target = EntityStore.meta(from.meta.refEntity(property));
        return join(key, target, target.getPk(), from.alias + "." + from.meta.column(property));
    }

    private Node joinEntry(String key, Node from, EntityMeta entry) {
        return join(key, entry, entry.getFk(), from.alias + "." + from.meta.getPk());
    }

    /** The node for the path key, adding "left join table alias on alias.column = fromColumn" the first time. */
    private Node join(String key, EntityMeta target, String column, String fromColumn) {
        Node node = nodes.get(key);
        if (node == null) {
            node = new Node(target, "t" + (++aliasSeq));
            joins.append(" left join ").append(target.getTable()).append(' ').append(node.alias)
                    .append(" on ").append(node.alias).append('.').append(column).append(" = ").append(fromColumn);
            nodes.put(key, node);
        }
        return node;
    }

    /**
     * The select list as {column, name} pairs. Items are comma separated: "path", "path alias",
     * "path as alias", or "*" for every field of the entity; the name is the alias or the path as written.
     */
    public List<String[]> select(String fields) {
        List<String[]> items = new ArrayList<>();
        for (String item : (fields == null || fields.isBlank() ? "*" : fields).split(",")) {
            String[] t = item.trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            if ("*".equals(t[0])) {
                for (String key : root.fieldKeys()) {
                    items.add(new String[] {column(key), key});
                }
            } else {
                String name = t.length == 1 ? t[0] : t.length == 3 && "as".equalsIgnoreCase(t[1]) ? t[2] : t[1];
                items.add(new String[] {column(t[0]), name});
            }
        }
        return items;
    }

    /** " where (f1) and (f2)" with "?" for the values added to params, or "" without filters. */
    public String where(QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " where (" : " and (").append(f.toSql(this::column, params)).append(')');
                }
            }
        }
        return sb.toString();
    }

    /** " order by ..." for items like "name", "user.name desc", or "" when orderBy is blank. */
    public String orderBy(String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : orderBy.split(",")) {
            String[] t = item.trim().split("\\s+", 2);
            if (t[0].isEmpty()) {
                continue;
            }
            sb.append(sb.length() == 0 ? " order by " : ", ").append(column(t[0]));
            if (t.length > 1) {
                String dir = t[1].trim().toLowerCase(Locale.ROOT);
                if (!dir.matches("(asc|desc)?( nulls (first|last))?")) {
                    throw new IllegalArgumentException("bad order: " + item);
                }
                sb.append(' ').append(dir);
            }
        }
        return sb.toString();
    }

    /** The root table with its joins. */
    public String from() {
        return root.getTable() + " " + ROOT + joins;
    }

    public static String quote(String label) {
        return "\"" + label.replace("\"", "\"\"") + "\"";
    }
}
