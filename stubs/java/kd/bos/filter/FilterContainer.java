// Stand-in for the host platform: the filter panel of a list.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    public void hideTips() {
        emit("filter " + key + " tips hidden");
    }

    private java.util.List<String> searchFields = new java.util.ArrayList<>();

    public void setBillFormId(String formId) {
    }

    public void setEntityId(String entityId) {
    }

    public void setSearchFields(java.util.List<String> fields) {
        this.searchFields = fields;
    }

    public void addSearchClickListener(kd.bos.form.control.events.SearchClickListener listener) {
        listen(kd.bos.form.control.events.SearchClickListener.class, listener);
    }

    public boolean hasSearchListeners() {
        return !listeners(kd.bos.form.control.events.SearchClickListener.class).isEmpty();
    }

    /** The console host's search command: the text is looked for in every search field (by default the list's fast filter fields). */
    public void search(String text) {
        java.util.Map<String, Object> filter = new java.util.HashMap<>();
        filter.put("FieldName", new java.util.ArrayList<Object>(searchFields.isEmpty() ? ((kd.bos.mvc.form.FormView) view).getMeta().fastFilter : searchFields));
        filter.put("Value", new java.util.ArrayList<Object>(java.util.Collections.singletonList(text)));
        java.util.Map<String, Object> values = new java.util.HashMap<>();
        values.put("fastfilter", new java.util.ArrayList<>(java.util.Collections.singletonList(filter)));
        emit("search " + key + " " + text);
        fireSearch(values);
    }

    /** Called by the console host: a search with the given filter values. */
    public void fireSearch(java.util.Map<String, Object> values) {
        kd.bos.form.control.events.SearchClickEvent e = new kd.bos.form.control.events.SearchClickEvent(this, values);
        for (kd.bos.form.control.events.SearchClickListener l : listeners(kd.bos.form.control.events.SearchClickListener.class)) {
            l.click(e);
        }
    }
}
