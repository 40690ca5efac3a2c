// Stand-in for the host platform: a second list grid of a form, whose rows come from its own data provider.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;

public class ProviderBillList extends BillList {
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListDataProvider provider;
    private List<String> columns;

    /** Creates the provider and columns on first use, then loads and prints the rows. */
    @Override
    public void refresh() {
        if (provider == null) {
            provider = createListDataProvider();
            if (provider == null) {
                provider = new ListDataProvider();
            }
            List<ListColumn> given = new ArrayList<>();
            for (String c : ((FormView) view).getMeta().columns.getOrDefault(key, new ArrayList<>())) {
                ListColumn col = new ListColumn();
                col.setListFieldKey(c);
                given.add(col);
            }
            List<IListColumn> cols = createListColumns(given);
            columns = new ArrayList<>();
            cols.forEach(c -> columns.add(c.getListFieldKey()));
            emit(key + " columns: " + cols);
        }
        provider.setQuery(null, new ArrayList<>(), null, columns);
        rows = provider.getData(0, 0);
        selected.clear();
        emit(key + ": " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder sb = new StringBuilder("id=" + rows.get(i).getPkValue());
            for (String c : columns) {
                sb.append(", ").append(c).append('=').append(rows.get(i).get(c));
            }
            emit(key + " row " + i + ": {" + sb + "}");
        }
        AfterBindDataEvent e = new AfterBindDataEvent(this);
        for (AfterBindDataListener l : listeners(AfterBindDataListener.class)) {
            l.afterBindData(e);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    /** A click on row i: it becomes the selection and the row-click listeners hear it. */
    public void clickRow(int i) {
        DynamicObject row = rows.get(i);
        ListSelectedRow r = new ListSelectedRow(row.getPkValue());
        r.setRowKey(i);
        selected.clear();
        selected.add(r);
        emit(key + " selected row " + i);
        ListRowClickEvent e = new ListRowClickEvent(this, r);
        for (ListRowClickListener l : listeners(ListRowClickListener.class)) {
            l.listRowClick(e);
        }
    }
}
