// Stand-in for the host platform: an entry shown as cards; it reports the child controls it shows or hides.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            emit(key + "[" + row + "]." + k + (visible ? " visible" : " hidden"));
        }
    }
}
