/*
 * Shows a single pre-update warning that the data center's JDK cannot do AES-256 encryption.
 * afterCreateNewData writes the localized text into the message field, and afterBindData sets the
 * localized dialog title.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * JDK检查提示页面
 */
public class LicenseJdkHealthCheckPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("message", ResManager.loadKDString(
                "当前数据中心JDK不满足AES-256加密要求，请联系现场实施团队或者产品厂商获取解决方案。", "LicenseJdkHealthCheckPlugin_0",
                "bos-license-formplugin", new Object[0]));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setFormTitle(new LocaleString(ResManager
                .loadKDString("更新许可事前检查", "LicenseJdkHealthCheckPlugin_1", "bos-license-formplugin", new Object[0])));
    }
}
