/*
 * Handles a notice form that tells the user a new license was detected and offers two buttons.
 * afterBindData fills the message text. Clicking bar_detail opens the license update form as a
 * modal dialog. bar_remind is intercepted in beforeClick, which clears the trial table while
 * holding the license cache write lock, or cancels the click when the lock cannot be taken.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseUpdateUtil;

public class LicenseUpdateNoticePlugin extends AbstractFormPlugin {

   @Override
   public void initialize() {
      this.addClickListeners(new String[]{"bar_remind", "bar_detail"});
   }

   @Override
   public void click(EventObject evt) {
      // Keys are lowercased before comparison, so a button key with different casing still matches
      // the lowercase constants.
      String buttonKey = ((Button) evt.getSource()).getKey().toLowerCase();
      if ("bar_detail".equals(buttonKey)) {
         this.openUpdateLicenseForm();
      }
   }

   @Override
   public void beforeClick(BeforeClickEvent evt) {
      String key = ((Button) evt.getSource()).getKey().toLowerCase();
      if ("bar_remind".equals(key)) {
         // 获取写锁，与正在浏览试算界面的管理员互斥
         if (LicenseCache.requireWriteLock()) {
            try {
               // 清理试算表
               LicenseUpdateUtil.clearTrialTable();
            } finally {
               LicenseCache.releaseWriteLock();
            }
         } else {
            // Cancelling here stops the button's normal click handling, and the tip asks the user
            // to try again while another administrator holds the lock.
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前有管理员正在浏览试算界面，请稍后再试。", "LicenseUpdateNoticePlugin_0", "bos-license-formplugin", new Object[0]));
         }
      }

   }

   private void openUpdateLicenseForm() {
      FormShowParameter formShowParameter = new FormShowParameter();
      formShowParameter.setFormId("lic_updatelicense");
      formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
      this.getView().showForm(formShowParameter);
   }

   @Override
   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      this.getModel().setValue("message", ResManager.loadKDString("系统检测到新的许可，请查看新旧许可的差异，以确定是否需要更新。", "LicenseUpdateNoticePlugin_1", "bos-license-formplugin", new Object[0]));
      this.getView().updateView("message");
   }
}
