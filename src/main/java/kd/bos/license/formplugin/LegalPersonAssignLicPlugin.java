/*
 * Edits how many licences of one licence group each legal-person organisation may hold. The rows
 * live in t_lic_legalassign, keyed by the group id passed in the custom parameter licgroupid.
 * afterBindData loads the group's rows into the entry grid, and registerListener limits and
 * captions the legal-person picker. The toolbar save runs saveAssignments, which checks every row,
 * drops rows with no legal person and checks the total against the group's count in
 * t_lic_licensedetail. It then replaces the group's rows with a delete and a batch insert in one
 * transaction.
 */
package kd.bos.license.formplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 按法人分配插件
 *
 */
public class LegalPersonAssignLicPlugin extends AbstractFormPlugin {

    /**
     * Logs the message of failed saves; the user only sees a generic notification.
     */
    private static Log LOG = LogFactory.getLog(LegalPersonAssignLicPlugin.class);

    /**
     * 实体名称
     */
    private static final String LEGAL_PERSON_ASSIGN_ENTITY = "lic_legalpersonassign";

    /**
     * 法人字段Key
     */
    private static final String LEGAL_PERSON = "legalperson";

    /**
     * 分配许可数字段Key
     */
    private static final String ASSIGNED_LIC_NUMS = "assignedlicnums";

    /**
     * 已使用许可数字段Key
     */
    private static final String USED_LIC_NUMS = "usedlicnums";

    /**
     * 分录 标识
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 工具栏AP
     */
    private static final String TOOLBAR_AP = "toolbarap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The group id is read through toString and Long.valueOf, so the parameter may be any
        // value whose text is a number, such as a Long or the string "123".
        Long licGroupId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("licgroupid").toString());
        if (licGroupId != null) {
            DB.query(DBRoute.basedata, "select forgid,fassignednum,fusednum from t_lic_legalassign where fgroupid = " + licGroupId,
                    (ResultSet resultSet) -> {
                        while (resultSet.next()) {
                            // Each result row gets a fresh entry row, and the returned index is
                            // used to fill its legal person, assigned and used counts.
                            int rowIndex = getModel().createNewEntryRow(ENTRY_ENTITY);
                            getModel().setValue(LEGAL_PERSON, resultSet.getLong("forgid"), rowIndex);
                            getModel().setValue(ASSIGNED_LIC_NUMS, resultSet.getLong("fassignednum"), rowIndex);
                            getModel().setValue(USED_LIC_NUMS, resultSet.getLong("fusednum"), rowIndex);
                        }
                        // The grid is refreshed once after all rows are added rather than per row.
                        this.getView().updateView(ENTRY_ENTITY);
                        return true;
                    });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR_AP);
        EntryGrid control = this.getControl(ENTRY_ENTITY);
        BasedataEdit basedataEdit = this.getControl(LEGAL_PERSON);
        basedataEdit.addBeforeF7SelectListener((BeforeF7SelectEvent event) -> {
            // Starts from every corporate organisation id, then removes those already chosen in
            // the grid so one legal person cannot appear in two rows.
            List<Map<String, Object>> corporateOrgs = OrgUnitServiceHelper.getCorporateOrg(false);
            List<Long> legalPersonIds = new ArrayList<>(corporateOrgs.size());
            for (Map<String, Object> map : corporateOrgs) {
                legalPersonIds.add((Long) map.get("id"));
            }
            // 过滤分录中已选择的法人
            EntryData entryData = control.getEntryData();
            if (entryData != null) {
                DynamicObject[] dynamicObjects = entryData.getDataEntitys();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObject legalPerson = dynamicObject.getDynamicObject(LEGAL_PERSON);
                    if (legalPerson != null) {
                        // getPkValue returns an Object, so this call is List.remove(Object) by value,
                        // not remove(int) by index.
                        legalPersonIds.remove(legalPerson.getPkValue());
                    }
                }
            }
            // The picker lists only the ids still free; once every legal person is used, the
            // in-list is empty.
            event.getCustomQFilters().add(new QFilter("id", "in", legalPersonIds));
        });

        // 法人F7增加plugin
        final Control legalF7 = this.getView().getControl(LEGAL_PERSON);
        // A second listener on the same field sets the dialog caption and adds
        // LicenseLegalPersonF7Plugin to it; the cast requires this field to be an OrgEdit.
        if (null != legalF7) ((OrgEdit) legalF7).addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent event) {
                FormShowParameter formShowParameter = event.getFormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("法人公司", "LegalPersonAssignLicPlugin_5", "bos-license-formplugin", new Object[0]));
                formShowParameter.addCustPlugin("kd.bos.license.formplugin.LicenseLegalPersonF7Plugin");
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the save toolbar item is handled; other items go to the base class alone.
        if ("save".equals(evt.getItemKey())) {
            saveAssignments();
        }
    }

    /**
     * 保存分配关系数据至表t_lic_legalassign
     */
    private void saveAssignments() {
        Long licGroupId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("licgroupid").toString());
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // The end index is used as the row count, and the loop reads rows 0 to rows-1.
        int rows = entryGrid.getEntryData().getEndIndex();
        // 删除数据
        if (rows == 0) {
            try {
                // With no rows, saving means clearing the group's assignments, done as a single
                // delete outside a transaction.
                DB.execute(DBRoute.basedata, "delete from t_lic_legalassign where fgroupid = " + licGroupId);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "LegalPersonAssignLicPlugin_0", "bos-license-formplugin", new Object[0]));
            } catch (Exception exception) {
                LOG.error(exception.getMessage());
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "LegalPersonAssignLicPlugin_2", "bos-license-formplugin", new Object[0]));
            }
            return;
        }
        List<Object[]> params = new ArrayList<>(rows);
        // One new id is made per grid row and picked by row index, so rows without a legal person
        // leave their id unused.
        long[] ids = ORM.create().genLongIds("lic_legalassign", rows);
        // 未选择法人、需删除的行
        List<Integer> deletedRows = new LinkedList<>();
        int totalAssignedLics = 0;
        // Checking stops at the first bad row and nothing is deleted, inserted or removed from the
        // grid, not even blank rows.
        for (int index = 0; index < rows; index++) {
            DynamicObject legalPerson = (DynamicObject) this.getModel().getValue(LEGAL_PERSON, index);
            if (legalPerson == null) {
                deletedRows.add(index);
                continue;
            }

            // Example: on the third row, assigned 5 and used 7 fails with a message naming row 3,
            // because the message uses index + 1.
            int assignedLicNum = (int) this.getModel().getValue(ASSIGNED_LIC_NUMS, index);
            int usedLicNum = (int) this.getModel().getValue(USED_LIC_NUMS, index);
            if (usedLicNum > assignedLicNum) {
                this.getView().showErrorNotification(ResManager.loadKDString("第%s行的“已使用许可数”大于“分配许可数”,保存失败。", "LegalPersonAssignLicPlugin_1", "bos-license-formplugin", new Object[]{index + 1}));
                return;
            }

            // A row with 0 assigned is rejected even when its used count is also 0.
            if (assignedLicNum == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("第%s行的“分配许可数”为0,保存失败。", "LegalPersonAssignLicPlugin_4", "bos-license-formplugin", new Object[]{index + 1}));
                return;
            }

            // The order matches the placeholders of the insert below: forgid, fassignednum,
            // fusednum, fid.
            params.add(new Object[]{legalPerson.getPkValue(), assignedLicNum, usedLicNum, ids[index]});
            totalAssignedLics += assignedLicNum;
        }

        // Blank rows leave the grid only after every filled row has passed its checks.
        this.getModel().deleteEntryRows(ENTRY_ENTITY, deletedRows.stream().mapToInt(Integer::valueOf).toArray());

        // 表格为空
        if (params.isEmpty()) {
            // 删除当前分组的原数据
            try {
                // Every row lacked a legal person, so the group is cleared; a failure is logged and
                // shown as an error.
                DB.execute(DBRoute.basedata, "delete from t_lic_legalassign where fgroupid = " + licGroupId);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "LegalPersonAssignLicPlugin_0", "bos-license-formplugin", new Object[0]));
            } catch (Exception exception) {
                LOG.error(exception.getMessage());
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "LegalPersonAssignLicPlugin_2", "bos-license-formplugin", new Object[0]));
            }
            return;
        }

        // 分配许可数总和不能超过当前分组的许可总数
        int totalCount = DB.query(DBRoute.basedata, "select ftotalcount from t_lic_licensedetail where fgroupid = " + licGroupId, (ResultSet resultSet) -> {
            int result = 0;
            while (resultSet.next()) result = resultSet.getInt("ftotalcount");
            return result;
        });
        if (totalAssignedLics > totalCount) {
            this.getView().showErrorNotification(ResManager.loadKDString("设置的“分配许可数”总和大于当前分组的许可数量，保存失败。", "LegalPersonAssignLicPlugin_3", "bos-license-formplugin", new Object[0]));
            return;
        }

        // The group id is written into the text, and the other four values are bound per row from
        // params.
        String sql = "insert into t_lic_legalassign (fgroupid, forgid, fassignednum, fusednum, fid) values (" + licGroupId + ",?,?,?,?)";
        // 在事务中先删除原数据，再写入新数据
        try (TXHandle handle = TX.required()) {
            try {
                // 删除当前分组的原数据
                DB.execute(DBRoute.basedata, "delete from t_lic_legalassign where fgroupid = " + licGroupId);
                // 写入新数据
                DB.executeBatch(DBRoute.basedata, sql, params);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "LegalPersonAssignLicPlugin_0", "bos-license-formplugin", new Object[0]));
            } catch (Exception exception) {
                LOG.error(exception.getMessage());
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "LegalPersonAssignLicPlugin_2", "bos-license-formplugin", new Object[0]));
                // 回滚
                handle.markRollback();
            }
        }
    }
}
