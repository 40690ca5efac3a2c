/*
 * Lets an administrator configure one standard-development record by picking a business object and
 * a business app, and blocks saving once the licensed count is used up. The two F7 fields route
 * through beforeF7Select: the object picker is replaced by a custom single-select form list whose
 * choice comes back through closedCallBack, while the app picker keeps its own list but gets a
 * filter built from the static group-to-app map and the license mode. Before a save,
 * beforeDoOperation compares the distinct entity types already stored in T_LIC_STANDDEVCONFIG
 * against the total from LicenseServiceHelper.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class StandardDevGroupConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    // license group id -> app id
    private static Map<String, String> devGroupCodes = Stream.of(new String[][]{
            {"9", "2AN7+R08B0/5"},
            {"411", "0DUMFA=HL9S1"},
            {"410", "101/NKY=9OLA"},
            {"412", "eae607fb000152ac"},
            {"409", "SE7/UZFDVIE"}
    }).collect(Collectors.toMap(data -> data[0], data -> data[1]));

    /**
     * Both F7 fields send their selection events to this plugin; without this registration
     * beforeF7Select would never run and the default, unfiltered pickers would open.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.<BasedataEdit>getControl("bizobject").addBeforeF7SelectListener(this);
        this.<BasedataEdit>getControl("bizapp").addBeforeF7SelectListener(this);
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
     * Handles only the "formCallBack" action raised by the custom object picker; any other
     * callback is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("formCallBack".equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (null == returnData || returnData.isEmpty()) {
                return;
            }
            // Only the first row is read because the picker is opened single-select, so at most
            // one row comes back.
            getModel().setValue("bizobject", returnData.get(0).getPrimaryKeyValue());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = ((Control)beforeF7SelectEvent.getSource()).getKey();
        // Two ISV values: the object picker excludes them, and the app picker below allows only
        // them.
        List<String> excludeISVs = Arrays.asList("kingdee", " ");
        if (name.equals("bizobject")) {
            // Cancelling stops the default F7 so the custom list opened below replaces it.
            beforeF7SelectEvent.setCancel(true);

            ListShowParameter listShowParameter = this.createListParameter("bos_formmeta", "bos_devp_formtreelistf7",
                    ResManager.loadKDString("通用表单选择", "StandardDevGroupConfigPlugin_0", "bos-license-formplugin", new Object[0]),
                    false);
            // Offers only forms whose model type is not BaseFormModel, whose type is "0" and whose
            // ISV is not in excludeISVs.
            listShowParameter.getListFilterParameter().setFilter(
                    new QFilter("modeltype", "<>", "BaseFormModel").and("type", "=", "0")
                            .and("isv", "not in", excludeISVs));
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "formCallBack"));
            this.getView().showForm(listShowParameter);
        } else if (name.equals("bizapp")) {
            // Collects app ids to hide from the picker; it stays empty in mode types 2 and 4, so
            // nothing is hidden there.
            List<Object> controlledApps = new ArrayList<>(5);
            int modeType = LicenseServiceHelper.getModeType();
            if (2 != modeType && 4 != modeType) {
                Map<String, Object> hasUsedApps = LicenseGroupUtil.getHasBoughtRegLicGroup();
                for (Map.Entry<String, String> entry : devGroupCodes.entrySet()) {
                    // An app is hidden when the group that maps to it is not among the bought
                    // groups, for example app "0DUMFA=HL9S1" when group "411" is missing.
                    if (!hasUsedApps.containsKey(entry.getKey())) {
                        controlledApps.add(entry.getValue());
                    }
                }

                if (!CollectionUtils.isEmpty(controlledApps)) {
                    // Apps already used by stored lic_stddevcfg records are taken back off the
                    // hidden list, so existing configurations can still select them.
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("lic_stddevcfg", "bizapp",
                            new QFilter[]{new QFilter("bizapp", "in", controlledApps)});
                    if (dynamicObjects != null) {
                        for (DynamicObject d : dynamicObjects) {
                            controlledApps.remove(d.getString("bizapp_id"));
                        }
                    }
                }
            }

            FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
            if (parameter instanceof ListShowParameter) {
                ListFilterParameter filterParameter = ((ListShowParameter) parameter).getListFilterParameter();
                // The app list is limited to the excludeISVs values and deploystatus "2", and then
                // narrowed by the hidden apps when there are any.
                QFilter formFilter = new QFilter("isv", "in", excludeISVs).and("deploystatus", "=", "2");
                if (!CollectionUtils.isEmpty(controlledApps)) {
                    formFilter.and(new QFilter("id", "not in", controlledApps));
                }
                filterParameter.setFilter(formFilter);
            }
        }
    }

    /**
     * Cancels a save once the number of distinct configured entity types has reached the licensed
     * total, unless this record's business object is already configured. With a total of 3 and 3
     * types stored, a new type is refused, while re-saving one of those 3 types goes through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject bizobject = (DynamicObject)this.getModel().getValue("bizobject");
        // With no business object chosen, the id stays empty and is what gets checked against the
        // configured set.
        String bizobjectId = "";
        if (bizobject != null) {
            bizobjectId = bizobject.getString("id");
        }
        if ("save".equals(operateKey) && this.isMaxReached() && !this.getConfiguredEntityTypes().contains(bizobjectId)) {
            args.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("已达到最大可配置数，无法新增。",
                    "StandardDevGroupConfigPlugin_1", "bos-license-formplugin", new Object[0]));
        }
    }

    private boolean isMaxReached() {
        // Reaching the total counts as full, since the comparison below is >=.
        int totalNumber = LicenseServiceHelper.getTotalNumber(252L);
        return countEntityTypes() >= totalNumber;
    }

    private int countEntityTypes() {
        // COUNT returns a single row, so the loop ends up holding that row's value; it stays 0 if
        // no row comes back.
        return DB.query(DBRoute.base, "SELECT COUNT(DISTINCT FENTITYTYPEID) ENTITYCOUNT FROM T_LIC_STANDDEVCONFIG", resultSet -> {
            int count = 0;
            while (resultSet.next()) {
                count = resultSet.getInt("ENTITYCOUNT");
            }
            return count;
        });
    }

    private Set<String> getConfiguredEntityTypes() {
        // Reads every stored entity type id; duplicates collapse in the set, so it answers
        // membership only, not a count.
        return DB.query(DBRoute.base, "SELECT FENTITYTYPEID FROM T_LIC_STANDDEVCONFIG", resultSet -> {
            Set<String> sets = new HashSet<>(16);
            while (resultSet.next()) {
                sets.add(resultSet.getString("FENTITYTYPEID"));
            }
            return sets;
        });
    }
}
