// Stand-in for the host platform: hears searches in a filter container.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent e);
}
