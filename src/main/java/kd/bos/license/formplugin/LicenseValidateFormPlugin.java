/*
 * Runs a genuine-software validation form. Before binding, it fills the labels and text fields
 * with localized wording for the title, the success and failure messages and a purchase hint. When
 * the toolbar's validate item is clicked, it calls the license service's product validation and
 * switches the tab control to the genuine or non-genuine tab according to the result.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 正版验证
 */
public class LicenseValidateFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The two labels get their text directly on the controls, while the remaining messages are
        // written into model fields so they are bound like data.
        Label label1 = this.getControl("labelap");
        label1.setText(ResManager.loadKDString("为保障你的合法权益，请定期进行正版验证", "LicenseValidateFormPlugin_1", "bos-license-formplugin", new Object[0]));
        Label label2 = this.getControl("labelap1");
        label2.setText(ResManager.loadKDString("温馨提醒：请确保您的电脑已连接互联网", "LicenseValidateFormPlugin_2", "bos-license-formplugin", new Object[0]));
        //修改名称
        this.getModel().setValue("textfield3", ResManager.loadKDString("金蝶产品验证", "LicenseValidateFormPlugin_0", "bos-license-formplugin", new Object[0]));
        //修改提示语
        this.getModel().setValue("textfield2", ResManager.loadKDString("恭喜！您当前使用的是正版软件。", "LicenseValidateFormPlugin_3", "bos-license-formplugin", new Object[0]));
        this.getModel().setValue("textfield211", ResManager.loadKDString("很遗憾，您当前使用的不是正版软件。", "LicenseValidateFormPlugin_4", "bos-license-formplugin", new Object[0]));
        this.getModel().setValue("textfield21", ResManager.loadKDString("购买正版产品，享受原厂服务。", "LicenseValidateFormPlugin_5", "bos-license-formplugin", new Object[0]));

    }

    @Override
    public void registerListener(EventObject e) {
        // Only items of the toolbar named toolbarap reach itemClick, and any item key other than
        // btn_validate is ignored there.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (BTN_VALIDATE.equals(key)) {
            // 验证通过显示正版页签，否则显示非正版页签
            boolean toChange = LicenseServiceHelper.productValidate();
            Tab tabAp = this.getControl("tabap");
            if (toChange) {
                tabAp.activeTab(GENUINE_TAB_KEY);
            } else {
                tabAp.activeTab(NON_GENUINE_TAB_KEY);
            }
        }
    }

    /**
     * These keys must match the tab page keys inside tabap for activeTab to select the intended
     * page.
     */
    private static final String NON_GENUINE_TAB_KEY = "nongenuine";
    private static final String GENUINE_TAB_KEY = "genuine";
    private static final String BTN_VALIDATE = "btn_validate";

}
