// Stand-in for the host platform: hears the search of a filter panel.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent evt);
}
