// Stand-in for the host platform: the grid of an entry; the console host fires its row clicks and packs its rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** All rows of the entry this grid shows (one page). */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        return new EntryData(rows.toArray(new DynamicObject[0]), 0, rows.size());
    }

    /** Packs one row for the client: the listeners may change what it shows. */
    public void packageData(DynamicObject row) {
        PackageDataEvent e = new PackageDataEvent(this, row);
        for (Consumer<PackageDataEvent> l : new ArrayList<>(packageDataListeners)) {
            l.accept(e);
        }
    }

    public void fireRowClick(int row, boolean doubleClick) {
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            if (doubleClick) {
                l.entryRowDoubleClick(e);
            } else {
                l.entryRowClick(e);
            }
        }
    }
}
