// Stand-in for the host platform: a tree control; it prints the nodes added and keeps the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState state = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listen(TreeNodeClickListener.class, listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        print(node, "");
    }

    private void print(TreeNode node, String indent) {
        emit("tree " + key + " node " + indent + node.getId() + " " + node.getText());
        for (TreeNode child : node.getChildren()) {
            print(child, indent + "  ");
        }
    }

    /**
     * setRootVisible ignores its argument in this stub, while the platform shows or hides the
     * tree's root node.
     */
    public void setRootVisible(boolean visible) {
    }

    /**
     * expand does nothing in this stub, unlike the platform, which expands the node with that id
     * on the client.
     */
    public void expand(String nodeId) {
    }

    public TreeState getTreeState() {
        return state;
    }

    /** The console host's node command: focus the node (the last one added with that id) and fire the listeners. */
    public void clickNode(String nodeId) {
        TreeNode node = find(nodes, nodeId);
        if (node == null) {
            fireNodeClick(nodeId);
            return;
        }
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("text", node.getText());
        focus.put("parentid", node.getParentid());
        state.focusNode = focus;
        emit("tree " + key + " focus " + nodeId);
        for (TreeNodeClickListener l : listeners(TreeNodeClickListener.class)) {
            l.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), nodeId));
        }
    }

    private static TreeNode find(List<TreeNode> list, String id) {
        for (int i = list.size() - 1; i >= 0; i--) {
            TreeNode n = list.get(i);
            TreeNode hit = id.equals(n.getId()) ? n : find(n.getChildren(), id);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    public static class TreeState {
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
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
        for (TreeNodeClickListener l : listeners(TreeNodeClickListener.class)) {
            l.treeNodeClick(e);
        }
    }
}
