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
}
