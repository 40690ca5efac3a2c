// Stand-in for the host platform: a list is about to create its columns; plug-ins may add their own.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    /** The columns, typed as the caller needs (ListColumn or IListColumn). */
    @SuppressWarnings("unchecked")
    public <T extends IListColumn> List<T> getListColumns() {
        return (List<T>) listColumns;
    }

    public void addListColumn(IListColumn column) {
        listColumns.add(column);
    }
}
