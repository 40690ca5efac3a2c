/*
 * Adds two things to the licence assignment log list. A clean toolbar item opens the
 * lic_assignlogsetting form as a modal dialog for the retention setting. The status column's
 * filter options get localised names.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 许可分配日志列表插件
 *
 */
public class LicenseAssignLogPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the clean item so itemClick receives it.
        addItemClickListeners("clean");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("clean".equals(evt.getItemKey()) == true) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("lic_assignlogsetting");
            parameter.setCaption(ResManager.loadKDString("日志清理配置", "LicenseAssignLogPlugin_3", "bos-license-formplugin", new Object[0]));
            // Modal, so the list waits while the retention setting is edited.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // Only the status column is renamed; at least two combo items are expected, the first for
        // success and the second for failure.
        if (null != args && args.getListFieldKey().equals("status")) {
            List<ValueMapItem> valueMapItems = args.getComboItems();
            LocaleString sucessee = new LocaleString(ResManager.loadKDString("成功", "LicenseAssignLogPlugin_1", "bos-license-formplugin", new Object[0]));
            LocaleString fail = new LocaleString(ResManager.loadKDString("失败", "LicenseAssignLogPlugin_2", "bos-license-formplugin", new Object[0]));
            valueMapItems.get(0).setName(sucessee);
            valueMapItems.get(1).setName(fail);
        }
        // The base class runs after the names are replaced, so it works with the localised items.
        super.listColumnCompareTypesSet(args);
    }
}
