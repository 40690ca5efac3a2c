// Stand-in for the host platform: an open list of one entity; the console host's list command loads and prints it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.EntityMeta;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.orm.impl.EntityStore;

public class ListView extends FormView implements IListView {
    /** Filters the user set (the console host's list command), before the plug-ins add theirs. */
    private final List<QFilter> userFilters = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(Host host, FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(host, meta, parameter, parent);
    }

    public List<QFilter> getUserFilters() {
        return userFilters;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    @Override
    public void fireLoaded() {
        super.fireLoaded();
        EntityMeta entity = meta.entity == null ? null : EntityMeta.load(meta.entity);
        if (entity == null || isClosed()) {
            return;
        }
        for (Map.Entry<String, List<String[]>> combo : entity.combos().entrySet()) {
            List<ValueMapItem> items = new ArrayList<>();
            for (String[] item : combo.getValue()) {
                items.add(new ValueMapItem(item[0], new LocaleString(item[1])));
            }
            ListColumnCompareTypesSetEvent e = new ListColumnCompareTypesSetEvent(this, combo.getKey(), items);
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).listColumnCompareTypesSet(e);
                }
            }
            StringBuilder names = new StringBuilder();
            items.forEach(i -> names.append(names.length() == 0 ? "" : ", ").append(i.getName()));
            emit("filter items " + combo.getKey() + ": " + names);
        }
    }

    /** Runs setFilter on the plug-ins, then queries the entity and prints the rows. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(userFilters);
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        filters.addAll(e.getCustomQFilters());
        EntityMeta entity = EntityMeta.load(meta.entity);
        rows = QueryServiceHelper.query(meta.entity, String.join(",", entity.fieldKeys()),
                filters.toArray(new QFilter[0]), e.getOrderBy());
        packageData();
        selected.clear();
        emit("list: " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            emit("row " + i + ": " + rows.get(i));
        }
    }

    public void select(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            DynamicObject row = rows.get(i);
            ListSelectedRow r = new ListSelectedRow(row.getPkValue());
            r.setRowKey(i);
            r.setNumber(row.containsProperty("number") ? row.getString("number") : null);
            selected.add(r);
        }
        emit("selected " + selected.size() + " rows");
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /**
     * Fires packageData for each row on the plug-ins that declare it; for them a reference of the
     * row holds the referenced object (null when its row is missing) and "<ref>_id" its id.
     */
    private void packageData() {
        List<AbstractListPlugin> listeners = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            try {
                if (p instanceof AbstractListPlugin && p.getClass().getMethod("packageData", PackageDataEvent.class)
                        .getDeclaringClass() != AbstractListPlugin.class) {
                    listeners.add((AbstractListPlugin) p);
                }
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
        if (listeners.isEmpty()) {
            return;
        }
        EntityMeta entity = EntityMeta.load(meta.entity);
        for (DynamicObject row : rows) {
            for (String key : entity.fieldKeys()) {
                if (entity.refEntity(key) != null) {
                    Object id = row.get(key);
                    List<DynamicObject> refs = id == null ? List.of() : EntityStore.loadByIds(entity.refEntity(key), List.of(id));
                    row.set(key + "_id", id);
                    row.set(key, refs.isEmpty() ? null : refs.get(0));
                }
            }
            PackageDataEvent e = new PackageDataEvent(this, row);
            listeners.forEach(p -> p.packageData(e));
        }
    }
}
