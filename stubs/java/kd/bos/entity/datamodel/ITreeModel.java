// Stand-in for the host platform: the model of a tree.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    boolean isRootVisable();

    TreeNode refreshNode(Object id);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object id);

    List<QFilter> getTreeFilter();
}
