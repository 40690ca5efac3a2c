/*
 * Tree model for the user license group tree. The root node is held in a field and mirrored as
 * JSON in the page cache under "<pageId>.root", so a new instance on a later request restores it
 * through getRoot; setRoot and refreshNode write it back. refreshNode finds a node, lets plugins
 * supply children through a RefreshNodeEvent, and otherwise computes them. Root children come from
 * license groups already bought, other nodes' children from type "1" groups, and both pass through
 * UserLicenseGroupUtil.getLicenseNum before sorting by text with a Chinese collator. setCache must
 * be called before use, because most methods read pageCache directly.
 */
package kd.bos.license.formplugin;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

/**
 * 用户主机授权访问控制
 */
public class UserLiscenseListModel extends TreeListModel {

    // 根节点id
    public static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Used as the prefix of both cache keys, so separate pages keep separate trees.
     */
    private String pageId;
    private ListViewPluginProxy pluginProxy;
    // 根节点
    private TreeNode rootNode;
    // 根节点缓存key
    private String rootCacheKey;
    // 页面缓存
    private IPageCache pageCache;
    // 当前节点id
    private Object currentNodeId;


    @Override
    public TreeNode getRoot() {
        if (this.rootNode != null) {
            return this.rootNode;
        } else {
            String cacheStr = this.pageCache.get(this.rootCacheKey);
            if (StringUtils.isNotBlank(cacheStr)) {
                // Deserialized only once; later calls return the field until setRoot replaces it.
                this.rootNode = SerializationUtils.fromJsonString(cacheStr, TreeNode.class);
            }

            return this.rootNode;
        }
    }

    public UserLiscenseListModel(String pageId, EntityType entityType) {
        super(pageId, entityType);
        this.pageId = pageId;
        // For example, pageId "p1" gives the key "p1.root".
        this.rootCacheKey = String.format("%s.root", pageId);
    }

    /**
     * With no root the node is created by createRootNode; otherwise the search goes at most 10
     * levels deep, fewer than the 20 the view uses.
     */
    private TreeNode findNode(Object id) {
        if (this.getRoot() == null) {
            return this.createRootNode();
        } else {
            return this.getRoot().getTreeNode(id.toString(), 10);
        }
    }

    public TreeNode refreshNode(Object id) {
        TreeNode treeNode = this.findNode(id);
        if (treeNode == null) {
            return treeNode;
        } else {
            RefreshNodeEvent e = new RefreshNodeEvent(this, id);
            // Plugins may fill in the child nodes; null means none were given and the built-in
            // lookup is used.
            this.pluginProxy.fireRefreshNode(e);
            List<TreeNode> chNode = e.getChildNodes();
            if (chNode == null) {
                chNode = this.getTreeNodeChildNodes(id, treeNode.getLongNumber());
            }

            // An empty result is stored as null children rather than an empty list.
            if (chNode.size() > 0) {
                treeNode.setChildren(chNode);
            } else {
                treeNode.setChildren(null);
            }

            // The found node belongs to the rootNode tree, so serializing the whole root persists
            // the new children.
            this.pageCache.put(this.rootCacheKey, SerializationUtils.toJsonString(this.rootNode));
            return treeNode;
        }
    }

    @Override
    public List<QFilter> getTreeFilter() {
        List<QFilter> filters = super.getTreeFilter();
        // Records whose type is "2" are kept out of the tree.
        filters.add(new QFilter("type", "!=", "2"));
        return filters;
    }

    /**
     * 获取描述树节点数据
     * @param parentNodeId 父节点id
     * @param longNumber 父节点长编码
     * @return List<TreeNode> 树结构数据
     */
    public List<TreeNode> getTreeNodeChildNodes(Object parentNodeId, String longNumber) {
        List<TreeNode> chNodes = new ArrayList<>();
        GroupProp gDim = this.getGroupProp();
        // Without a group property or a parent id there are no children; the root id is checked
        // first so the root's children skip the hierarchy test below.
        if (gDim != null && parentNodeId != null) {
            // 判断是否为根节点
            if (isRootNode(parentNodeId)) {
                return getRootChildren(parentNodeId);
            }
        } else {
            return chNodes;
        }

        EntityType gEntityType = gDim.getEntityType();
        // Only a group entity with a ParentBasedataProp on its main entity gets child nodes.
        if (!hasParentEntity(gEntityType)) {
            return new ArrayList<>();
        }
        // 获取类型为1的许可分组
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup("1");
        if (null == licenseGroup || licenseGroup.isEmpty()){
            return Collections.emptyList();
        }
        List<TreeNode> treeNodeList = new ArrayList<>(licenseGroup.size());
        for (Map.Entry<String, String> entry : licenseGroup.entrySet()) {
            // Each map key becomes the node id and each value its text, under the given parent.
            TreeNode treeNode = new TreeNode(parentNodeId.toString(), entry.getKey(), entry.getValue());
            treeNodeList.add(treeNode);
        }
        // The list returned by getLicenseNum, not treeNodeList, is what gets sorted and returned.
        List<TreeNode> licenseNum = UserLicenseGroupUtil.getLicenseNum(treeNodeList);
        Collator instance = Collator.getInstance(Locale.CHINESE);
        // Texts are ordered by Chinese collation, and null texts come first.
        licenseNum.sort(Comparator.comparing(TreeNode::getText, Comparator.nullsFirst(instance)));
        return licenseNum;
    }

    /**
     * 获取根节点下已购买的许可分组节点
     * @param parentNodeId 根节点id
     * @return List<TreeNode> 返回根节点的子节点数据
     * */
    private List<TreeNode> getRootChildren(Object parentNodeId){
        // Root children come from groups already bought, not from the type "1" lookup used for
        // lower levels.
        Map<String, String> licenseGroup = LicenseGroupUtil.getHasBoughtRegLicGroup();
        List<TreeNode> licenseGroupList = new ArrayList<>(licenseGroup.size());
        for (Map.Entry<String, String> stringEntry : licenseGroup.entrySet()) {
            licenseGroupList.add(new TreeNode(parentNodeId.toString(), stringEntry.getKey(),stringEntry.getValue()));
        }
        List<TreeNode> licenseNum = UserLicenseGroupUtil.getLicenseNum(licenseGroupList);
        Collator instance = Collator.getInstance(Locale.CHINESE);
        licenseNum.sort(Comparator.comparing(TreeNode::getText, Comparator.nullsFirst(instance)));
        return licenseNum;
    }

    /**
     * 判断是否为层级主数据
     * @param entityType 实体类型
     * @return boolean 是否有父实体
     * */
    private boolean hasParentEntity(EntityType entityType){
        boolean has = false;
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop.getParent() instanceof MainEntityType && prop instanceof ParentBasedataProp){
                // 判断是否有父实体
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * 判断是否为根节点
     * @param id 节点id
     * @return boolean 是否为根节点
     * */
    private boolean isRootNode(Object id) {
        if (this.getRoot() == null) {
            return false;
        } else {
            // Compares the ids as strings, so a numeric id matches a root whose string id has the
            // same text; a missing root never matches.
            return this.getRoot().getId().compareTo(id.toString()) == 0;
        }
    }

    public void setCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    private IPageCache getPageCache() {
        if (this.pageCache == null) {
            this.pageCache = new PageCache(this.pageId);
        }

        return this.pageCache;
    }

    public void setPluginProxy(ListViewPluginProxy pluginProxy) {
        this.pluginProxy = pluginProxy;
    }

    public Object getCurrentNodeId() {
        if (this.currentNodeId == null) {
            // Read lazily from "<pageId>.currentnodeid"; it stays null if it has never been set.
            this.currentNodeId = this.pageCache.get(String.format("%s.currentnodeid", this.pageId));
        }

        return this.currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
        // The id is stored as text, so after a reload getCurrentNodeId returns a String whatever
        // type was set; a null id fails here.
        this.pageCache.put(String.format("%s.currentnodeid", this.pageId), currentNodeId.toString());
    }

    @Override
    public void setRoot(TreeNode treeNode) {
        this.rootNode = treeNode;
        // Updating both the field and the cache keeps this instance and later restored instances
        // in step.
        this.pageCache.put(this.rootCacheKey, SerializationUtils.toJsonString(treeNode));
    }

    @Override
    public QFilter getListFilter() {
        return super.getListFilter();
    }
}
