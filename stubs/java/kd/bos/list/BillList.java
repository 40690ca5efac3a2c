// Stand-in for the host platform: the grid of a list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public void refresh() {
        ((IListView) view).refresh();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public void setClearSelection(boolean clear) {
        if (clear) {
            getSelectedRows().clear();
        }
    }

    protected final java.util.List<kd.bos.list.events.ListRowClickListener> rowClickListeners = new java.util.ArrayList<>();

    protected final java.util.List<kd.bos.list.events.CreateListDataProviderListener> providerListeners = new java.util.ArrayList<>();

    protected final java.util.List<kd.bos.list.events.CreateListColumnsListener> columnsListeners = new java.util.ArrayList<>();

    protected final java.util.List<kd.bos.form.events.AfterBindDataListener> bindListeners = new java.util.ArrayList<>();

    public void refreshData() {
        refresh();
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener l) {
        rowClickListeners.add(l);
    }

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener l) {
        providerListeners.add(l);
    }

    public void addCreateListColumnsListener(kd.bos.list.events.CreateListColumnsListener l) {
        columnsListeners.add(l);
    }

    public void addAfterBindDataListener(kd.bos.form.events.AfterBindDataListener l) {
        bindListeners.add(l);
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        for (kd.bos.entity.report.CellStyle s : styles) {
            emit(key + " cell " + s.getRow() + "." + s.getFieldKey() + " color " + s.getForeColor());
        }
    }

}
