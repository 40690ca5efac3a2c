/*
 * Handles the license parameter form. The autoassignalluserlic checkbox drives the license-group
 * field: both are editable only by admins, the group field becomes mandatory while the checkbox is
 * set, and its F7 picker is limited to groups from a database query. Changing the legal-person
 * assignment option prompts the user to update the license, and the gray-license option is always
 * hidden. The donothing operation is cancelled when automatic assignment is on but no group is
 * chosen.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * license param form plugin
 *
 */
public class LicenseParamFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Field keys shared by the binding, change, F7 and operation handlers; renaming a field on the
     * form means changing it here.
     */
    private static String autoAssignAllUserLicKey = "autoassignalluserlic";
    private static String allUserLicGroupKey = "alluserlicegroup";
    private static String legalPersonAssignKey = "legal_person_assign";

    private static String enableGrayLicenseKey = "enable_gray_license";

    @Override
    public void registerListener(EventObject e) {
        // Hooking the group field's F7 is what lets beforeF7Select narrow the groups that can be
        // picked.
        super.registerListener(e);
        ((MulBasedataEdit) this.getControl(allUserLicGroupKey)).addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both the checkbox and the group field are locked for non-admins, so only an admin can
        // change automatic assignment.
        if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            this.getView().setEnable(Boolean.TRUE, autoAssignAllUserLicKey, allUserLicGroupKey);
        } else {
            this.getView().setEnable(Boolean.FALSE, autoAssignAllUserLicKey, allUserLicGroupKey);
        }
        // 隐藏灰度许可设置
        this.getView().setVisible(Boolean.FALSE, enableGrayLicenseKey);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The required flag has to match the initial checkbox value, because propertyChanged only
        // reacts to later changes.
        Boolean bvalue = (Boolean) this.getModel().getValue(autoAssignAllUserLicKey);
        setGroupMustInput(bvalue);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propertyName = e.getProperty().getName();
        if (autoAssignAllUserLicKey.equals(propertyName)) {
            // The first change set entry holds the new checkbox value; turning it on makes a
            // license group required, and turning it off lifts that.
            Boolean b = (Boolean) e.getChangeSet()[0].getNewValue();
            setGroupMustInput(b);
        } else if (legalPersonAssignKey.equals(propertyName)) {
            StringBuilder msg = new StringBuilder();
            // Switching legal-person assignment only raises an OK-only confirm reminding the user
            // to update the license; the new value itself is kept.
            msg.append(ResManager.loadKDString("切换法人公司分配许可后，请更新许可。", "LicenseParamFormPlugin_0", "bos-license-formplugin", new Object[0]));
            this.getView().showConfirm(msg.toString(), MessageBoxOptions.OK);
        }
    }

    private void setGroupMustInput(Boolean b) {
        ((MulBasedataEdit) this.getControl(allUserLicGroupKey)).setMustInput(b);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String propertyName = e.getProperty().getName();
        if (allUserLicGroupKey.equals(propertyName)) {
            // 限定为许可明细中类型为1的分组，并排除412分组
            QFilter qfilter = new QFilter("id", "in", queryLicenseGroupIds())
                .and("id", "<>", 412L);
            // The condition is appended to the picker's custom filters, so only groups returned by
            // the query, minus the excluded id, can be selected.
            e.getCustomQFilters().add(qfilter);
            e.getFormShowParameter().setMustInput(true);
        }
    }

    private Set<Long> queryLicenseGroupIds() {
        final String fromSql = "SELECT FGROUPID FROM T_LIC_LICENSEDETAIL tlld"
            + " INNER JOIN T_LIC_GROUP tlg on tlld.fgroupid = tlg.fid"
            + " where tlg.ftype = '1'";
        // The join can return a group id once per license detail row; collecting the ids into a
        // HashSet drops the repeats. The set's initial capacity is taken from set.getRow().
        return DB.query(DBRoute.base, fromSql, set -> {
            final Set<Long> groupIds = new HashSet<>(set.getRow());
            while (set.next()) {
                groupIds.add(set.getLong("FGROUPID"));
            }
            return groupIds;
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        // Only the donothing operation is validated; every other operation passes through
        // untouched.
        if (!formOperate.getOperateKey().equals("donothing")) {
            return;
        }
        Boolean autoassignalluserlic = (Boolean) this.getModel().getValue(autoAssignAllUserLicKey);
        if (autoassignalluserlic) {
            final DynamicObjectCollection licgroups = (DynamicObjectCollection) this.getModel().getValue(allUserLicGroupKey);
            // With automatic assignment on, a null or empty group collection cancels the operation
            // and shows the message; with it off, groups are not checked.
            if (licgroups == null || licgroups.isEmpty()) {
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("请按要求填写“许可分组”字段。", "LicenseParamFormPlugin_3", "bos-license-formplugin",
                    new Object[0]));
            }
        }
    }
}
