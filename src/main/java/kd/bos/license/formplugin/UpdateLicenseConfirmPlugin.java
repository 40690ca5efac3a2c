/*
 * Confirmation dialog shown before a license update. Either button first checks the update
 * permission and admin status, then records the chosen mode in the page cache and closes, and
 * beforeClosed returns that mode to the parent.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
* <p>功能说明：更新许可前的确认</p>
*/
public class UpdateLicenseConfirmPlugin extends AbstractFormPlugin {
    /**
     * The cancel-keyed button means direct update and the ok-keyed button means back up, then
     * update.
     */
    public static final String DIRECT_UPDATE = "btncancel";
    public static final String BACKUP_UPDATE = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{DIRECT_UPDATE, BACKUP_UPDATE});
    }

    @Override
    public void click(EventObject evt) {
        Button source = (Button) evt.getSource();
        String key = source.getKey();

        // Both checks must pass; a failure shows a notification and leaves the dialog open with no
        // choice recorded.
        long uid = RequestContext.get().getCurrUserId();
        if(!PermissionServiceHelper.checkPermission(uid, getView().getFormShowParameter().getAppId(), "lic_userlicensegroup", "3FI6562GTYVY")) {
            getView().showErrorNotification(ResManager.loadKDString("无更新许可权限，请联系管理员。", "UpdateLicenseConfirmPlugin_0", "bos-license-formplugin", new Object[0]));
            return;
        }
        if (!PermissionServiceHelper.isAdminUser(uid)) {
            getView().showErrorNotification(ResManager.loadKDString("非管理员，无更新许可权限。", "UserLicenseGroupListPlugin_55", "bos-license-formplugin", new Object[0]));
            return;
        }

        if (DIRECT_UPDATE.equals(key)) {
            // The exact strings stored here are what the parent receives as the returned data.
            getView().getPageCache().put("confirmType", "dierctUpdate");
            this.getView().close();
        } else if (BACKUP_UPDATE.equals(key)) {
            getView().getPageCache().put("confirmType", "backUpAndUpdate");
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close, so a close without a successful button click returns the cache
        // value that no click has set.
        this.getView().returnDataToParent(this.getView().getPageCache().get("confirmType"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        getModel().setValue("message", ResManager.loadKDString("可备份当前系统中的许可，用于紧急情况下恢复。备份后将覆盖系统中已备份的许可。",
                "UpdateLicenseConfirmPlugin_1", "bos-license-formplugin", new Object[0]));
        // The view is refreshed so that the localized backup note set on the model becomes
        // visible.
        getView().updateView("message");
    }
}
