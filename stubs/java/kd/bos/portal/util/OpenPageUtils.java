// Stand-in for the host platform: opens an application's menu page in a new tab of the main view.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenPageUtils {
    public static void openApp(String appId, String menuId, Map<String, Object> data, IFormView view) {
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuId);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(menu != null ? menu.getFormId() : (String) data.get("formnumber"));
        p.setAppId(appId);
        p.setCaption((String) data.get("menuname"));
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        IFormView main = view.getMainView();
        (main != null ? main : view).showForm(p);
    }
}
