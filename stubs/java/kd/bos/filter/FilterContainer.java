// Stand-in for the host platform: the filter panel of a list.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    public void hideTips() {
        emit("filter " + key + " tips hidden");
    }

    private final java.util.List<kd.bos.form.control.events.SearchClickListener> searchListeners = new java.util.ArrayList<>();

    public void addSearchClickListener(kd.bos.form.control.events.SearchClickListener l) {
        searchListeners.add(l);
    }

    /** Called by the console host: a search with the given filter values. */
    public void fireSearch(java.util.Map<String, Object> values) {
        kd.bos.form.control.events.SearchClickEvent e = new kd.bos.form.control.events.SearchClickEvent(this, values);
        for (kd.bos.form.control.events.SearchClickListener l : new java.util.ArrayList<>(searchListeners)) {
            l.click(e);
        }
    }
}
