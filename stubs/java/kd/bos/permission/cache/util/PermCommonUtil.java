// Stand-in for the host platform: permission checks shared by forms.
package kd.bos.permission.cache.util;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermCommonUtil {
    /** Cancels the opening with a message when the current user is no administrator. */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            e.setCancel(true);
            e.setCancelMessage("当前用户不是管理员，无权访问该页面。");
        }
    }
}
