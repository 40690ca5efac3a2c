// Stand-in for the host platform: a tree control; it reports the nodes it is asked to show.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        emit("tree " + key + " node " + node.getId() + " " + node);
    }

    public void setRootVisible(boolean visible) {
        emit("tree " + key + " root " + (visible ? "visible" : "hidden"));
    }

    public void updateNode(TreeNode node) {
        emit("tree " + key + " node " + node.getId() + " children = " + node.getChildren());
    }

    public void focusNode(TreeNode node) {
        emit("tree " + key + " focus " + node.getId());
    }

    /** Called by the console host: a click on the node with the id. */
    public void fireNodeClick(String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(e);
        }
    }
}
