// Stand-in for the host platform: a node of a tree control.
package kd.bos.entity.tree;
import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String text;
    private String color;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    private String parentid;

    private List<TreeNode> children = new ArrayList<>();

    public String getParentid() {
        return parentid;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }
}
