// Stand-in for the host platform: a node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds id, text, color, parent id, long number and children; toString prints text, then color
 * when set.
 */
public class TreeNode {
    private String id;
    private String text;
    private String color;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(String color) {
        this.color = color;
    }

    private String parentid;

    private String longNumber;

    private List<TreeNode> children = new ArrayList<>();

    /** This node or a descendant with the id, searched at most depth levels deep; null when none. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        // Depth 0 matches only this node; depth 1 adds direct children.
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode n = c.getTreeNode(nodeId, depth - 1);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    public String getParentid() {
        return parentid;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return text + (color == null ? "" : " " + color);
    }
}
