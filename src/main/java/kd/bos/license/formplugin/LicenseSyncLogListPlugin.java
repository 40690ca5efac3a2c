/*
 * Drives the license sync log list. It hides syncChange operations, supplies a display name for
 * rows without an operator, opens a modal cleanup configuration form from a toolbar button, and
 * opens a detail page for a row's task when its hyperlink is clicked. For rows with no operator,
 * the stored operator id decides the text: 0 or -1 means an API trigger and -10000 a cache
 * rebuild. The same rule applies in the list and in the operator text passed to the detail page.
 * Each detail page gets a page id built from this page, the detail form and the task id, so
 * clicking the same row again reactivates the open tab.
 */
package kd.bos.license.formplugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 许可同步日志插件
 */
public class LicenseSyncLogListPlugin extends AbstractListPlugin {
    // 同步详情表单id
    private static final String DETAIL_LIST_FORM_ID = "lic_licensesyncdetaillist";

    private static final String LOG_ENTITY_ID = "lic_licensesynclog";

    // 日志自动清理按钮
    private static final String ITEM_LOG_AUTO_CLEAN = "logautoclean";

    // 日志自动清理表单id
    private static final String CLEAN_FORM_ID = "lic_licsynclogclean";

    // 重建缓存触发任务的操作人id
    private static final int REBUILD_CACHE_OPERATOR_ID = -10000;

    // api系统触发任务
    private String apiTriggerText = ResManager.loadKDString("api接口触发", "LicenseSyncLogListPlugin_0",
            "bos-license-formplugin", new Object[] {});
    // 重建缓存触发任务
    private String rebuildCacheText = ResManager.loadKDString("重建缓存触发", "LicenseSyncLogListPlugin_2",
            "bos-license-formplugin", new Object[] {});

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers the cleanup button so that itemClick receives its clicks.
        this.addItemClickListeners(ITEM_LOG_AUTO_CLEAN);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if (ITEM_LOG_AUTO_CLEAN.equals(itemKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(CLEAN_FORM_ID);
            parameter.setCaption(ResManager.loadKDString("日志清理配置", "LicenseSyncLogListPlugin_3",
                    "bos-license-formplugin", new Object[] {}));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 传入detail中的taskid, 操作者和操作时间作为过滤条件, 打开同步详情页面
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling suppresses the list's default hyperlink behaviour; the detail page below
        // opens instead.
        args.setCancel(true);

        // 获取点击的当前行
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow curListRow = event.getCurrentRow();
        if (curListRow == null) {
            return;
        }

        // 获取点击行任务id
        Long taskId = (Long)curListRow.getPrimaryKeyValue();

        // 根据taskId查找对应操作员
        DynamicObject logInfo = BusinessDataServiceHelper.loadSingle(taskId, LOG_ENTITY_ID);
        DynamicObject operator = logInfo.getDynamicObject("operator");
        String operatorInfo = "";
        if (operator != null) {
            operatorInfo = operator.getString("name");
        } else { // 查找不到操作人的情况有两类:任务由api触发,任务由重建缓存触发
            // When the operator reference is empty, the raw user id column is read directly from
            // the log table for the same task.
            Integer userId = DB.query(DBRoute.base,
                    "select fuserid from t_lic_licsynclog where fid = ?", new Object[] {taskId},
                    (rs) -> {
                        if (rs.next()) {
                            return rs.getInt("fuserid");
                        } else {
                            return null;
                        }
                    });
            // 若user id为0或-1,则为api接口调用
            if (userId == -1 || userId == 0) {
                operatorInfo = apiTriggerText;
            } else if (userId == REBUILD_CACHE_OPERATOR_ID) {
                operatorInfo = rebuildCacheText;
            }
        }

        // 根据taskId查找操作时间
        Date opDate = logInfo.getDate("operatedate");
        
        // For example, page P and task 5 give P_lic_licensesyncdetaillist_5, so there is one
        // detail tab per task per list page.
        String pageKey = this.getView().getPageId() + "_" + DETAIL_LIST_FORM_ID + "_" + taskId;
        IFormView containerView = this.getView().getView(pageKey);
        if (containerView != null) {
            containerView.activate();
            // An already open tab for this task is activated and the action sent to the client; no
            // second form is opened.
            this.getView().sendFormAction(containerView);
            return;
        }

        // 主页面打开同步详情，传入对应任务id、操作者与操作时间
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DETAIL_LIST_FORM_ID);
        parameter.setPageId(pageKey);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        parameter.setCustomParam("taskid", taskId);
        parameter.setCustomParam("operator", operatorInfo);
        // The time is passed as formatted text because the detail form puts it into its label
        // unchanged.
        parameter.setCustomParam("opdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(opDate));
        this.getView().showForm(parameter);
    }

    /**
     * 操作人为空时，根据操作人id填充显示名称
     */
    public void packageData(PackageDataEvent packageDataEvent){
        DynamicObject dataEntity = packageDataEvent.getRowData();
        DynamicObject operator = dataEntity.getDynamicObject("operator");
        if (operator != null) {
            return;
        }

        long operatorId = dataEntity.getLong("operator_id");
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        // The placeholder user object only carries a name; any id not handled here gets an object
        // with no name set.
        if (operatorId == 0 || operatorId == -1) {
            dynamicObject.set("name", apiTriggerText);
        } else if (operatorId == REBUILD_CACHE_OPERATOR_ID) {
            dynamicObject.set("name", rebuildCacheText);
        }
        dataEntity.set("operator", dynamicObject);
    }

    /**
     * 排除日志列表中操作类型为syncChange的记录
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        if (null != e) {
            // Added before the base class call, so it joins the filters the list already has.
            e.getQFilters().add(new QFilter("operation", "!=", "syncChange"));
        }
        super.setFilter(e);
    }
}
