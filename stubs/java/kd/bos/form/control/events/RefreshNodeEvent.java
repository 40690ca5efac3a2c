// Stand-in for the host platform: asks plug-ins for the children of a tree node.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class RefreshNodeEvent extends EventObject {
    private final Object nodeId;
    private List<TreeNode> childNodes;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    /** The children a plug-in supplied, or null when none did. */
    public List<TreeNode> getChildNodes() {
        return childNodes;
    }
}
