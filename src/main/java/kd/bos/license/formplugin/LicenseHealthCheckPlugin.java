/*
 * Drives a pre-check dialog shown before a license update. The caller passes two panel flags and a
 * JSON map through the show parameters. beforeBindData turns that map into a product tree and a
 * grid of missing license groups and modules, filters the grid by whichever tree node has focus,
 * and shows or hides the two warning panels. The updatelic operation is blocked for non-admin
 * users; otherwise the dialog hands "updateLic" back to its caller and closes.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 更新许可检查
 */
public class LicenseHealthCheckPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Fills the four fixed notice fields with localized text; they sit in the panels whose
     * visibility beforeBindData decides.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("message001", ResManager.loadKDString("为了您能顺利更新许可，请按提示预先处理以下问题。", "LicenseHealthCheckPlugin_1",
            "bos-license-formplugin", new Object[0]));
        getModel().setValue("message002", ResManager.loadKDString("以下提示中的问题仅限于当前数据中心", "LicenseHealthCheckPlugin_2",
            "bos-license-formplugin", new Object[0]));
        getModel().setValue("message003", ResManager.loadKDString(
            "检测到许可预置信息（许可分组&许可模块）存在缺失，会影响许可的使用。请联系产品厂商进行预置信息的补充和完善。", "LicenseHealthCheckPlugin_3",
            "bos-license-formplugin", new Object[0]));
        getModel().setValue("message004", ResManager.loadKDString(
            "当前数据中心JDK不满足AES-256加密要求，请联系现场实施团队或者产品厂商获取解决方案。", "LicenseHealthCheckPlugin_4", "bos-license-formplugin",
            new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener treeNodeClick would never run, so clicking a node would not
        // refresh the view.
        this.getView().<TreeView>getControl("treeviewap1").addTreeNodeClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        if ("updatelic".equals(formOperate.getOperateKey())) {
            // Only admin users may run updatelic; for anyone else an error notification is shown
            // and setCancel stops the operation.
            if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                getView().showErrorNotification(
                    ResManager.loadKDString("非管理员，无更新许可权限。", "LicenseHealthCheckPlugin_5", "bos-license-formplugin",
                        new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Reports the requested update to the opening form by returning the string updateLic, then
        // closes this dialog; other operations are left alone.
        if ("updatelic".equals(operateKey)) {
            this.getView().returnDataToParent("updateLic");
            this.getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Both flags arrive as strings, and only the exact text "true" makes a panel visible, so a
        // missing flag yields null and hides its panel.
        String showGroupFlex = this.getView().getFormShowParameter().getCustomParam("showGroupFlex");
        final String showJDKFlex = this.getView().getFormShowParameter().getCustomParam("showJDKFlex");
        final String noExistGroupAndModule =
            this.getView().getFormShowParameter().getCustomParam("noExistGroupAndModule");
        Map<String, Map<String, List<String>>> groupModelsMap = null;
        // noExistGroupAndModule is JSON mapping each product to its groups and each group to its
        // missing module numbers; a blank string leaves the map null.
        if (!StringUtils.isBlank(noExistGroupAndModule)) {
            groupModelsMap = SerializationUtils.fromJsonString(noExistGroupAndModule, Map.class);
        }
        // With no missing data the group panel is forced hidden whatever showGroupFlex said, and
        // no tree or rows are built.
        if (CollectionUtils.isEmpty(groupModelsMap)) {
            showGroupFlex = "false";
        } else {
            TreeView treeView = this.getView().<TreeView>getControl("treeviewap1");
            TreeNode rootNode = new TreeNode("", "rootnode", ResManager
                .loadKDString("产品服务", "LicenseHealthCheckPlugin_6", "bos-license-formplugin", new Object[0]));
            List<TreeNode> childrenNodes = new ArrayList<>(16);
            for (Map.Entry<String, Map<String, List<String>>> productKeyModels : groupModelsMap.entrySet()) {
                final String product = productKeyModels.getKey();
                // Each product becomes a child of rootnode with a freshly generated id and the
                // product as its text, which is what the focus check below compares against.
                TreeNode node =
                    new TreeNode("rootnode", DB.genStringId(""), (product));
                childrenNodes.add(node);
            }
            rootNode.setChildren(childrenNodes);
            treeView.addNode(rootNode);
            treeView.setRootVisible(true);
            treeView.expand("rootnode");
            String product = null;
            boolean isRoot = false;
            // Old rows are removed first so that binding again does not append duplicate rows.
            this.getModel().deleteEntryData("entryentity");
            // The focused node decides the filter: a product node restricts rows to that product,
            // while the root node or no focus at all lists every product.
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            if (null != focusNode) {
                product = String.valueOf(focusNode.get("text"));
                isRoot = "rootnode".equals(focusNode.get("id"));
            }
            if (!CollectionUtils.isEmpty(groupModelsMap)) {
                for (Map.Entry<String, Map<String, List<String>>> productKeyModels : groupModelsMap.entrySet()) {
                    String pro = productKeyModels.getKey();
                    // only the focused product, unless nothing or the root node is focused
                    if (!StringUtils.equals(pro, product) && null != product && !isRoot) {
                        continue;
                    }
                    Map<String, List<String>> groupModels = productKeyModels.getValue();
                    if (CollectionUtils.isEmpty(groupModels)) {
                        continue;
                    }
                    for (Map.Entry<String, List<String>> groupKeyModels : groupModels.entrySet()) {
                        final String groupNumber = groupKeyModels.getKey();
                        final List<String> modelNumbers = groupKeyModels.getValue();
                        // A group with no module list still gets one row with only licgroup set,
                        // so a wholly missing group is listed. Example: {P: {G1: [M1, M2], G2:
                        // []}} yields rows G1/M1, G1/M2, and G2 with an empty module.
                        if (CollectionUtils.isEmpty(modelNumbers)) {
                            final int rowIndex = this.getModel().createNewEntryRow("entryentity");
                            this.getModel().setValue("licgroup", groupNumber, rowIndex);
                            continue;
                        }
                        for (String modelNumber : modelNumbers) {
                            final int rowIndex = this.getModel().createNewEntryRow("entryentity");
                            this.getModel().setValue("licgroup", groupNumber, rowIndex);
                            this.getModel().setValue("licmodule", modelNumber, rowIndex);
                        }
                    }
                }
            }
        }
        this.getView().setVisible("true".equals(showGroupFlex), new String[] {"flexpanelap1"});
        this.getView().setVisible("true".equals(showJDKFlex), new String[] {"flexpanelap2"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setFormTitle(new LocaleString(ResManager
            .loadKDString("更新许可事前检查", "LicenseHealthCheckPlugin_0", "bos-license-formplugin", new Object[0])));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only refreshes the view; narrowing the rows to the clicked product happens in
        // beforeBindData, from the tree's focus state.
        this.getView().updateView();
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // NO OP.
    }
}
