/*
 * Tree-and-list view for the user license group page. initialize fetches the plugin proxy, hooks
 * the toolbar buttons, and gets the tree model through getTreeModel, which lazily builds a
 * UserLiscenseListModel bound to the page cache and the same proxy. If the model has no root,
 * plugins are asked to build one, and the result is stored back through setRoot, which the model
 * also caches. Button clicks are forwarded to the plugins. refreshTreeNode re-renders and focuses
 * one node.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;

/**
 * 用户主机授权访问控制
 */
public class UserLicenseGroupListView extends AbstractTreeListView implements ClickListener {
    /**
     * Search depth for refreshTreeNode; a node nested deeper is not found and the refresh does
     * nothing.
     */
    private static final int TREE_NODE_DEPTH = 20;
    private ListViewPluginProxy pluginProxy;

    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);
        // click relies on this proxy, so it must be set before the buttons get listeners.
        pluginProxy = (ListViewPluginProxy) view.getService(FormViewPluginProxy.class);
        pluginProxy.setTreeListView(this);
        addButtonListeners("btnnew", "btnedit", "btndel");
        // getTreeModel must run before the root is read, since it creates and binds the model.
        this.treeModel = this.getTreeModel();
        this.root = this.treeModel.getRoot();
        if (this.root == null) {
            // Plugins get the chance to create the root; the model is read again to pick it up.
            this.pluginProxy.fireInitializeTree();
            this.root = this.treeModel.getRoot();
            if (this.root != null) {
                tv.addNode(this.root);
            }

            // On UserLiscenseListModel this writes the root, even a null one, to the page cache so
            // later requests can restore it.
            this.treeModel.setRoot(this.root);
        }

        if (!this.treeModel.isRootVisable()) {
            tv.setRootVisible(false);
        }

        this.pluginProxy.fireSetCustomerParam();
        this.pluginProxy.fireInitTreeToolbar();
    }

    private void addButtonListeners(String... btnKeys) {
        for(String btnKey : btnKeys) {
            // Buttons missing from the form are skipped.
            Button btn = this.view.getControl(btnKey);
            if (btn != null) {
                btn.addClickListener(this);
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        pluginProxy.fireTreeToolbarClick(evt);
    }

    public void treeNodeDoubleClick(TreeNodeEvent treeNodeEvent) {

    }

    /**
     * 刷新树节点
     * @param nodeId 树节点id
     */
    public void refreshTreeNode(String nodeId){
        TreeNode treeNode = getRoot().getTreeNode(nodeId, TREE_NODE_DEPTH);

        if (treeNode == null) {
            return;
        }
        List<TreeNode> children = treeNode.getChildren();
        // An empty child list is replaced by null before the node is sent to the view.
        if (children!= null && children.size() == 0) {
            treeNode.setChildren(null);
        }

        this.getTreeView().updateNode(treeNode);
        this.getTreeView().focusNode(treeNode);
    }

    /**
     * 获取树模型
     * @return UserLiscenseListModel 用户主机授权树模型
     */
    public ITreeModel getTreeModel() {
        // Built once per view; the model reads the page cache and plugin proxy directly, so both
        // are bound here.
        if (this.treeModel == null) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("lic_userlicensegroup");
            treeModel = new UserLiscenseListModel(this.view.getPageId(), dataEntityType);
            IPageCache pageCache = this.view.getService(IPageCache.class);
            ((UserLiscenseListModel)this.treeModel).setCache(pageCache);
            ((UserLiscenseListModel)this.treeModel).setPluginProxy((ListViewPluginProxy)this.view.getService(FormViewPluginProxy.class));
        }

        return this.treeModel;
    }
}
