// Stand-in for the host platform: a tab control; activeTab fires the tab listeners.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listen(TabSelectListener.class, listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        emit("tab " + key + " active = " + tabKey);
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : listeners(TabSelectListener.class)) {
            l.tabSelected(evt);
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
