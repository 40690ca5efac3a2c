// Stand-in for the host platform: a control of a form; it reports what it is asked to show.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected IFormView view;
    /** The listeners of each kind that the plug-ins of the current request registered. */
    private final Map<Class<?>, List<Object>> listeners = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        listen(ClickListener.class, listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listen(ItemClickListener.class, listener);
    }

    public List<ClickListener> getClickListeners() {
        return listeners(ClickListener.class);
    }

    protected <L> void listen(Class<L> kind, L listener) {
        listeners.computeIfAbsent(kind, k -> new ArrayList<>()).add(listener);
    }

    /** The listeners of the kind in the order they came (a copy: a listener may register others). */
    @SuppressWarnings("unchecked")
    protected <L> List<L> listeners(Class<L> kind) {
        return new ArrayList<>((List<L>) listeners.getOrDefault(kind, List.of()));
    }

    /** A new request: the listeners of the last one go, the fresh plug-ins register theirs. */
    public void clearListeners() {
        listeners.clear();
    }

    /** Called by the console host on a click: the listeners registered here hear it. */
    public void fireClick() {
        EventObject evt = new EventObject(this);
        for (ClickListener l : listeners(ClickListener.class)) {
            l.click(evt);
        }
    }

    protected void emit(String what) {
        ((FormView) view).emit(what);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return listeners(ItemClickListener.class);
    }
}
