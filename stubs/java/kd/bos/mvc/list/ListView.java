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
import kd.bos.entity.datamodel.events.PackageDataEvent;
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
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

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
        EntityMeta entity = EntityMeta.load(meta.entity);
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
        loadRows();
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
    private static final int PAGE_SIZE = 1000;
    private kd.bos.mvc.list.ListDataProvider provider;
    private final List<kd.bos.list.IListColumn> columns = new ArrayList<>();
    private String quickSearch;

    /** The entity listed: the metadata's, or the one a picker list is opened for. */
    public String getListEntity() {
        if (meta.entity == null && parameter instanceof kd.bos.list.ListShowParameter) {
            return ((kd.bos.list.ListShowParameter) parameter).getBillFormId();
        }
        return meta.entity;
    }

    /** The text of the quick search, kept for the following loads; blank drops it. */
    public void setQuickSearch(String text) {
        quickSearch = text == null || text.isBlank() ? null : text.trim();
    }

    /**
     * The user's filters plus the search: the fast filter of the list's filter container as
     * "field ftlike %text%" for each of its fields, joined by or; else the quick search as one filter
     * whose value is "field,field#text".
     */
    private List<QFilter> withQuickSearch(List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        if (quickSearch != null && !meta.fastFilter.isEmpty()) {
            QFilter fast = new QFilter(meta.fastFilter.get(0), "ftlike", "%" + quickSearch + "%");
            meta.fastFilter.subList(1, meta.fastFilter.size()).forEach(f -> fast.or(new QFilter(f, "ftlike", "%" + quickSearch + "%")));
            all.add(fast);
        } else if (quickSearch != null && !meta.search.isEmpty()) {
            String fields = String.join(",", meta.search);
            all.add(new QFilter(meta.search.get(0), "ftlike", fields + "#" + quickSearch));
        }
        return all;
    }

    /** The provider the plug-ins supply and the columns they leave of the metadata's and add, asked for once a request. */
    private kd.bos.mvc.list.ListDataProvider provider() {
        if (provider == null) {
            kd.bos.form.events.BeforeCreateListColumnsArgs columnsArgs = new kd.bos.form.events.BeforeCreateListColumnsArgs(this);
            for (String key : meta.columns.getOrDefault("billlistap", List.of())) {
                kd.bos.list.ListColumn column = new kd.bos.list.ListColumn();
                column.setListFieldKey(key);
                columnsArgs.addListColumn(column);
            }
            kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListColumns(columnsArgs);
                    ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs);
                }
            }
            provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new kd.bos.mvc.list.ListDataProvider();
            columns.addAll(columnsArgs.getListColumns());
        }
        return provider;
    }

    /**
     * One page from the provider (getData first, then the count it wrote), with the picker's filters.
     * A row id given as digits becomes a Long, the key type of the entities; with plug-in columns a
     * row shows the id and those columns.
     */
    private DynamicObjectCollection query(List<QFilter> filters, String orderBy) {
        kd.bos.mvc.list.ListDataProvider p = provider();
        List<QFilter> all = new ArrayList<>(filters);
        if (parameter instanceof kd.bos.list.ListShowParameter) {
            all.addAll(((kd.bos.list.ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        p.setQuery(getListEntity(), all, orderBy, meta.columns.get("billlistap"));
        DynamicObjectCollection data = p.getData(0, PAGE_SIZE);
        p.getDataCount();
        DynamicObjectCollection shown = new DynamicObjectCollection(data == null ? null : data.getDynamicObjectType(), null);
        for (DynamicObject row : data == null ? new DynamicObjectCollection() : data) {
            Object id = row.getPkValue();
            if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
                id = Long.valueOf((String) id);
            }
            DynamicObject r = row;
            if (!columns.isEmpty()) {
                r = new DynamicObject(row.getDynamicObjectType());
                for (kd.bos.list.IListColumn col : columns) {
                    r.set(col.getListFieldKey(), row.get(col.getListFieldKey()));
                }
            }
            r.set("id", id);
            shown.add(r);
        }
        return shown;
    }

    /** On opening, the list's data is loaded (not printed) before afterBindData. */
    @Override
    protected void loadData() {
        if (EntityMeta.load(getListEntity()) != null) {
            loadRows();
        }
    }

    /** The rows: the user's filters and quick search, then setFilter on the plug-ins, then the query. */
    private void loadRows() {
        List<QFilter> filters = withQuickSearch(userFilters);
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        filters.addAll(e.getCustomQFilters());
        rows = query(filters, e.getOrderBy());
    }

    /** A click or double click on row N: the row is selected and the list plug-ins hear it. */
    public void rowClick(int index, boolean doubleClick) {
        select(index);
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(this, selected.get(0));
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                if (doubleClick) {
                    ((AbstractListPlugin) p).listRowDoubleClick(e);
                } else {
                    ((AbstractListPlugin) p).listRowClick(e);
                }
            }
        }
        if (doubleClick) {
            emit(e.isCancel() ? "double click cancelled" : "opens row " + selected.get(0).getPrimaryKeyValue());
        }
    }

    /** Sends an entry to the client: each row is packed by its grid and printed. */
    @Override
    public void updateView(String key) {
        if (!(model.getDataEntity().get(key) instanceof DynamicObjectCollection)) {
            return;
        }
        kd.bos.form.control.Control c = controls.get(key);
        DynamicObjectCollection entry = model.getEntryEntity(key);
        emit(key + ": " + entry.size() + " rows");
        for (int i = 0; i < entry.size(); i++) {
            if (c instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) c).packageData(entry.get(i));
            }
            emit(key + "[" + i + "]: " + entry.get(i));
        }
    }

    private kd.bos.list.plugin.ListViewPluginProxy pluginProxy;

    /** The data provider of the list. */
    public kd.bos.mvc.list.ListDataProvider getDataProvider() {
        return provider();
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
        initTreeView();
        return true;
    }

    /** A new request also gets a new tree view and asks the plug-ins for the list's provider and columns again. */
    @Override
    public void newRequest() {
        super.newRequest();
        provider = null;
        columns.clear();
        initTreeView();
    }

    private void initTreeView() {
        if (meta.treeView != null) {
            try {
                kd.bos.list.AbstractTreeListView tv = (kd.bos.list.AbstractTreeListView) Class.forName(meta.treeView)
                        .getDeclaredConstructor().newInstance();
                tv.initialize(this, getControl(meta.treeControl));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
