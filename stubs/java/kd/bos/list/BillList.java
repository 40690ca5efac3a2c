// Stand-in for the host platform: the grid of a list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public void refresh() {
        if (hasOwnProvider()) {
            refreshOwnProvider();
        } else {
            ((IListView) view).refresh();
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public void setClearSelection(boolean clear) {
        if (clear) {
            getSelectedRows().clear();
        }
    }

    private java.util.List<ListColumn> columns;

    private int pageIndex = 1;

    private static final int PAGE_SIZE = 20;

    public void addCreateListColumnsListener(kd.bos.list.events.CreateListColumnsListener listener) {
        listen(kd.bos.list.events.CreateListColumnsListener.class, listener);
    }

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        listen(kd.bos.list.events.CreateListDataProviderListener.class, listener);
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public boolean hasOwnProvider() {
        return !listeners(kd.bos.list.events.CreateListDataProviderListener.class).isEmpty();
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        for (kd.bos.entity.report.CellStyle s : styles) {
            emit("cell " + key + " row " + s.getRow() + " " + s.getFieldKey() + " color " + s.getForeColor());
        }
    }

    /**
     * A list on a form whose plug-in makes the columns and supplies the data provider: the page is
     * read through the provider (getData first, then the counts) and printed.
     */
    private void refreshOwnProvider() {
        if (columns == null) {
            columns = createListColumns(new java.util.ArrayList<>());
            StringBuilder sb = new StringBuilder();
            columns.forEach(c -> sb.append(sb.length() == 0 ? "" : ", ").append(c.getFieldName()).append('=').append(c.getCaption()));
            emit("columns " + key + ": " + sb);
        }
        kd.bos.mvc.list.ListDataProvider provider = createListDataProvider();
        kd.bos.dataentity.entity.DynamicObjectCollection rows = provider.getData((pageIndex - 1) * PAGE_SIZE, PAGE_SIZE);
        emit("list " + key + " page " + pageIndex + ": " + rows.size() + " rows of " + provider.getDataCount());
        for (int i = 0; i < rows.size(); i++) {
            emit("row " + i + ": " + rows.get(i));
        }
    }

    /** The columns: those given, then the plug-in's listeners may add theirs. */
    protected <T extends IListColumn> java.util.List<T> createListColumns(java.util.List<? extends IListColumn> given) {
        kd.bos.form.events.BeforeCreateListColumnsArgs args = new kd.bos.form.events.BeforeCreateListColumnsArgs(this);
        given.forEach(args::addListColumn);
        listeners(kd.bos.list.events.CreateListColumnsListener.class).forEach(l -> l.createListColumns(args));
        return args.getListColumns();
    }

    /** The data provider the plug-in's listeners supply, null when none does. */
    protected kd.bos.mvc.list.ListDataProvider createListDataProvider() {
        kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        listeners(kd.bos.list.events.CreateListDataProviderListener.class).forEach(l -> l.createListDataProvider(args));
        return args.getListDataProvider();
    }

    public void refreshData() {
        refresh();
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener l) {
        listen(kd.bos.list.events.ListRowClickListener.class, l);
    }

    public void addAfterBindDataListener(kd.bos.form.events.AfterBindDataListener l) {
        listen(kd.bos.form.events.AfterBindDataListener.class, l);
    }

    /** The current row: the first selected one, null when none is. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
