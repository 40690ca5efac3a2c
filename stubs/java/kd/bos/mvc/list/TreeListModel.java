// Stand-in for the host platform: the tree model of a tree list, grouped by the entity's "group" reference.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.EntityMeta;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private final String pageId;
    private final EntityType entityType;
    private TreeNode root;
    private Object currentNodeId;

    public TreeListModel(String pageId, EntityType entityType) {
        this.pageId = pageId;
        this.entityType = entityType;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public boolean isRootVisable() {
        return true;
    }

    /** A new root node "全部", which becomes the model's root. */
    public TreeNode createRootNode() {
        TreeNode root = new TreeNode("", "root", "全部");
        setRoot(root);
        return root;
    }

    public TreeNode refreshNode(Object id) {
        return null;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object id) {
        currentNodeId = id;
    }

    public List<QFilter> getTreeFilter() {
        return new ArrayList<>();
    }

    public QFilter getListFilter() {
        return null;
    }

    /** The "group" reference of the listed entity, or null when it has none. */
    public GroupProp getGroupProp() {
        EntityMeta meta = entityType == null ? null : entityType.getEntityMeta();
        String ref = meta == null ? null : meta.refEntity("group");
        return ref == null ? null : new GroupProp("group", ref);
    }
}
