/*
 * Runs the list of standard-development configurations and holds the number of enabled rows within
 * the licensed total. Rows are loaded through StandardDevGroupListDataProvider. The
 * "new_donothing" operation is checked first and then opens a multi-select form picker; the
 * returned forms are saved as new enabled lic_stddevcfg records in closedCallBack. "enable" is
 * refused when it would push the enabled rows over the licence. afterBindData shows the licensed,
 * used and remaining counts in three labels, and all of these counts are read directly from
 * t_lic_standdevconfig.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.formplugin.dataprovider.StandardDevGroupListDataProvider;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StandardDevGroupListPlugin extends AbstractListPlugin {
    /**
     * Swaps in StandardDevGroupListDataProvider, so the list rows come from that provider instead
     * of the default one.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new StandardDevGroupListDataProvider());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Ids of rows whose fstatus is "true", read fresh from the table for each operation.
        Set<String> ids = getEnabledIds();
        switch (operateKey) {
            case "enable":
                // The selected keys are merged into the enabled set, so rows that are already
                // enabled are not counted twice. With 3 enabled and 2 selected, one of them
                // already enabled, the size is 4; it is then refused only if the licensed total is
                // below 4.
                ids.addAll(Arrays.stream(source.getListSelectedData().getPrimaryKeyValues()).map(Object::toString).collect(Collectors.toSet()));
                int number = LicenseServiceHelper.getTotalNumber(252L);
                if (ids.size() > number) {
                    Map<String, Object> licenseGroup = LicenseGroupUtil.getLicenseGroup("2");
                    // The message names the "252" entry of license group "2" as its %s argument.
                    String cancelMessage = ResManager.loadKDString("启用失败，已经超过%s的最大许可数量。", "StandardDevGroupListPlugin_3", "bos-license-formplugin", licenseGroup.get("252"));
                    args.setCancelMessage(cancelMessage);
                    args.setCancel(true);
                    getView().showTipNotification(cancelMessage);
                    return;
                }
                break;
            case "new_donothing":
                // >= is used because a new row would add one more: with 5 enabled and a total of
                // 5, adding is refused.
                if (ids.size() >= LicenseServiceHelper.getTotalNumber(252L)) {
                    Map<String, Object> licenseGroup = LicenseGroupUtil.getLicenseGroup("2");
                    String cancelMessage = ResManager.loadKDString("新增失败，已经超过%s的最大许可数量。", "StandardDevGroupListPlugin_4", "bos-license-formplugin", licenseGroup.get("252"));
                    args.setCancelMessage(cancelMessage);
                    args.setCancel(true);
                    getView().showTipNotification(cancelMessage);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs only after the matching beforeDoOperation check has passed, so the form picker opens
     * only while room is left.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            case "new_donothing":
                showFormSelector();
                break;
            case "showapps":
                showAppSelector();
                break;
            case "enable": {
                // Clears fcomment on every enabled row in the table, not only on the rows just
                // enabled.
                DB.execute(DBRoute.base, "update t_lic_standdevconfig set fcomment = '' where fstatus = 'true'");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Saves each form returned by the picker as a new lic_stddevcfg record with status "true" and
     * the current user as creater.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        final String actionId = closedCallBackEvent.getActionId();
        if ("formCallBack".equalsIgnoreCase(actionId)) {
            final ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null == returnData || returnData.isEmpty()) {
                return;
            }
            // The count is checked again because the picker allows multi-select: with a total of
            // 5, 4 enabled and 2 picked, 6 > 5 and nothing is saved.
            if (getEnabledIds().size() + returnData.size() > LicenseServiceHelper.getTotalNumber(252L)) {
                Map<String, Object> licenseGroup = LicenseGroupUtil.getLicenseGroup("2");
                final String cancelMessage = ResManager.loadKDString("新增失败，已经超过%s的最大许可数量。", "StandardDevGroupListPlugin_4", "bos-license-formplugin", new Object[]{licenseGroup.get("252")});
                getView().showTipNotification(cancelMessage);
                return;
            }
            final DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            for (ListSelectedRow row : returnData) {
                final DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("lic_stddevcfg");
                dataEntity.set("bizobject", row.getPrimaryKeyValue());
                dataEntity.set("status", "true");
                dataEntity.set("creater", RequestContext.get().getUserId());
                dynamicObjectCollection.add(dataEntity);
            }
            SaveServiceHelper.save(dynamicObjectCollection.toArray(new DynamicObject[0]));
            // Refreshes the view so the new rows and, through afterBindData, the counters are
            // shown.
            this.getView().updateView();
        }
    }

    /**
     * Returns fid for rows whose fstatus equals the string "true"; any other value, including
     * null, is left out.
     */
    private Set<String> getEnabledIds() {
        return DB.query(DBRoute.base, "select fid,fstatus from t_lic_standdevconfig", set -> {
            final Set<String> enabledIds = new HashSet<>(16);
            while (set.next()) {
                if ("true".equals(set.getString("fstatus"))) {
                    enabledIds.add(set.getString("fid"));
                }
            }
            return enabledIds;
        });
    }

    /**
     * Configured entity type ids, used to keep already configured forms out of the picker.
     */
    private Set<Object> getEntityTypeIds() {
        return DB.query(DBRoute.base, "select fentitytypeid from t_lic_standdevconfig", set -> {
            final Set<Object> entityTypeIds = new HashSet<>(16);
            while (set.next()) {
                entityTypeIds.add(set.getObject("fentitytypeid"));
            }
            return entityTypeIds;
        });
    }

    /**
     * Read-only app list with no close callback: it shows the deployed apps (deploystatus "2") of
     * the single listed ISV that are also in LicenseCache.getAllControlApps().
     */
    private void showAppSelector() {
        ListShowParameter listShowParameter = createListParameter("bos_devportal_bizapp", "lic_showappsf7llist",
                ResManager.loadKDString("可融合应用", "StandardDevGroupListPlugin_2", "bos-license-formplugin", new Object[0]), false);

        Set<String> allControlApps = LicenseCache.getAllControlApps();
        listShowParameter.getListFilterParameter().setFilter(
                new QFilter("isv", "in", Collections.singletonList("kingdee")).and("deploystatus", "=", "2").and("id", "in", allControlApps));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Opens a multi-select picker; its result comes back to closedCallBack under "formCallBack".
     */
    private void showFormSelector() {
        ListShowParameter listShowParameter = createListParameter("bos_formmeta", "bos_devp_formtreelistf7",
                ResManager.loadKDString("通用表单选择", "StandardDevGroupListPlugin_1", "bos-license-formplugin", new Object[0]), true);

        // Leaves out BaseFormModel forms, forms whose type is not "0", ISVs listed in
        // LicenseDefauleDataUtil.ownIsvMap, and forms that are already configured.
        listShowParameter.getListFilterParameter().setFilter(
                new QFilter("modeltype", "<>", "BaseFormModel").and("type", "=", "0")
                        .and("isv", "not in", new ArrayList<>(LicenseDefauleDataUtil.ownIsvMap.keySet()))
                        .and("id", "not in", getEntityTypeIds()));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "formCallBack"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * The list shows data of formId through the layout of listFormId; isMult decides whether
     * several rows may be picked.
     */
    private ListShowParameter createListParameter(String formId, String listFormId, String caption, boolean isMult) {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(formId, isMult);
        listShowParameter.setCaption(caption);
        listShowParameter.setFormId(listFormId);
        return listShowParameter;
    }

    /**
     * Used means enabled rows only; disabled configurations do not count against the licence.
     */
    private int getUsedCount() {
        return getEnabledIds().size();
    }

    /**
     * Fills the summary labels each time data is bound. With 10 licensed and 3 enabled, the labels
     * read 10, 3 and 7.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int licenseNumber = LicenseServiceHelper.getTotalNumber(252L);
        int usedNumber = getUsedCount();
        int last = licenseNumber - usedNumber;
        Label labelSum = getControl("label_sum");
        // Each label is set only when that control is present on the form.
        if (labelSum != null) {
            labelSum.setText(String.valueOf(licenseNumber));
        }
        Label labelUsed = getControl("label_used");
        if (labelUsed != null) {
            labelUsed.setText(String.valueOf(usedNumber));
        }
        Label labelLast = getControl("label_last");
        if (labelLast != null) {
            labelLast.setText(String.valueOf(last));
        }
    }
}
