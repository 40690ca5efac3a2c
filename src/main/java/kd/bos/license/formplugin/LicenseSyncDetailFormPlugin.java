/*
 * Fills a read-only detail form for one license sync task with per-user result rows taken from the
 * sync detail entity. The opener passes a task id, an operator text, an operation time text and,
 * optionally, a JSON list of detail log ids. When that list is present it replaces the task id as
 * the row filter. The sync entry is filled right after data binding from rows with log type 1. The
 * download (type 2) and update (type 3) entries are loaded the first time their tab is selected,
 * and page cache flags keep each tab from loading twice. Each row's success flag is shown as
 * localized success or failure text.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 同步/下载/更新 类型日志，关联查询出详情数据
 */
public class LicenseSyncDetailFormPlugin extends AbstractFormPlugin {
    /**
     * Detail log entity read by all three entries; the FIELD_ constants below are its field names,
     * while the target entry column keys are written inline where rows are built.
     */
    private static final String ENTITY_ID = "lic_licensesyncdetail";
    private static final String FIELD_USER = "user";
    private static final String FIELD_PHONE = "phone";
    private static final String FIELD_EMAIL = "email";
    private static final String FIELD_SUCCESS = "success";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_LOGTYPE = "logtype";
    private static final String FIELD_TASKID = "taskid";
    /**
     * Entry keys on this form, one per tab; rows are batch-created into them.
     */
    private static final String ENTRY_SYNC = "sync";
    private static final String ENTRY_DOWNLOAD = "download";
    private static final String ENTRY_UPDATE = "update";
    /**
     * Custom parameter keys supplied by whoever opens this form; the task id is read under
     * FIELD_TASKID.
     */
    private static final String PARAM_OPERATOR = "operator";
    private static final String PARAM_OPDATE = "opdate";
    private static final String FIELD_REASON = "reason";
    private static final String CONTROL_TAB = "tabap";
    private static final String TAB_DOWNLOAD = "tabpage_download";
    private static final String TAB_UPDATE = "tabpage_update";
    /**
     * Label prefixes and status texts are loaded once when the plugin instance is created and
     * reused for every row.
     */
    private String operatorLabelText = ResManager.loadKDString("操作人", "LicenseSyncDetailFormPlugin_0",
            "bos-license-formplugin", new Object[] {});
    private String opDateLabelText = ResManager.loadKDString("操作时间", "LicenseSyncDetailFormPlugin_1",
            "bos-license-formplugin", new Object[] {});
    private String successText = ResManager.loadKDString("成功", "LicenseSyncDetailFormPlugin_2",
            "bos-license-formplugin", new Object[] {});
    private String failText = ResManager.loadKDString("失败", "LicenseSyncDetailFormPlugin_3",
            "bos-license-formplugin", new Object[] {});

    /**
     * 初始化同步详情，关联查询由同步记录生成的用户详情数据
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 获取外部传入同步详情的任务id, 操作者, 操作时间参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The task id only enters the filter when no detail log ids are passed.
        Long taskId = formShowParameter.getCustomParam(FIELD_TASKID);
        String operator = formShowParameter.getCustomParam(PARAM_OPERATOR);
        String opdate = formShowParameter.getCustomParam(PARAM_OPDATE);
        String singleUserDetailLogIds = formShowParameter.getCustomParam("singleUserDetailLogIds");
        List<Long> singleUserDetailLogIdList = new LinkedList<>();
        // An absent or empty id string leaves the list empty, which selects filtering by task id
        // below; a value such as [101,102] restricts the rows to those two detail logs.
        if (StringUtils.isNotEmpty(singleUserDetailLogIds)) {
            singleUserDetailLogIdList = SerializationUtils.fromJsonStringToList(singleUserDetailLogIds, Long.class);
        }

        // 填充详情页操作者以及操作时间
        Label operator_label = this.getControl("operatorlabel");
        // Operator and time are shown exactly as passed in, each after a full-width colon.
        operator_label.setText(operatorLabelText + "：" + operator);
        Label opdate_label = this.getControl("opdatelabel");
        opdate_label.setText(opDateLabelText + "：" + opdate);

        // Log type 1 marks the rows that belong in the sync entry; the download and update tabs
        // use 2 and 3 with the same id-or-task rule.
        QFilter qFilter = new QFilter(FIELD_LOGTYPE, "=", "1");
        if (singleUserDetailLogIdList.isEmpty()) {
            qFilter.and(new QFilter(FIELD_TASKID, "in", taskId));
        } else {
            qFilter.and(new QFilter("id", "in", singleUserDetailLogIdList));
        }
        // Loads entity objects limited to the listed fields; if nothing matches, the entry stays
        // empty and no init cycle is started.
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_ID,
                String.join(",", new String[] {FIELD_USER, FIELD_PHONE, FIELD_EMAIL, FIELD_SUCCESS, FIELD_DESCRIPTION, FIELD_REASON}), new QFilter[] {qFilter});
        if (objs.length == 0) {
            return;
        }

        // Rows are created between beginInit and endInit so the whole batch is written as initial
        // data, and updateView afterwards sends the filled entry to the client.
        this.getModel().beginInit();
        TableValueSetter tableValueSetter =
            new TableValueSetter(new String[] {"username", "phone", "email", "syncstatus", "syncdescription", "syncreason"});
        for (DynamicObject detailInfo : objs) {
            String username = detailInfo.getString(FIELD_USER);
            String phone = detailInfo.getString(FIELD_PHONE);
            String email = detailInfo.getString(FIELD_EMAIL);
            Boolean success = detailInfo.getBoolean(FIELD_SUCCESS);
            String description = detailInfo.getString(FIELD_DESCRIPTION);
            String reason = detailInfo.getString(FIELD_REASON);
            // A true success flag becomes the success text and false becomes the failure text.
            tableValueSetter
                .addRow(new Object[] {username, phone, email, success ? successText : failText, description, reason});
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(ENTRY_SYNC, tableValueSetter);

        this.getModel().endInit();
        this.getView().updateView(ENTRY_SYNC);
    }

    /**
     * 切换到下载或更新的tab页中，关联查询出log信息
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Tab tabControl = this.getControl(CONTROL_TAB);
        // The listener runs on every tab switch. It reads the same custom parameters as
        // afterBindData because the page cache is its only state.
        tabControl.addTabSelectListener(tabSelectEvent -> {
            String tabKey = tabSelectEvent.getTabKey();

            // 获取外部传入关联查询参数
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Long taskId = formShowParameter.getCustomParam(FIELD_TASKID);
            String singleUserDetailLogIds = formShowParameter.getCustomParam("singleUserDetailLogIds");
            List<Long> singleUserDetailLogIdList = new LinkedList<>();
            if (StringUtils.isNotEmpty(singleUserDetailLogIds)) {
                singleUserDetailLogIdList = SerializationUtils.fromJsonStringToList(singleUserDetailLogIds, Long.class);
            }

            // 关联查询详情数据，保存到对应的分录
            if (TAB_DOWNLOAD.equals(tabKey)) {
                // The page cache flag limits the query to the first visit. For example, selecting
                // the download tab, then another tab, then download again returns here on the
                // second visit.
                if (StringUtils.isNotEmpty(this.getPageCache().get("tabpage_download_loaded"))) {
                    return;
                }

                QFilter qFilter = new QFilter(FIELD_LOGTYPE, "=", "2");
                if (singleUserDetailLogIdList.isEmpty()) {
                    qFilter.and(new QFilter(FIELD_TASKID, "in", taskId));
                } else {
                    qFilter.and(new QFilter("id", "in", singleUserDetailLogIdList));
                }
                // Only the success flag and description are shown on this tab, so a plain query
                // fetches just those two fields instead of loading full entities.
                DynamicObjectCollection queryDetails =
                    QueryServiceHelper.query(ENTITY_ID, String.join(",", new String[] {FIELD_SUCCESS, FIELD_DESCRIPTION}),
                        new QFilter[] {qFilter});

                // An empty result returns before the flag is set, so the query runs again on the
                // next visit to this tab.
                if (CollectionUtils.isEmpty(queryDetails)) {
                    return;
                }
                this.getModel().beginInit();
                TableValueSetter tableValueSetter = new TableValueSetter(new String[] {"opdescription", "downloadstatus"});

                for (DynamicObject detailInfo : queryDetails) {
                    Boolean success = detailInfo.getBoolean(FIELD_SUCCESS);
                    String description = detailInfo.getString(FIELD_DESCRIPTION);
                    tableValueSetter.addRow(new Object[] {description, success ? successText : failText});
                }
                // Marks the download tab as filled for the life of this page.
                this.getPageCache().put("tabpage_download_loaded", "true");
                ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(ENTRY_DOWNLOAD, tableValueSetter);

                this.getModel().endInit();
                this.getView().updateView(ENTRY_DOWNLOAD);
            } else if (TAB_UPDATE.equals(tabKey)) {
                // Same one-time loading rule as the download tab, with its own cache flag.
                if (StringUtils.isNotEmpty(this.getPageCache().get("tabpage_update_loaded"))) {
                    return;
                }

                QFilter qFilter = new QFilter(FIELD_LOGTYPE, "=", "3");
                if (singleUserDetailLogIdList.isEmpty()) {
                    qFilter.and(new QFilter(FIELD_TASKID, "in", taskId));
                } else {
                    qFilter.and(new QFilter("id", "in", singleUserDetailLogIdList));
                }
                DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_ID,
                    String.join(",", new String[] {FIELD_USER, FIELD_PHONE, FIELD_EMAIL, FIELD_SUCCESS, FIELD_DESCRIPTION, FIELD_REASON}), new QFilter[] {qFilter});
                if (objs.length == 0) {
                    return;
                }

                this.getModel().beginInit();
                // The update entry has its own column keys, suffixed 2 where they mirror the sync
                // entry, so the two entries hold separate rows.
                TableValueSetter tableValueSetter = new TableValueSetter(
                    new String[] {"username2", "phone2", "email2", "updatestatus", "updatedescription", "updatereason"});
                for (DynamicObject detailInfo : objs) {
                    String username = detailInfo.getString(FIELD_USER);
                    String phone = detailInfo.getString(FIELD_PHONE);
                    String email = detailInfo.getString(FIELD_EMAIL);
                    Boolean success = detailInfo.getBoolean(FIELD_SUCCESS);
                    String description = detailInfo.getString(FIELD_DESCRIPTION);
                    String reason = detailInfo.getString(FIELD_REASON);
                    tableValueSetter
                        .addRow(new Object[] {username, phone, email, success ? successText : failText,
                                description, reason});
                }
                this.getPageCache().put("tabpage_update_loaded", "true");
                ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(ENTRY_UPDATE, tableValueSetter);

                this.getModel().endInit();
                this.getView().updateView(ENTRY_UPDATE);
            }
        });

    }
}
