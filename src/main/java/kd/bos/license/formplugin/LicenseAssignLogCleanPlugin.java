/*
 * Edits how many days licence assignment logs are kept, a single setting row in
 * t_lic_assignlogsetting. When the form opens it reads the stored value into retaindays, first
 * creating the row with 90 days if none exists. The save button clamps the entry to 1–180, updates
 * the row, reports the result on the parent view and closes the form.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LicenseAssignLogCleanPlugin extends AbstractFormPlugin {

    /**
     * 日志保留天数
     */
    private static final String RETAIN_DAYS = "retaindays";

    /**
     * 保存
     */
    private static final String BTN_SAVE = "btnsave";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String sql = "select t.fretaindays from t_lic_assignlogsetting t where fid is not null ";
        // Records whether a setting row exists, since the query handler can only return the day
        // count.
        AtomicBoolean settingExists=new AtomicBoolean(false);
        int retainDays = DB.query(DBRoute.base, sql, null, r -> {
            if (r.next()) {
                settingExists.set(true);
                return r.getInt("fretaindays");
            }
            // 90 is shown when no row exists and is also the value inserted below, so the form and
            // table agree.
            return 90;
        });
        if(!settingExists.get()){
            long id = DB.genLongId("t_lic_assignlogsetting");
            DB.execute(DBRoute.base, "insert into t_lic_assignlogsetting (fid,fretaindays) values (?,90)", new Object[]{id});
        }

        this.getModel().setValue(RETAIN_DAYS, retainDays);
        this.getView().updateView(RETAIN_DAYS);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        this.getModel().setDataChanged(false);
        if (BTN_SAVE.equals(button.getKey())) {
            int days = (int) this.getModel().getValue(RETAIN_DAYS);

            // 限定日志保存天数[1,180]
            days = days < 1 ? 1 : days;
            days = days > 180 ? 180 : days;

            // Updates every row with a non-null fid, the same condition used when reading.
            boolean saved=DB.execute(DBRoute.base, "update t_lic_assignlogsetting set fretaindays = ? where fid is not null ", new Object[]{days});
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                if (saved) {
                    parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "LicenseSyncLogCleanPlugin_0", "bos-license-formplugin", new Object[0]));
                } else {
                    parentView.showErrorNotification(ResManager.loadKDString("保存失败。", "LicenseSyncLogCleanPlugin_1", "bos-license-formplugin", new Object[0]));
                }
                // Sends the notification set on the parent view to it, since this form closes
                // right after.
                this.getView().sendFormAction(parentView);
            }
            this.getView().close();
        }
    }
}
