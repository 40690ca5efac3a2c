// Stand-in for the host platform: the tree part of a tree list; a node click refreshes that node's children.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public abstract class AbstractTreeListView implements TreeNodeClickListener {
    protected IListView view;
    protected ITreeModel treeModel;
    protected TreeNode root;
    private TreeView treeView;

    public void initialize(IListView view, TreeView tv) {
        this.view = view;
        this.treeView = tv;
        tv.addTreeNodeClickListener(this);
    }

    public TreeNode getRoot() {
        return getTreeModel().getRoot();
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public abstract ITreeModel getTreeModel();

    /** Remembers the node, reloads its children and shows them with the tree's filter. */
    public void treeNodeClick(TreeNodeEvent e) {
        ITreeModel model = getTreeModel();
        model.setCurrentNodeId(e.getNodeId());
        TreeNode node = model.refreshNode(e.getNodeId());
        if (node != null) {
            treeView.updateNode(node);
        }
        ((FormView) view).emit("tree " + treeView.getKey() + " current node = " + model.getCurrentNodeId()
                + ", filter = " + model.getTreeFilter());
    }
}
