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
        rows = queryRows(entity, filters.toArray(new QFilter[0]), e.getOrderBy());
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

    private kd.bos.mvc.list.ListDataProvider provider;
    private List<String> columns;
    private kd.bos.list.plugin.ListViewPluginProxy pluginProxy;

    /**
     * The rows of the list: the columns (the metadata's billlistap columns, else every field) go
     * through the plug-ins' beforeCreateListColumns once, and the rows come from the data provider
     * a plug-in gives in beforeCreateListDataProvider, else from the entity.
     */
    protected DynamicObjectCollection queryRows(EntityMeta entity, QFilter[] filters, String orderBy) {
        if (provider == null) {
            List<kd.bos.list.IListColumn> cols = new ArrayList<>();
            meta.columns.getOrDefault("billlistap", entity.fieldKeys()).forEach(c -> cols.add(new kd.bos.list.ListColumn(c)));
            kd.bos.form.events.BeforeCreateListColumnsArgs ca = new kd.bos.form.events.BeforeCreateListColumnsArgs(this, cols);
            kd.bos.form.events.BeforeCreateListDataProviderArgs pa = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListColumns(ca);
                    ((AbstractListPlugin) p).beforeCreateListDataProvider(pa);
                }
            }
            columns = new ArrayList<>();
            cols.forEach(c -> columns.add(c.getListFieldKey()));
            if (meta.columns.containsKey("billlistap")) {
                emit("columns: " + columns);
                if (!columns.contains("id")) {
                    columns.add(0, "id");
                }
            }
            provider = pa.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider() : pa.getListDataProvider();
        }
        provider.setQuery(meta.entity, columns, filters, orderBy);
        return provider.getData(0, 0);
    }

    /** The data provider of the list (after the first load). */
    public kd.bos.mvc.list.ListDataProvider getDataProvider() {
        return provider;
    }

    /** The plug-in proxy and the view's own services. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class || type == kd.bos.list.plugin.ListViewPluginProxy.class) {
            if (pluginProxy == null) {
                pluginProxy = new kd.bos.list.plugin.ListViewPluginProxy(plugins);
            }
            return (T) pluginProxy;
        }
        return super.getService(type);
    }

    /** After the plug-ins' opening events, a tree list's tree view is created and initialized. */
    @Override
    public boolean fireOpening() {
        if (!super.fireOpening()) {
            return false;
        }
        if (meta.treeView != null) {
            try {
                kd.bos.list.AbstractTreeListView tv = (kd.bos.list.AbstractTreeListView) Class.forName(meta.treeView)
                        .getDeclaredConstructor().newInstance();
                tv.initialize(this, (kd.bos.form.control.TreeView) getControl(meta.treeControl));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return true;
    }
}
