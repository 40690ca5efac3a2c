/*
 * Keeps the lic_appwhitelist table in step with a set of apps picked in a multi-select dialog. The
 * add button opens the picker with the apps already stored ticked. When the picker returns under
 * the action id addappcallback, the chosen ids go to saveAppWhiteList. That method deletes every
 * row, saves one row per id and clears the available-app cache, all in one transaction, then
 * refreshes the list. The stored set is rebuilt, not merged, so an app left unticked in the picker
 * drops out of the whitelist.
 */
package kd.bos.license.formplugin;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 白名单表单插件
 */
public class AppWhiteListPluginListPlugin extends AbstractListPlugin {

    /**
     * 新增按钮
     */
    private static final String BTN_ADD = "btn_add";
    /**
     * Entity name used both to read the current apps for preselection and to delete and re-save
     * the whole whitelist.
     */
    public static final String APPWHITELIST = "lic_appwhitelist";
    /**
     * Resource project name passed to ResManager for the picker caption and the success
     * notification.
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Lowercased with a fixed locale so the match against btn_add does not depend on the
        // default locale, where rules such as Turkish casing would change the letter i.
        String key = evt.getItemKey().toLowerCase(Locale.ENGLISH);
        switch (key) {
            case AppWhiteListPluginListPlugin.BTN_ADD:
                showAppSelectForm();
                break;
            default:
                break;
        }
    }

    private void showAppSelectForm() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_devportal_app_layout", false);
        parameter.setCaption(ResManager.loadKDString("通用应用选择",
                "AppWhiteListPluginListPlugin_0",
                BOS_PORTAL_PLUGIN,
                new Object[0]));
        // The form id is replaced after the helper builds the list parameter, so the dialog opens
        // as bos_devp_apptreelistf7 with the rest of that parameter kept.
        parameter.setFormId("bos_devp_apptreelistf7");
        parameter.setCustomParam("onlyvisible", true);
        // Ticking the stored apps lets the user edit the existing set; since saving replaces all
        // rows, anything not kept ticked is removed.
        parameter.setSelectedRows(getSelectedAppIds().toArray());
        // This action id must match the string checked in closedCallBack, or the selection is
        // never saved.
        parameter.setCloseCallBack(new CloseCallBack(this, "addappcallback"));
        parameter.setMultiSelect(true);
        getView().showForm(parameter);
    }

    private List<String> getSelectedAppIds() {
        // The null filter reads every whitelist row; a null or empty result gives an empty list,
        // so the picker opens with nothing ticked.
        DynamicObjectCollection collection = QueryServiceHelper.query(APPWHITELIST, "bizapp.id", null);
        List<String> selectedIds = new LinkedList<>();
        if (collection != null && collection.size() > 0) {
            for (DynamicObject object :
                    collection) {
                selectedIds.add(object.getString("bizapp.id"));
            }
        }
        return selectedIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null return means the picker closed without a selection, so the whitelist is left as
        // it was.
        if ("addappcallback".equals(evt.getActionId()) && null != evt.getReturnData()) {
            ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) evt.getReturnData();
            // Primary keys are turned into strings, e.g. a returned key 1001 becomes "1001", which
            // is then set into bizapp.
            List<String> ids = Arrays.stream(rowCollection.getPrimaryKeyValues()).map(Object::toString).collect(Collectors.toList());
            saveAppWhiteList(ids);
        }
    }

    private void saveAppWhiteList(List<String> ids) {
        // 保持操作的原子性
        try (TXHandle handle = TX.required()) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            try {
                // The null filter deletes all rows; an empty id list therefore leaves the
                // whitelist empty once the save completes.
                DeleteServiceHelper.delete(APPWHITELIST, null);
                for (String id : ids) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject(APPWHITELIST);
                    object.set("bizapp", id);
                    collection.add(object);
                }
                DynamicObject[] objs = collection.toArray(new DynamicObject[0]);
                SaveServiceHelper.save(objs);
                //清除可用应用缓存
                LicenseCache.clearCache4AvailableApp();
            } catch (Exception e) {
                //回滚
                handle.markRollback();
                // Rethrown after marking rollback so the delete is undone and the success message
                // and refresh below never run.
                throw e;
            }
        }
        // Reached only when the transaction block ended without an exception.
        getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                "AppWhiteListPluginListPlugin_1",
                BOS_PORTAL_PLUGIN,
                new Object[0]),
                2000);
        ((IListView) this.getView()).refresh();
    }
}
