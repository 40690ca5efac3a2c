/*
 * Lets an administrator pick a gray control preset file from a fixed list and parse it.
 * afterBindData fills the combo box from LicenseDefauleDataUtil's file list. beforeDoOperation
 * guards the parsefile operation in a fixed order: admin user, then a name from the list, then a
 * resource that exists. afterDoOperation hands the chosen name to LicenseGrayServiceHelper and
 * reports success or the exception message.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 *
 * 描述： 苍穹星座灰度控制文件操作表单插件
 *
 *
 **/
public class LicenseGrayFilePlugin extends AbstractFormPlugin {
    /**
     * 文件名字段
     */
    private static final String COMBO_FIELD = "combofield";
    /**
     * 解析文件按钮
     */
    private static final String PARSE_FILE = "parsefile";

    /**
     * 功能描述：绑定数据后，加载灰度控制文件下拉项
     *
     * @param e 事件信息
     **/

    @Override
    public void afterBindData(EventObject e) {
        // Value, id and caption are all the file name, so the selected value can be matched
        // directly against the same list later.
        ComboEdit control = this.getView().getControl(COMBO_FIELD);
        List<ComboItem> items = new ArrayList<>(16);
        for (String itemName : LicenseDefauleDataUtil.grayControlFileList) {
            ComboItem item = new ComboItem();
            item.setValue(itemName);
            item.setId(itemName);
            item.setCaption(new LocaleString(itemName));
            items.add(item);
        }
        control.setComboItems(items);
    }

    /**
     * 功能描述：操作前事件
     *
     * @param args 操作前事件信息
     **/
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        // Only parsefile is checked, and other operations pass untouched. The first failing check
        // shows its own message and cancels.
        if (PARSE_FILE.equals(formOperate.getOperateKey())) {
            if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                getView().showErrorNotification(ResManager.loadKDString("非管理员，无权解析灰度预置信息文件。",
                        "LicenseGrayFilePlugin_3", "bos-license-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String fileName = (String) this.getModel().getValue(COMBO_FIELD);
            // Rejects any value not in the preset list, including names that were not picked from
            // the combo.
            if (!LicenseDefauleDataUtil.grayControlFileList.contains(fileName)) {
                getView().showErrorNotification(ResManager.loadKDString("请输入正确的灰度预置信息文件名称。", "LicenseGrayFilePlugin_0", "bos-license-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Runs last, so the resource lookup only happens for an admin and a name from the
            // list.
            if (!fileExists(fileName)) {
                getView().showErrorNotification(ResManager.loadKDString("文件不存在。", "LicenseGrayFilePlugin_1", "bos-license-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (PARSE_FILE.equals(afterDoOperationEventArgs.getOperateKey())) {
            try {
                String fileName = (String) this.getModel().getValue(COMBO_FIELD);
                // Any exception from parsing shows its message and skips the success notification.
                LicenseGrayServiceHelper.parseLicenseGrayControlFile(fileName);
            } catch (Exception e) {
                getView().showErrorNotification(e.getMessage());
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("解析成功。", "LicenseGrayFilePlugin_2", "bos-license-formplugin", new Object[0]));
        }
    }

    /**
     * Class.getResource resolves a name without a leading '/' relative to
     * LicenseGrayServiceHelper's package; a non-null URL means the class loader can find the file.
     */
    private static boolean fileExists(String fileName) {
        return null != LicenseGrayServiceHelper.class.getResource(fileName);
    }

}
