// Stand-in for the host platform: the grid of an entry; the console host fires its row clicks and packs its rows.
package kd.bos.form.control;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        listen(Consumer.class, listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listen(RowClickEventListener.class, listener);
    }

    /** All rows of the entry this grid shows (one page). */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        return new EntryData(rows.toArray(new DynamicObject[0]), 0, rows.size());
    }

    /** Packs one row for the client: the listeners may change what it shows. */
    public void packageData(DynamicObject row) {
        PackageDataEvent e = new PackageDataEvent(this, row);
        for (Consumer<PackageDataEvent> l : listeners(Consumer.class)) {
            l.accept(e);
        }
    }

    public void fireRowClick(int row, boolean doubleClick) {
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : listeners(RowClickEventListener.class)) {
            if (doubleClick) {
                l.entryRowDoubleClick(e);
            } else {
                l.entryRowClick(e);
            }
        }
    }
}
