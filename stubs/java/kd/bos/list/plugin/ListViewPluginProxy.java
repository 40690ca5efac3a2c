// Stand-in for the host platform: passes tree-list view events on to the list plug-ins.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;

public class ListViewPluginProxy extends FormViewPluginProxy {
    private AbstractTreeListView treeListView;

    public ListViewPluginProxy(List<AbstractFormPlugin> plugins) {
        super(plugins);
    }

    public void setTreeListView(AbstractTreeListView treeListView) {
        this.treeListView = treeListView;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    public void fireInitializeTree() {
        EventObject e = new EventObject(this);
        listPlugins().forEach(p -> p.initializeTree(e));
    }

    public void fireSetCustomerParam() {
        EventObject e = new EventObject(this);
        listPlugins().forEach(p -> p.setCustomerParam(e));
    }

    public void fireInitTreeToolbar() {
        EventObject e = new EventObject(this);
        listPlugins().forEach(p -> p.initTreeToolbar(e));
    }

    public void fireTreeToolbarClick(EventObject e) {
        listPlugins().forEach(p -> p.treeToolbarClick(e));
    }

    public void fireRefreshNode(RefreshNodeEvent e) {
        listPlugins().forEach(p -> p.refreshNode(e));
    }
}
