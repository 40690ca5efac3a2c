// Stand-in for the host platform: a base-data field; the console host's f7 command fires its picker listeners.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen(BeforeF7SelectListener.class, listener);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : listeners(BeforeF7SelectListener.class)) {
            l.beforeF7Select(e);
        }
    }

    private boolean f7MultipleSelect;

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }
}
