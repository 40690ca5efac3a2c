/*
 * Runs the list page that shows which users hold which license groups, beside a second list of
 * license groups and an optional legal-person combo. The selected groups, the legal person and the
 * current tab are turned into filters on the user list in setFilter, and group counts are read
 * back from page-cache entries (groupInfo, groupInfoCurrDC, colorColumn) that this class only
 * reads. Operations follow a fixed order: beforeDoOperation checks rights and limits,
 * afterDoOperation opens the confirm box or user picker, and confirmCallBack or closedCallBack
 * then changes data and ends in refreshAllLists. License sync runs a trial on a pooled thread and
 * applies it only when the result allows.
 */
package kd.bos.license.formplugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLTimeoutException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.ExportAllUserHelper;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.LocalCache.GrayFeatureLocalCache;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;
import kd.bos.license.LocalCache.LicenseModuleLocalCache;
import kd.bos.license.LocalCache.UserIndexLocalCache;
import kd.bos.license.UpdateLicenseApi;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.formplugin.dataprovider.LicenseGroupConsumeProvider;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.task.LicenseJobForm;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicGroupUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.model.AdminInfo;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.postgresql.util.PSQLException;

/**
 * 用户许可分组列表
 */
public class UserLicenseGroupListPlugin extends AbstractListPlugin {
    /** * TOAST提示时间 */
    private static final int TIP_DURATION = 3000;
    /**
     * Holds the same value as GROUP_INFO_LIST_CTRL. Both name the control key of the license-group
     * list shown beside the user list.
     */
    private static final String GROUP_INFO_LIST_KEY = "groupinfolist";
    /**
     * Field key of the legal-person combo. propertyChanged reacts to it, and
     * getSelectedLegalPersonId reads the model value under this key.
     */
    private static final String LEGAL_PERSON = "legalperson";
    /**
     * Panel key that is hidden or shown together with the legal-person combo, the report button
     * and the org.name column, depending on whether legal-person assignment is on.
     */
    private static final String FLEX_PANEL_AP4 = "flexpanelap4";
    /** * 统计分析表按钮标识 */
    private static final String LICENSE_REPORT = "licensereport";
    /** * 许可快照操作标识 */
    private static final String LIC_SNAPSHOT_OP = "licsnapshot";
    /**
     * Close-callback id that closedCallBack matches. startSyncLicenseJob passes the same text as a
     * literal, so both must stay equal.
     */
    private static final String TASK_CLOSED_BACK = "task_closed_back";
    private static final String TAB_AP = "tabap";
    private static final String TAB_USED_UNUSED = "used_unused";
    private static final String TAB_WARN = "warn";
    private static final String OP_REASSIGN = "reassign";
    private static final String TAB_FILTER_STR = "tabFilterStr";
    private static final String COL_GROUP_TOTAL = "group_total";
    private static final String COL_GROUP_USED = "group_used";
    private static final String COL_GROUP_UNSYNC = "group_unsync";
    private static final String COL_GROUP_WARN = "group_warn";
    private static final String CONFIRM_SHOW_F7 = "confirm_showF7";
    private static final String CONFIRM_REASSIGN = "confirm_reassign";
    private static Log LOG = LogFactory.getLog(UserLicenseGroupListPlugin.class);
    /** * 最大许可数量提示 */
    private String MAX_LICENSE_EXCEEDED_MSG = ResManager.loadKDString("已经超过当前分组的最大许可数量。",
            "UserLicenseGroupListPlugin_0", "bos-license-formplugin");
    /** * 重新分配文案 */
    private final String REASSIGN_TEXT = ResManager.loadKDString("重新分配", "UserLicenseGroupListPlugin_87",
            "bos-license-formplugin");
    /** * 用户不存在提示语 */
    private final String USER_NOT_EXIST_MSG = ResManager.loadKDString("此用户不存在",
            "UserLicenseGroupListPlugin_88", "bos-license-formplugin");
    /** * 重新分配成功提示 */
    private final String REASSIGN_SUCCESS_MSG = ResManager.loadKDString("重新分配成功。",
            "UserLicenseGroupListPlugin_89", "bos-license-formplugin");
    private final String SYNC_LICENSE_HINT = ResManager.loadKDString(
            "成功的，需点击“同步许可”按钮同步许可后生效。",
            "UserLicenseGroupListPlugin_90", "bos-form-metadata");
    /**
     * Shared pool of five threads for license sync tasks. syncLicenseUsers submits to it and
     * blocks until its task finishes, so at most five syncs run at once across all pages.
     */
    private static final ThreadPool SYNC_POOL = ThreadPools.newFixedThreadPool("LIC_SYN_POOL", 5);
    /**
     * Field list for loading lic_license with its lic_licensedetail entries.
     * updateLicenseRemainCounts reads and writes remaincount, assignedcount and totalcount, so
     * those fields must stay in this list.
     */
    private static final String LICENSE_LOAD_FIELDS = "softwarename,productno,type,activedate,expdate,industry,productversion,"
            + "lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount";
    public static final String TREEVIEW_USERLICENSEGROUP = "treeview";
    public static final String OP_SUBMIT = "submit";
    public static final String OP_REGUSER = "btnreguser";
    public static final String UPDATE_LICENSE = "updatelicense";
    public static final String OP_EXPORT = "exportuserlicense";
    public static final String OP_CLEARCACHE = "clearcache";
    public static final String OP_REGUSERLOG = "btnreguserlog";
    public static final String BTN_FRESH = "btnfresh";
    public static final String BTN_DELETE = "btndelete";
    private static final String BILL_LIST_AP = "billlistap";
    public static final String OP_ADDNEW = "btnaddnew";
    private static final String BTN_LIC_ASSIGN_LOG = "btnlicassignlog";
    private static final String LIC_SNAPSHOT_ACTION = "licsnapshot";
    public static final String LIC_USERLICENSEGROUP = "lic_userlicensegroup";
    public static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";
    public static final String CLOSE_UPDATELICENSE = "close_updatelicense";
    public static final String CLOSE_LICENSEHEALTH = "close_licenseHealth";
    public static final String REFRESHCALLBACK = "refreshCallBack";
    public static final String REGUSERPERM = "/=HRYOD/F55R";
    private static final String PERM_OTHER_ID = "3FI6562GTYVY";
    private static final String PERM_DELETE_ID = "3FI508KD4J99";
    private static final String PERM_ASSIGN_ID = "3FI4Z1YAOUCB";
    private static final String PERM_EXPORT_ID = "4730fc9f000004ae";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_SYNC_STATUS = "syncstatus";
    /**
     * Sync status that billListHyperLinkClick treats like "1": rows with either value are not
     * looked up for error details.
     */
    public static final String SYNCSTATUS = "2";
    private static final String CONFIRM_DELETE_USER_LIC = "deleteUserLic";
    private static final String ENTITY_SYNC_DETAIL_LIST = "lic_licensesyncdetaillist";
    private static final String ENTITY_SYNC_DETAIL = "lic_licensesyncdetail";
    private static final String ENTITY_SYNC_LOG = "lic_licensesynclog";
    private static final String ENTITY_SNAPSHOT = "lic_snapshot";
    private static final String GROUP_INFO_LIST_CTRL = "groupinfolist";
    private static final String PAGE_CACHE_GROUP_INFO_CURR_DC = "groupInfoCurrDC";
    /**
     * Maps a license group id, as text, to its display name. initialize loads it, and
     * getGroupNameBeginDates reloads it if it is still null, using it in preference to group.name.
     */
    private Map<String, String> licenseGroupMap;

    /**
     * Attaches the provider, column and after-bind listeners to the group list before any data
     * binds, then caches group names for later begin-date messages.
     */
    public void initialize() {
        super.initialize();
        bindGroupInfoList();
        licenseGroupMap = LicenseGroupUtil.getLicenseGroup(null);
    }

    /**
     * Builds a realtime job with a fresh random id that runs the named sync task class, and
     * dispatches it through LicenseJobForm. When the job form closes, the task_closed_back
     * callback refreshes the lists if the form returned data.
     */
    private void startSyncLicenseJob() {
        JobInfo info = new JobInfo();
        info.setAppId("bos");
        info.setJobType(JobType.REALTIME);
        info.setName(ResManager.loadKDString("同步许可", "UserLicenseGroupListPlugin_79",
                "bos-license-formplugin"));
        info.setId(UUID.randomUUID()
                .toString());
        info.setTaskClassname("kd.bos.license.task.SyncLicenseTask");
        CloseCallBack back = new CloseCallBack(this, "task_closed_back");
        LicenseJobForm.dispatch(info, getView(), back);
    }

    /**
     * Handles toolbar buttons. Each branch checks its own permission item or admin rights before
     * acting and returns early on failure, so a missing right never reaches the action.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        super.itemClick(evt);
        long currUserId = RequestContext.get()
                .getCurrUserId();
        // The item key is lower-cased with a fixed locale, so the case labels must be written in
        // lower case to match.
        switch (itemKey.toLowerCase(Locale.ENGLISH)) {
            case OP_REGUSERLOG:
                showListForm("lic_licensesynclog", null, null, ShowType.MainNewTabPage);
                return;
            case OP_EXPORT:
                // Export needs both the permission item and admin rights; either check alone shows
                // its own error and stops.
                if (!checkPermItem("4730fc9f000004ae")) {
                    return;
                }
                if (!PermissionServiceHelper.isAdminUser(currUserId)) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无导出权限。",
                            "UserLicenseGroupListPlugin_78", "bos-license-formplugin"));
                    return;
                }
                try {
                    LocalDate date = LocalDate.now();
                    StringBuilder builder = new StringBuilder();
                    builder.append(ResManager.loadKDString("导出列表_用户许可分组_",
                            "UserLicenseGroupListPlugin_1", "bos-license-formplugin"));
                    // The file name ends with the zero-padded month and day, so the seventh of
                    // March gives "0307" before ".xlsx".
                    builder.append(String.format("%02d%02d", date.getMonthValue(), date.getDayOfMonth()));
                    builder.append(".xlsx");
                    String url = (new ExportAllUserHelper(builder.toString())).execute(LicenseServiceHelper
                            .getCloudUserInfo());
                    IClientViewProxy clientViewProxy
                            = getView().getService(IClientViewProxy.class);
                    // The generated download URL is sent to the client as a download action with
                    // an extra query parameter. Any export error is only logged, so the user gets
                    // no message on failure.
                    clientViewProxy.addAction("download", url + "&a=t");
                } catch (Exception e) {
                    LOG.error("UserLicenseGroupListPlugin.itemClick : e = " + e);
                }
                return;
            case OP_REGUSER:
                if (!checkPermItem("/=HRYOD/F55R")) {
                    return;
                }
                if (!PermissionServiceHelper.isAdminUser(currUserId)) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无同步许可权限。",
                            "UserLicenseGroupListPlugin_107", "bos-license-formplugin"));
                    return;
                }
                syncLicenseUsers();
                return;
            case BTN_FRESH:
                refreshAllLists();
                return;
            // The report page id is derived from this page's id, so a second click activates the
            // already open report tab instead of opening another one.
            case LICENSE_REPORT:
                if (!PermissionServiceHelper.isAdminUser(RequestContext.get()
                        .getCurrUserId())) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无许可报表权限。",
                            "UserLicenseGroupListPlugin_101", "bos-license-formplugin"));
                    return;
                }
                ReportShowParameter parameter = new ReportShowParameter();
                String pageId = "licensereport-" + getView().getPageId();
                parameter.setPageId(pageId);
                IFormView view = getView().getView(pageId);
                if (view != null) {
                    view.activate();
                    getView().sendFormAction(view);
                    return;
                }
                parameter.setFormId("lic_licensereport");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
                return;
            case LIC_SNAPSHOT_ACTION:
                showListForm("lic_snapshot", null, null, ShowType.MainNewTabPage);
                return;
            // Clears every license-related cache, then evicts cached lic_license and
            // lic_userlicensegroup entities, so the next read loads fresh data from the database.
            case OP_CLEARCACHE:
                LicenseCache.clearLicenseInitProgress();
                LicenseCache.clearCircuitBreakerCache();
                LicenseGroupLocalCache.clear();
                LicenseModuleLocalCache.clear();
                UserIndexLocalCache.clear();
                LicenseCache.clearLicUpdateCache();
                LicenseCache.reloadCtrlGroup();
                LicenseGrayCache.clearAllCache();
                GrayFeatureLocalCache.clear();
                LicenseCache.clearCache4Group();
                LicenseCache.clearCache4AvailableApp();
                DataEntityCacheManager cacheManager
                        = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("lic_license"));
                cacheManager.removeByDt();
                cacheManager = new DataEntityCacheManager(BusinessDataServiceHelper
                        .newDynamicObject("lic_userlicensegroup")
                        .getDataEntityType());
                cacheManager.removeByDt();
                // Collects every distinct user that holds any license group. Only those users'
                // cached t_sec_user entities are evicted, and nothing more is done when no rows
                // exist.
                try (DataSet userIds = DB.queryDataSet("selectUserId", DBRoute.base,
                        "select distinct fuserid userId from t_lic_userlicensegroup;")) {
                    Set<Long> userIdSet = new HashSet<>(16);
                    while (userIds.hasNext()) {
                        Row row = userIds.next();
                        Long userId = row.getLong("userId");
                        userIdSet.add(userId);
                    }
                    if (CollectionUtils.isEmpty(userIdSet)) {
                        return;
                    }
                    cacheManager = new DataEntityCacheManager("t_sec_user");
                    // The whole id set is passed as the single element of the key array. Errors
                    // here are logged and do not undo the cache clears already done above.
                    cacheManager.removeByPrimaryKey(new Object[] {userIdSet});
                } catch (Exception e) {
                    LOG.error("clear t_sec_user cache error.", e);
                }
                return;
            default:
        }
    }

    /**
     * Chooses the health-check dialog from the two inputs. With no JDK error and no missing groups
     * it shows nothing and returns false. A JDK error alone opens lic_jdkhealthcheck. Any missing
     * group or module opens lic_healthcheck, whose JDK panel shows only when there is also a JDK
     * error. It returns true whenever a dialog opened, and the sync task then stops early.
     */
    private boolean showHealthCheck(String jdkErrorMessage,
            Map<String, Map<String, Set<String>>> noExistGroupAndModule) {
        boolean blank = StringUtils.isBlank(jdkErrorMessage);
        boolean isOk = null == noExistGroupAndModule || noExistGroupAndModule.isEmpty();
        if (blank && isOk) {
            return false;
        }
        if (!blank && isOk) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("lic_jdkhealthcheck");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(parameter);
            return true;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lic_healthcheck");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("noExistGroupAndModule", SerializationUtils.toJsonString(noExistGroupAndModule));
        customParams.put("showGroupFlex", "true");
        customParams.put("showJDKFlex", String.valueOf(!blank));
        parameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, "close_licenseHealth");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
        return true;
    }

    /**
     * Builds a map from group name to lease begin date for the groups of the selected assignment
     * rows. Only groups found in the keyAndBeginDate page-cache map appear, so an empty result
     * means no confirmation is needed before reassigning.
     */
    private Map<String, String> getGroupNameBeginDates() {
        List<Long> recordIds = getSelectedRecordIds();
        QFilter[] filters = new QFilter[1];
        // The selected rows' primary keys are lic_userlicensegroup record ids, so this filter
        // finds those records and reads their groups.
        filters[0] = new QFilter("id", "in", recordIds);
        if (licenseGroupMap == null) {
            licenseGroupMap = LicenseGroupUtil.getLicenseGroup(null);
        }
        String keyAndBeginDate = getPageCache().get("keyAndBeginDate");
        if (StringUtils.isEmpty(keyAndBeginDate)) {
            return Collections.EMPTY_MAP;
        }
        Map<String, String> result = new HashMap<>(16);
        Map<String, String> beginDateMap = SerializationUtils.fromJsonString(keyAndBeginDate, Map.class);
        DynamicObjectCollection collection = QueryServiceHelper.query("lic_userlicensegroup",
                "group.id,group.name", filters);
        if (!CollectionUtils.isEmpty(collection)) {
            for (DynamicObject object : collection) {
                String groupId = object.getString("group.id");
                String groupName = object.getString("group.name");
                String licenseGroupName = licenseGroupMap.get(groupId);
                // A group without a begin date is skipped. Several rows of the same group collapse
                // into one entry, because the map key is the group name.
                if (beginDateMap.containsKey(groupId)) {
                    result.put(null == licenseGroupName ? groupName : licenseGroupName,
                            beginDateMap.get(groupId));
                }
            }
        }
        return result;
    }

    /**
     * Same mapping as getGroupNameBeginDates, but for the selected license groups. The name comes
     * from each group's cached group_name instead of a query, and it returns an empty map when
     * either input is empty.
     */
    private Map<String, String> mapGroupNameToBeginDate(Map<String, Map<String, String>> groupInfos) {
        if (CollectionUtils.isEmpty(groupInfos)) {
            return Collections.EMPTY_MAP;
        }
        String keyAndBeginDate = getPageCache().get("keyAndBeginDate");
        if (StringUtils.isEmpty(keyAndBeginDate)) {
            return Collections.EMPTY_MAP;
        }
        Map<String, String> result = new HashMap<>(16);
        Map<String, String> beginDateMap = SerializationUtils.fromJsonString(keyAndBeginDate, Map.class);
        for (Map.Entry<String, Map<String, String>> entry : groupInfos.entrySet()) {
            String key = entry.getKey();
            if (beginDateMap.containsKey(key)) {
                Map<String, String> value = entry.getValue();
                if (!CollectionUtils.isEmpty(value)) {
                    result.put(value.get("group_name"), beginDateMap.get(key));
                }
            }
        }
        return result;
    }

    /**
     * Reads per-group count lists from the groupInfoCurrDC page-cache entry. If the entry is empty
     * or the literal text "null", it refreshes the group list once and reads again. If the entry
     * is still missing, it returns an empty map instead of failing.
     */
    private Map<String, List<Integer>> getCurrentGroupInfoCounts() {
        String currDc = getPageCache().get(PAGE_CACHE_GROUP_INFO_CURR_DC);
        if (StringUtils.isEmpty(currDc) || "null".equalsIgnoreCase(currDc)) {
            ((BillList) getView().getControl(GROUP_INFO_LIST_CTRL)).refreshData();
            currDc = getPageCache().get(PAGE_CACHE_GROUP_INFO_CURR_DC);
            if (StringUtils.isEmpty(currDc) || "null".equalsIgnoreCase(currDc)) {
                return Collections.EMPTY_MAP;
            }
        }
        return SerializationUtils.fromJsonString(currDc, Map.class);
    }

    /**
     * Returns the cached info map of each selected group, keyed by group id as text. Selected
     * groups that are missing from the cache are logged and left out, so the result can be smaller
     * than the selection.
     */
    private Map<String, Map<String, String>> getSelectedGroupInfos() {
        Object[] selectedKeys = getSelectedGroupKeys();
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, Map<String, String>> groupInfoCache = getGroupInfoCache();
        if (null != selectedKeys) {
            for (Object key : selectedKeys) {
                String keyText = String.valueOf(key);
                Map<String, String> groupInfo = groupInfoCache.get(keyText);
                if (null == groupInfo) {
                    LOG.warn("存在许可分组（" + keyText + "）缓存未命中列表。");
                    continue;
                }
                result.put(keyText, groupInfo);
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty array, when no group is selected. selectedGroupCounts relies on
     * that null to choose its totals path.
     */
    private Object[] getSelectedGroupKeys() {
        ListSelectedRowCollection selectedRows
                = ((BillList) getView().getControl(GROUP_INFO_LIST_CTRL)).getSelectedRows();
        if (null != selectedRows && !selectedRows.isEmpty()) {
            return selectedRows.getPrimaryKeyValues();
        }
        return null;
    }

    /**
     * Reads the per-group info map from the groupInfo page-cache entry. It refreshes the group
     * list once when the entry is empty or "null", and returns an empty map if the entry is still
     * missing.
     */
    private Map<String, Map<String, String>> getGroupInfoCache() {
        String groupInfo = getPageCache().get("groupInfo");
        if (StringUtils.isEmpty(groupInfo) || "null".equalsIgnoreCase(groupInfo)) {
            ((BillList) getView().getControl(GROUP_INFO_LIST_CTRL)).refreshData();
            groupInfo = getPageCache().get("groupInfo");
            if (StringUtils.isEmpty(groupInfo) || "null".equalsIgnoreCase(groupInfo)) {
                return Collections.EMPTY_MAP;
            }
        }
        return SerializationUtils.fromJsonString(groupInfo, Map.class);
    }

    /**
     * Returns false and shows a tip naming every selected group with no free license. Remaining is
     * total minus unsynced minus used: total 10, unsynced 2 and used 8 leave 0, so that group is
     * reported. An empty input passes.
     */
    private boolean checkGroupLicenseLimit(Collection<Map<String, String>> groupInfos) {
        if (CollectionUtils.isEmpty(groupInfos)) {
            return true;
        }
        boolean isCtrlAmount = LicenseCache.isCtrlAmount();
        boolean isHighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean assignEnable = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        String tenantId = RequestContext.get().getTenantId();
        boolean isMC = false;
        if (StringUtils.isNotEmpty(tenantId)) {
            List<Account> allAccounts = AccountUtils.getAllAccounts(tenantId);
            if (!CollectionUtils.isEmpty(allAccounts) && allAccounts.size() > 1) {
                isMC = true;
            }
        }
        Set<Long> groupIds = new HashSet<>(16);
        Set<String> overstepGroupNames = new HashSet<>(16);
        Map<Long, String> group2Name = new HashMap<>(16);
        // In high-availability mode across more than one account, when amounts are not controlled,
        // every group passes without counting.
        if (isHighAvailabilityMode && !isCtrlAmount && isMC) {
            return true;
        }
        for (Map<String, String> groupInfo : groupInfos) {
            // The counts are cached as text and parsed here. A missing or non-numeric value throws
            // a NumberFormatException, which aborts the check.
            long remained = Integer.parseInt(groupInfo.get("group_total")) -
                    Integer.parseInt(groupInfo.get("group_unsync")) -
                    Integer.parseInt(groupInfo.get("group_used"));
            if (remained <= 0L) {
                overstepGroupNames.add(groupInfo.get("group_name"));
                continue;
            }
            long id = Long.parseLong(String.valueOf(groupInfo.get("id")));
            group2Name.put(id, groupInfo.get("group_name"));
            groupIds.add(id);
        }
        // With legal-person assignment on, only groups that still had room are checked against the
        // selected legal person's quota. A group whose quota count is null or not above zero is
        // also reported as exceeded.
        if (assignEnable) {
            Map<Long, Integer> groupReCount
                    = UserLicGroupUtil.getGroupReCount(groupIds, Long.parseLong(getSelectedLegalPersonId()));
            for (Map.Entry<Long, Integer> entry : groupReCount.entrySet()) {
                Long id = entry.getKey();
                Integer v = entry.getValue();
                if (null != v && v > 0) {
                    continue;
                }
                overstepGroupNames.add(group2Name.get(id));
            }
        }
        if (!CollectionUtils.isEmpty(overstepGroupNames)) {
            StringBuilder builder = new StringBuilder();
            for (String name : overstepGroupNames) {
                builder.append(name);
                builder.append("， ");
            }
            // Cuts the trailing separator: "A， B， " becomes "A， B", because lastIndexOf finds the
            // last full-width comma.
            builder.delete(builder.lastIndexOf("，"), builder.length());
            getView().showTipNotification(

                    ResManager.loadKDString("已经超过%s的最大许可数量。",
                            "UserLicenseGroupListPlugin_91", "bos-license-formplugin",
                            builder.toString()),
                    TIP_DURATION
            );
            return false;
        }
        return true;
    }

    /**
     * Returns the primary keys of the selected user-list rows, which are lic_userlicensegroup
     * record ids cast to Long. It returns an empty list, never null, when nothing is selected.
     */
    private List<Long> getSelectedRecordIds() {
        ListSelectedRowCollection selectedRows
                = ((BillList) getView().getControl("billlistap")).getSelectedRows();
        if (selectedRows != null && !selectedRows.isEmpty()) {
            List<Long> ids = new ArrayList<>(selectedRows.size());
            for (Object obj : selectedRows) {
                ListSelectedRow row = (ListSelectedRow) obj;
                ids.add((Long) row.getPrimaryKeyValue());
            }
            return ids;
        }
        LOG.info("删除操作未选中数据");
        return new ArrayList<>(0);
    }

    /**
     * Handles the confirm boxes opened elsewhere. Only a Yes answer acts, by deleting the selected
     * records, opening the user picker for the selected groups, or running the reassign.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("deleteUserLic".equals(e.getCallBackId())
                && e.getResult().equals(MessageBoxResult.Yes)) {
            deleteUserLicenseGroups(getSelectedRecordIds());
        } else if ("confirm_showF7".equals(e.getCallBackId())
                && e.getResult().equals(MessageBoxResult.Yes)) {
            showUserListF7(getSelectedGroupInfos().keySet(),
                    LicenseUtil.isHighAvailabilityMode(),
                    LicenseCache.isCtrlAmount(),
                    Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType()));
        } else if ("confirm_reassign".equals(e.getCallBackId())
                && e.getResult().equals(MessageBoxResult.Yes)) {
            reassignUserLicenses();
        }
    }

    /**
     * Runs the sync task on SYNC_POOL with the current request context and blocks on the result. A
     * successful sync in high-availability mode that asks for the update window opens
     * lic_updatelicense. Every other outcome refreshes the lists. Any exception resets the upload
     * progress and shows a failure box.
     */
    private void syncLicenseUsers() {
        try {
            String uploadRegUserProgress = LicenseCache.getUploadRegUserProgress();
            if (uploadRegUserProgress != null) {
                SerializationUtils.fromJsonString(uploadRegUserProgress,
                        SyncLicenseProgressInfo.class);
            }
            // A blank deployment type is only logged; the sync still goes ahead with the default
            // method.
            if (StringUtils.isBlank(LicenseServiceHelper.getPubTenantType())) {
                LicenseServiceHelper.addLog(
                        ResManager.loadKDString("判断是否是公有云", "UserLicenseGroupListPlugin_31",
                                "bos-license-formplugin"),
                        ResManager.loadKDString("MC环境部署方式获取失败，将自动采用默认许可同步方式。",
                                "UserLicenseGroupListPlugin_36", "bos-license-formplugin")
                );
            }
            boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
            Future<Map<String, Object>> future = SYNC_POOL.submit(createSyncLicenseTask(), RequestContext.get());
            Map<String, Object> licenseChangeResult = future.get();
            Object success = licenseChangeResult.get("success");
            Object needShowUpdateWindows = licenseChangeResult.get("needShowUpdateWindows");
            boolean licenseSyncSuccess = success != null && Boolean.parseBoolean(success.toString());
            boolean showUpdateWindows = false;
            if (null != needShowUpdateWindows) {
                showUpdateWindows = Boolean.parseBoolean(needShowUpdateWindows.toString());
            }
            // The update window opens only when the task left no isTest key, which happens when it
            // stopped after the trial without applying it.
            if (licenseSyncSuccess && highAvailabilityMode) {
                if (!licenseChangeResult.containsKey("isTest") && showUpdateWindows) {
                    showUpdateLicenseForm();
                } else {
                    refreshAllLists();
                }
            } else {
                refreshAllLists();
            }
        } catch (Exception e) {
            restoreUploadRegUserProgress();
            LOG.error("同步许可发生异常," + e.getMessage(), e);
            getView().showConfirm(
                    ResManager.loadKDString("同步许可失败，请联系管理员",
                            "UserLicenseGroupListPlugin_27", "bos-license-formplugin"),
                    MessageBoxOptions.OK
            );
        }
    }

    /**
     * Opens lic_updatelicense as a modal dialog. Its close_updatelicense callback refreshes both
     * lists.
     */
    private void showUpdateLicenseForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lic_updatelicense");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "close_updatelicense");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * Builds the sync task run on the pool. It first calls syncUserGroup in trial mode and stops
     * early on any reported error or health-check dialog. It then prepares trial data and decides
     * whether to apply directly or leave the result for the update window. Everything runs in a
     * new transaction that is rolled back on exception and always closed.
     */
    private Callable<Map<String, Object>> createSyncLicenseTask() {
        return () -> {
            Map<String, Object> map = new HashMap<>(1);
            // requiresNew gives the task its own transaction, separate from any transaction of the
            // calling request.
            final TXHandle handle = TX.requiresNew("getLicenseSynTask");
            try {
                // Starts as true so the first service call is a trial. It becomes false only when
                // the trial is applied directly below.
                boolean isTest = true;
                ILicenseService service;

                service = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
                map = service.syncUserGroup(isTest);
                // Each of these three error keys ends the task at once with an error toast, before
                // any trial data is written.
                String workKeyErrorMessage = (String) map
                        .get("workKeyErrorMessage");
                if (!StringUtils.isBlank(workKeyErrorMessage)) {
                    getView().showErrorNotification(
                            String.format(ResManager.loadKDString("更新许可异常:%1$s",
                                    "UserLicenseGroupListPlugin_113", "bos-license-formplugin"),
                                    workKeyErrorMessage));
                    return map;
                }
                String xcspErrorMessage = (String) map
                        .get("XCSPErrorMessage");
                if (!StringUtils.isBlank(xcspErrorMessage)) {
                    getView().showErrorNotification(
                            String.format(ResManager.loadKDString("更新许可异常:%1$s",
                                    "UserLicenseGroupListPlugin_113", "bos-license-formplugin"),
                                    xcspErrorMessage));
                    return map;
                }

                String ctrlListMessage = (String) map.get("ctrlListMessage");
                if (!StringUtils.isBlank(ctrlListMessage)) {
                    getView().showErrorNotification(String.format(
                            ResManager.loadKDString("更新许可异常:%1$s",
                                    "UserLicenseGroupListPlugin_113", "bos-license-formplugin"),
                            ctrlListMessage));
                    return map;
                }
                String jdkErrorMessage = (String) map.get("jdkErrorMessage");
                Map<String, Map<String, Set<String>>> noExistGroupAndModule =
                        (Map<String, Map<String, Set<String>>>) map
                                .get("noExistGroupAndModule");
                // When a health-check dialog opens, the task ends here and the sync resumes only
                // if that dialog returns "updateLic".
                if (showHealthCheck(jdkErrorMessage, noExistGroupAndModule)) {
                    return map;
                }
                Object success = map.get("success");
                String endNow = String.valueOf(map.get("endNow"));
                boolean licenseSyncSuccess = success != null && Boolean.parseBoolean(success.toString());
                LOG.info("试算结果：" + licenseSyncSuccess);

                // Unless the service reported endNow as "true", trial data is generated in the
                // cache and the other accounts of the tenant are updated before going on.
                if (!"true".equals(endNow)) {
                    LicenseCache.generateTrialRedisMap();
                    restoreSnapshotForAllAccounts();
                }

                // Reads a per-thread flag under a key such as "testLicType_" followed by the
                // account id, defaulting to false. It both suppresses the update window and
                // enables the snapshot backup below.
                boolean type4TryCal = (Boolean) ThreadCache.get(
                        String.format("%s_%s", "testLicType",
                        RequestContext.get().getAccountId()), () -> false);
                // The returned map carries this flag so syncLicenseUsers can decide whether to
                // open the update window.
                boolean showUpdateWindows = LicenseUpdateUtil.isNeedShowUpdateWindows() && !type4TryCal;
                map.put("needShowUpdateWindows", showUpdateWindows);

                // A successful trial that needs no update window is applied at once. A failed
                // trial is reported and ends the task. A successful trial that needs the window
                // falls through to the isTest return.
                if (licenseSyncSuccess && !showUpdateWindows) {
                    LOG.info("此次更新没有重大变化，直接更新到环境");
                    // A backup snapshot is taken only when the flag is set, a license exists and
                    // no snapshot exists yet, so an existing snapshot is never overwritten here.
                    if (type4TryCal && !LicenseUpdateUtil.isBlankLicense() && LicenseUpdateUtil.isBlankSnapshot()) {
                        LicenseSnapshotEngine.backUp();
                    }
                    isTest = false;
                    // Applies the trial result, passing the error rows the service returned. If
                    // this fails, success is turned to false in both the map and the local flag,
                    // so the success toast below is skipped.
                    boolean isRestoreSnapshotSuccess
                            = LicenseSnapshotEngine.restoreTrial((List<Map<String, Object>>) map.get("updateLicComErrData"),
                            true);
                    if (!isRestoreSnapshotSuccess) {
                        map.put("success", false);
                        licenseSyncSuccess = false;
                        getView().showErrorNotification(
                                ResManager.loadKDString("更新许可异常",
                                        "UserLicenseGroupListPlugin_109", "bos-license-formplugin"));
                    } else {
                        map.put("isTest", false);
                    }
                    // Trial data is cleared whether or not the apply succeeded, so a later sync
                    // always starts from a new trial.
                    LicenseUpdateUtil.clearTrialTable();
                    LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap(), RequestContext.get().getAccountId());
                } else if (!licenseSyncSuccess) {
                    Object msg = map.get("errorMsg");
                    if (null == msg) {
                        msg = map.get("exceptionGroupMsg");
                    }
                    if (null == msg) {
                        msg = map.get("msg");
                    }
                    LicenseServiceHelper.addLog(
                            ResManager.loadKDString("更新许可异常", "UserLicenseGroupListPlugin_109",
                                    "bos-license-formplugin"),
                            String.valueOf(msg));
                    getView().showConfirm(String.format(ResManager.loadKDString("更新许可异常：%1$s",
                            "UserLicenseGroupListPlugin_110", "bos-license-formplugin"), msg),
                            MessageBoxOptions.OK);
                    return map;
                }
                // Still true only for a successful trial that needs the update window. The map
                // then has no isTest key, which tells syncLicenseUsers to open that window.
                if (isTest) {
                    return map;
                }
                if (licenseSyncSuccess) {
                    LicenseExpireUtil.updateExpireNoticeStatus();
                    getView().showSuccessNotification(
                            ResManager.loadKDString("更新许可成功。",
                                    "UserLicenseGroupListPlugin_56", "bos-license-formplugin"));
                }
            } catch (Exception e) {
                String message = e.getMessage();
                LicenseServiceHelper.addLog(
                        ResManager.loadKDString("更新许可异常", "UserLicenseGroupListPlugin_109",
                                "bos-license-formplugin"),
                        message);
                getView().showConfirm(String.format(ResManager.loadKDString("更新许可异常：%1$s",
                        "UserLicenseGroupListPlugin_110", "bos-license-formplugin"), message),
                        MessageBoxOptions.OK);
                handle.markRollback();
                return map;
            } finally {
                handle.close();
            }
            return map;
        };
    }

    /**
     * Calls UpdateLicenseApi for every other account of the tenant on a separate thread, each with
     * a new request context. The caller waits on a latch until the loop ends. Single-account
     * tenants return at once, and every error is only logged.
     */
    private void restoreSnapshotForAllAccounts() {
        try {
            RequestContext context = RequestContext.get();
            final String accountId = context.getAccountId();
            final String tenantId = context.getTenantId();
            final List<Account> allAccounts = AccountUtils.getAllAccounts(tenantId);
            if (allAccounts.size() < 2) {
                return;
            }
            // The latch holds the sync task until the background loop has handled all accounts, so
            // later steps see the updated accounts.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            ThreadPools.executeOnce("LICENSE_UPDATESNAPSHOT", () -> {
                try {
                    ThreadLifeCycleManager.start();
                    if (kd.bos.util.CollectionUtils.isEmpty(allAccounts)
                            || StringUtils.isBlank(tenantId)) {
                        LOG.warn("restoreSnapAllAccountTask: accounts:{},tenantId:{}", allAccounts, tenantId);
                        return;
                    }
                    for (Account account : allAccounts) {
                        final String accId = account.getAccountId();
                        // The current account is skipped, since the sync task itself already works
                        // on it.
                        if (accId.equals(accountId)) {
                            continue;
                        }
                        try {
                            // Each account gets a new request context with the tenant id and user
                            // id "-1". A failure in one account is logged and the loop moves on to
                            // the next.
                            RequestContext reqCtx = RequestContext.create();
                            reqCtx.setAccountId(accId);
                            reqCtx.setTenantId(tenantId);
                            reqCtx.setUserId("-1");
                            UpdateLicenseApi updateLicenseApi = new UpdateLicenseApi();
                            ApiResult doCustomService = updateLicenseApi.doCustomService(Collections.emptyMap());
                            LOG.info("restoreSnapAllAccountTask: accountId:{},apiResult:{}", accId, doCustomService);
                        } catch (Exception ex) {
                            LOG.warn("updateBySnapshot error.", ex);
                        }
                    }
                } finally {
                    // The latch is released in finally, so the waiting thread is freed even when
                    // the loop throws or returns early.
                    countDownLatch.countDown();
                    ThreadLifeCycleManager.end();
                }
            });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                LOG.warn("restoreSnapAllAccount warn.", e);
            }
        } catch (Exception e) {
            LOG.error("restoreSnapAllAccount error.", e);
        }

    }

    /**
     * Rewrites the stored upload progress with its counts and success flags kept and the other
     * three flags set to false. Nothing happens when no progress is stored.
     */
    private void restoreUploadRegUserProgress() {
        String uploadRegUserProgress = LicenseCache.getUploadRegUserProgress();
        if (uploadRegUserProgress == null) {
            return;
        }
        SyncLicenseProgressInfo progressInfo = SerializationUtils.fromJsonString(uploadRegUserProgress,
                SyncLicenseProgressInfo.class);
        LicenseServiceHelper.updateUploadRegUserProgress(false, progressInfo.getHasSyncNum(),
                progressInfo.getSyncTotal(), progressInfo.isUpdateSuccess(), progressInfo.isDownloadSuccess(),
                false, false);
    }

    /**
     * Returns the names of users on the given records who are outside the current admin's charge.
     * It returns an empty list when the input is empty, when the admin check with "10" passes, or
     * when the admin covers all users. An empty charge list makes every record count as
     * unmanageable.
     */
    private List<String> getUnmanageableUserNames(List<Long> recordIds) {
        List<String> names = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(recordIds)) {
            return names;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isAdminUser(currUserId, "10")) {
            return names;
        }
        UserScopeResult adminChargeUser = PermissionServiceHelper.getAdminChargeUser(currUserId, true);
        if (adminChargeUser.isAllUser()) {
            return names;
        }
        List<Long> userIDs = adminChargeUser.getUserIDs();
        Set<Long> manageableIds = null;
        if (CollectionUtils.isEmpty(userIDs)) {
            manageableIds = new HashSet<>(0);
        } else {
            manageableIds = new HashSet<>(userIDs);
        }
        QFilter[] filters = {
                new QFilter("id", "in", recordIds)
        };
        DynamicObjectCollection collection
                = QueryServiceHelper.query(LIC_USERLICENSEGROUP, "user.id,user.name", filters);
        if (!CollectionUtils.isEmpty(collection)) {
            for (DynamicObject object : collection) {
                if (!manageableIds.contains(object.getLong("user.id"))) {
                    names.add(object.getString("user.name"));
                }
            }
        }
        return names;
    }

    /**
     * Checks the permission item on this form's app for lic_userlicensegroup. On failure it looks
     * up the item's name for the error text, using an empty name when the item is not found, and
     * returns false.
     */
    private boolean checkPermItem(String permItemId) {
        boolean hasPermission = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                getView().getFormShowParameter().getAppId(),
                LIC_USERLICENSEGROUP, permItemId
        );
        if (!hasPermission) {
            QFilter[] filters = {
                    new QFilter("id", "=", permItemId)
            };
            DynamicObjectCollection collection = QueryServiceHelper.query("perm_permitem",
                    "name,id", filters);
            String permName = "";
            if (!CollectionUtils.isEmpty(collection)) {
                permName = collection.get(0).getString("name");
            }
            getView().showErrorNotification(
                    ResManager.loadKDString("无\"许可分配用户\"的\"%s\"权限，请联系管理员。",
                            "UserLicenseGroupListPlugin_14", "bos-license-formplugin",
                            permName)
            );
        }
        return hasPermission;
    }

    /**
     * Handles dialogs closing. The user picker repeats the rights and legal-person checks before
     * assigning, because the checks made before it opened may no longer hold.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        switch (e.getActionId()) {
            case BOS_USERTREELISTF7:
                if (!checkPermItem("3FI4Z1YAOUCB")) {
                    return;
                }
                if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("非管理员，无分配用户许可权限。",
                                    "UserLicenseGroupListPlugin_53", "bos-license-formplugin"));
                    return;
                }
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
                if (returnData != null && !returnData.isEmpty()) {
                    // With legal-person assignment on, a blank or "0" legal person, or one outside
                    // the admin's charged orgs, stops the assignment with a tip.
                    if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
                        List<Long> adminChargeOrgs =
                                PermissionServiceHelper.getAdminChargeOrgs(RequestContext.get().getCurrUserId());
                        String legalPersonId = getSelectedLegalPersonId();
                        if ("0".equals(legalPersonId) || StringUtils.isBlank(legalPersonId)) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("请选择法人公司。",
                                            "UserLicenseGroupListPlugin_41", "bos-license-formplugin"),
                                    TIP_DURATION);
                            return;
                        }
                        if (null == adminChargeOrgs
                                || !adminChargeOrgs.contains(Long.parseLong(legalPersonId))) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("该管理员无当前“法人公司”的管辖权限。",
                                            "UserLicenseGroupListPlugin_76", "bos-license-formplugin"),
                                    TIP_DURATION);
                            return;
                        }
                    }
                    assignSelectedUsers(returnData);
                    return;
                }
                return;
            // Both callback ids lead to the same full refresh.
            case CLOSE_UPDATELICENSE:
            case REFRESHCALLBACK:
                refreshAllLists();
                return;
            // The health-check dialog returns "updateLic" to ask for the sync to run again; any
            // other result does nothing.
            case CLOSE_LICENSEHEALTH:
                if ("updateLic".equals(e.getReturnData())) {
                    syncLicenseUsers();
                }
                return;
            // A job form that closes without return data leaves the lists as they are. Control
            // then falls into the empty default.
            case TASK_CLOSED_BACK:
                if (null != e.getReturnData()) {
                    refreshAllLists();
                    getView().showSuccessNotification(
                            ResManager.loadKDString("同步完成，点击同步许可日志或查看处理结果获取详情。",
                                    "UserLicenseGroupListPlugin_80", "bos-license-formplugin")
                    );
                }
            default:
        }
    }

    /**
     * Clears the user-list selection before refreshing, so ids of rows that may no longer exist do
     * not stay selected.
     */
    private void clearAndRefreshBillListAp() {
        BillList control = getControl("billlistap");
        control.clearSelection();
        control.refresh();
    }

    /**
     * Assigns the picked users to every selected group in one call with source 2, passing the
     * legal person or null. Group errors are joined into one tip, and the success toast shows only
     * when there is no group error. Users are then auto-activated and the lists refreshed,
     * whatever the outcome.
     */
    private void assignSelectedUsers(ListSelectedRowCollection collection) {
        Set<Long> userIds = new HashSet<>(collection.size());
        for (Object obj : collection) {
            ListSelectedRow row = (ListSelectedRow) obj;
            // The primary key is turned into text and parsed, so it works whatever numeric type
            // the picker returns.
            userIds.add(Long.parseLong(row.getPrimaryKeyValue() + ""));
        }
        Map<String, Map<String, String>> groupInfos = getSelectedGroupInfos();
        if (CollectionUtils.isEmpty(groupInfos)) {
            return;
        }
        Set<String> groupKeys = groupInfos.keySet();
        Set<Long> groupIds = new HashSet<>(16);
        for (String groupKey : groupKeys) {
            groupIds.add(Long.parseLong(groupKey));
        }
        String legalPersonId = getSelectedLegalPersonId();
        List<LicenseError> errList = null;
        if (StringUtils.isBlank(legalPersonId)) {
            errList = UserLicGroupUtil.addUserGroupsById(userIds, groupIds,
                    null, 2, true);
        } else {
            errList = UserLicGroupUtil.addUserGroupsById(userIds, groupIds,
                    Long.parseLong(legalPersonId), 2, true);
        }
        // Only GROUP-type errors are reported, joined as "A ， B". Errors of other types neither
        // block the success toast nor appear in any message.
        boolean isSuccess = true;
        if (!CollectionUtils.isEmpty(errList)) {
            StringBuilder builder = new StringBuilder();
            for (LicenseError error : errList) {
                if (LicenseError.LicenseErrorType.GROUP == error.getErrorType()) {
                    if (isSuccess) {
                        isSuccess = false;
                        builder.append(error.getName());
                    } else {
                        builder.append(" ， ");
                        builder.append(error.getName());
                    }
                }
            }
            if (!isSuccess) {
                getView().showTipNotification(

                        ResManager.loadKDString("已经超过%s的最大许可数量。",
                                "UserLicenseGroupListPlugin_91", "bos-license-formplugin", builder.toString()));
            }
        }
        if (isSuccess) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "UserLicenseGroupListPlugin_22", "bos-license-formplugin"),
                    TIP_DURATION
            );
        }
        // Activation runs before the refresh so the refreshed lists show the new user states.
        activateAssignedUsers();
        refreshAllLists();
    }

    /**
     * When amounts are controlled and auto-activation is on, marks as activated and registered
     * every user who holds any license group, not just the users just assigned. It then evicts the
     * bos_user cache so the change is read back.
     */
    private void activateAssignedUsers() {
        if (LicenseCache.isCtrlAmount() && LicenseServiceUtil.isEnableAssignLicAutoActiveUser()) {
            String userActiveSql = "UPDATE T_SEC_USER_U SET FISACTIVED = '1', FISREGISTED = '1' WHERE FID IN (SELECT DISTINCT FUSERID FROM t_lic_userlicensegroup)";
            DB.execute(DBRoute.base, userActiveSql);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_user");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
        }
    }

    /**
     * Opens a multi-select bos_user picker showing only enabled, not forbidden users other than
     * the current user. In high-availability mode it also requires the unique field to be filled,
     * and it refuses to open when amounts are controlled and any selected group has no remaining
     * count.
     */
    private void showUserListF7(Set<String> groupKeys, boolean isHighAvailabilityMode, boolean isCtrlAmount,
            boolean isPubTenant) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user", true);
        parameter.setCustomParam("isOrgBaseAdmin", true);
        parameter.setCustomParam("externalUserType", "all");
        parameter.setCaption(ResManager.loadKDString("用户", "UserLicenseGroupListPlugin_77",
                "bos-license-formplugin"));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "!=", RequestContext.get().getCurrUserId()));
        filters.add(new QFilter("enable", "=", "1").and("isforbidden", "=", "0"));
        // When the selected groups include the key "412", the picker is switched to show only
        // users of external type "3".
        if (!CollectionUtils.isEmpty(groupKeys) && groupKeys.contains("412")) {
            parameter.setCustomParam("externalUserType", "3");
            parameter.setCustomParam("isOnlyShowExternalUser", true);
        }
        if (isHighAvailabilityMode) {
            String fieldNum = (String) LicenseUtil.getUniqueCharacteristic().get("fieldNum");
            filters.add(new QFilter(fieldNum, "!=", QEmptyValue.value));
            // groupKeys is read here without a null check, so this path needs a non-null set,
            // which every caller in this class passes.
            List<Long> exceedList = new ArrayList<>(groupKeys.size());
            for (String groupKey : groupKeys) {
                Integer remainNumber = LicenseServiceHelper.getRemainNumber(groupKey);
                if (remainNumber <= 0) {
                    exceedList.add(Long.valueOf(groupKey));
                }
            }
            if (!exceedList.isEmpty() && isCtrlAmount) {
                getView().showErrorNotification(ResManager.loadKDString("站点数不足，无法再添加用户。",
                        "UserLicenseGroupListPlugin_100", "bos-license-formplugin"));
                return;
            }
        }
        parameter.setListFilterParameter(
                new ListFilterParameter(filters, null)
        );

        parameter.setCloseCallBack(
                new CloseCallBack(this, "bos_usertreelistf7")
        );
        // The close callback id must match the bos_usertreelistf7 case in closedCallBack, which
        // performs the actual assignment.
        parameter.setMustInput(true);
        getView().showForm(parameter);
    }

    /**
     * Wires tab switching, the reassign item, group-row clicks and fast-filter searches. Each one
     * refreshes or clears the user list so its filter, rebuilt in setFilter, follows the new
     * state.
     */
    public void registerListener(EventObject e) {
        Tab control = getControl("tabap");
        // Switching tabs only refreshes the user list, because setFilter reads the current tab to
        // choose the sync-status filter.
        control.addTabSelectListener(new TabSelectListener() {
            public void tabSelected(TabSelectEvent tabSelectEvent) {
                UserLicenseGroupListPlugin.this.refreshBillListAp();
            }
        });
        control.addItemClickListener(new ItemClickListener() {
            public void beforeItemClick(BeforeItemClickEvent evt) {
            }

            public void itemClick(ItemClickEvent evt) {
                // Reassign needs the assign permission item, admin rights and all data centers
                // upgraded. If any selected record's group has a begin date, a confirm box lists
                // them first and reassigning continues in confirmCallBack; otherwise it runs at
                // once.
                if ("reassign".equals(evt.getOperationKey())) {
                    if (!UserLicenseGroupListPlugin.this.checkPermItem("3FI4Z1YAOUCB")) {
                        return;
                    }
                    if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("非管理员，无分配用户许可权限。",
                                "UserLicenseGroupListPlugin_53", "bos-license-formplugin"));

                        return;
                    }
                    if (!checkDataCenterUpgrade()) {
                        return;
                    }
                    Map<String, String> groupBeginDates = getGroupNameBeginDates();
                    if (CollectionUtils.isEmpty(groupBeginDates)) {
                        reassignUserLicenses();
                    } else {
                        StringBuilder builder = new StringBuilder();
                        for (Map.Entry<String, String> entry : groupBeginDates.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            builder.append(String.format(ResManager.loadKDString(
                                    "%1$s开始日期为%2$s，其中分配的用户需租赁开始后才生效。",
                                    "UserLicenseGroupListPlugin_102", "bos-license-formplugin"),
                                    key, value)).append("\r\n");
                        }
                        getView().showConfirm(builder.toString(), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(CONFIRM_REASSIGN));
                    }
                }
            }
        });
        ((BillList) getControl(GROUP_INFO_LIST_CTRL)).addListRowClickListener(new ListRowClickListener() {
            public void listRowDoubleClick(ListRowClickEvent evt) {
            }

            // Clicking a group row changes the group filter, so the user list is cleared and
            // refreshed to match.
            public void listRowClick(ListRowClickEvent evt) {
                ListRowClickListener.super.listRowClick(evt);
                UserLicenseGroupListPlugin.this.clearAndRefreshBillListAp();
            }
        });
        // Without the filter container only the search listener is skipped; the listeners added
        // above stay active.
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (null == filterContainer) {
            return;
        }
        filterContainer.addSearchClickListener(new SearchClickListener() {
            public void click(SearchClickEvent searchClickEvent) {
                Map<String, Object> param = searchClickEvent.getFilterValues();
                if (CollectionUtils.isEmpty(param)) {
                    return;
                }
                // A fast-filter search clears the group selection, so setFilter no longer limits
                // the user list to the previously selected groups.
                if (param.containsKey("fastfilter")) {
                    BillList control = UserLicenseGroupListPlugin.this.getControl(
                            UserLicenseGroupListPlugin.GROUP_INFO_LIST_CTRL);
                    control.clearSelection();
                }
            }
        });
    }

    /**
     * Runs the reassign and reports the result. With no errors, a one-line toast is shown with the
     * failure count written as "0", and a sync hint is added when amounts are not controlled
     * ignoring time and high-availability mode is off. Otherwise the result dialog opens. The
     * lists are refreshed in all cases, even when the reassign returned null.
     */
    private void reassignUserLicenses() {
        OperationResult operationResult = reassignSelectedUsers();
        if (null != operationResult) {
            if (CollectionUtils.isEmpty(operationResult.getAllErrorInfo())) {
                int successNum = operationResult.getSuccessPkIds()
                        .size();
                String msg = String.format(
                        ResManager.loadKDString(
                                "本次共操作%1$s条记录，其中成功%2$s条，失败%3$s条。",
                                "UserLicenseGroupListPlugin_83", "bos-license-formplugin"),
                        successNum, successNum, "0"
                );
                if (!LicenseCache.isCtrlAmountIgnoreTime() && !LicenseUtil.isHighAvailabilityMode()) {
                    msg += SYNC_LICENSE_HINT;
                }
                getView().showSuccessNotification(msg);
            } else {
                showOperationResultMulti(operationResult, REASSIGN_TEXT);
            }
        }
        refreshAllLists();
    }

    /**
     * Clears and refreshes the group list first, then the user list, then the tab titles. This
     * order matters because the titles are built from the group counts and selection.
     */
    private void refreshAllLists() {
        BillList control = getControl(GROUP_INFO_LIST_CTRL);
        control.clearSelection();
        control.refresh();
        refreshBillListAp();
        updateTabTitles();
    }

    private void refreshBillListAp() {
        BillList control = getControl("billlistap");
        control.clearSelection();
        control.refresh();
    }

    /**
     * Deletes the given assignment records. The admin and permission checks come first, and
     * records assigned to the current user are refused. The reads and deletes run under a
     * distributed lock in one transaction, and remaining counts are given back to the licenses.
     * Assignment logs are written only after the transaction closes without error.
     */
    private void deleteUserLicenseGroups(List<Long> userIds) {
        if (!checkPermItem("3FI508KD4J99")) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isAdminUser(currUserId)) {
            getView().showErrorNotification(ResManager.loadKDString("非管理员，无删除用户许可权限。",
                    "UserLicenseGroupListPlugin_54", "bos-license-formplugin"));
            return;
        }
        SqlBuilder builder = new SqlBuilder();
        // Selects from the chosen records those whose user is the current user. Any hit blocks the
        // whole delete, not just those records.
        builder.append("select 1 from t_lic_userlicensegroup where ", new Object[0]).appendIn("fid",
                        userIds.toArray())
                .append(" and ", new Object[0]).append("fuserid=?", new Object[] {
                        currUserId
                });
        // ResultSet::next is true when at least one row exists, so a single self-assigned record
        // is enough to refuse.
        boolean hasOwnRecord = DB.query(DBRoute.base, builder, ResultSet::next);
        if (hasOwnRecord) {
            getView().showErrorNotification(ResManager.loadKDString(
                    "不能删除分配给自己的许可。不要勾选分配给自己的许可记录。",
                    "UserLicenseGroupListPlugin_116", "bos-license-formplugin"));
            return;
        }
        List<LicenseAssignLog> logs = new ArrayList<>(userIds.size() + 1);
        ILicenseService service = null;
        String pubTenantType = LicenseServiceHelper.getPubTenantType();
        // A blank deployment type adds a warning log entry up front, and the delete still goes
        // ahead.
        if (StringUtils.isBlank(pubTenantType)) {
            String logMsg = ResManager.loadKDString(
                    "未获取到环境部署方式，按默认方式删除，如果发现左树已分配数据异常，请同步许可",
                    "UserLicenseGroupListPlugin_34", "bos-license-formplugin");
            LicenseAssignLog log = new LicenseAssignLog(TimeServiceHelper.now(), currUserId,
                    2, logMsg, false);
            log.setOperate(1);
            logs.add(log);
        }
        boolean assignEnable = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        boolean isHighAvailability = LicenseUtil.isHighAvailabilityMode();
        Map<Long, Set<Long>> legalPersonMap = new HashMap<>(16);
        // The transaction is joined or started before the lock is taken, and its handle is closed
        // in the inner finally block.
        TXHandle handle = TX.required();
        SqlBuilder querySql = new SqlBuilder();
        querySql.append(
                        "select fid,forgid,fuserid,fsyncstatus,fgroupid from t_lic_userlicensegroup where ")
                .appendIn("fid", userIds.toArray());
        // The reentrant lock named "UserLicenseGroups" keeps other holders of the same lock from
        // reading or changing records between the count below and the delete.
        try (DLock lock = DLock.createReentrant("UserLicenseGroups")) {
            lock.lock();
            try (DataSet dataSet = DB.queryDataSet("UserLicenseGroupListPlugin.deleteUserLicenseGroup",
                    DBRoute.base, querySql)) {
                boolean ctrlAmount = LicenseCache.isCtrlAmount();
                Map<Long, Integer> licRemainNumMap = new HashMap<>(userIds.size());
                Set<Long> deUsers = new HashSet<>();
                Map<String, Set<String>> assignedData = new HashMap<>(userIds.size());
                Map<Long, Set<Long>> userMap = new HashMap<>(16);
                Map<Long, Integer> userIndex = new HashMap<>(16);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long orgId = row.getLong("forgid");
                    Long userId = row.getLong("fuserid");
                    Long groupId = row.getLong("fgroupid");
                    String s = String.valueOf(groupId);
                    String syncStatus = row.getString("fsyncstatus");
                    // Rows with no user, a zero user or a zero group are skipped entirely. They
                    // are still deleted by the id filter below, but they give back no count and
                    // get no log entry.
                    if (userId == null || null == groupId || "0".equals(s) || 0L == userId.longValue()) {
                        continue;
                    }
                    if (assignEnable && null != orgId && 0L != orgId.longValue()) {
                        legalPersonMap.computeIfAbsent(orgId, k -> new HashSet()).add(groupId);
                    }
                    if (isHighAvailability) {
                        userMap.computeIfAbsent(groupId, k -> new HashSet()).add(userId);
                        userIndex.put(userId, Integer.valueOf(0));
                    }
                    // Counts how many licenses each group gets back. When amounts are controlled,
                    // only rows with sync status "1" count; otherwise every row counts. For
                    // example, two deleted rows of one group, with statuses "1" and "2", give that
                    // group 1 under control and 2 without it.
                    if (ctrlAmount) {
                        if ("1".equals(syncStatus)) {
                            Integer remainNum = licRemainNumMap.get(groupId);
                            licRemainNumMap.put(groupId, Integer.valueOf(
                                    null == remainNum ? 1 : (1 + remainNum.intValue())));
                        }
                    } else {
                        Integer remainNum = licRemainNumMap.get(groupId);
                        licRemainNumMap.put(groupId,
                                Integer.valueOf(null == remainNum ? 1 : (1 + remainNum.intValue())));
                    }
                    deUsers.add(userId);
                    // Collects, per user, the group ids being removed, so the cached group set of
                    // each user can be shrunk below.
                    assignedData.computeIfAbsent(String.valueOf(userId), k -> new HashSet()).add(s);
                    LicenseAssignLog assignLog
                            = new LicenseAssignLog(TimeServiceHelper.now(), currUserId, userId, "",
                            2, 1, groupId, true);
                    logs.add(assignLog);
                }
                // Removes the deleted groups from each user's cached group set. A user cached with
                // groups 10 and 11 who loses 10 is rewritten with 11 only. Users with no cached
                // value are left alone.
                if (!CollectionUtils.isEmpty(assignedData)) {
                    String[] keysArr = assignedData.keySet().toArray(new String[0]);
                    Map<String, Object> needUpdateCacheMap = new HashMap<>(16);
                    List<String> user2GroupsCache = LicenseCacheMrg.getCache(
                            LicenseCacheMrg.getType4UserLicenseGroups(), keysArr);
                    for (int i = 0; i < keysArr.length; i++) {
                        String key = keysArr[i];
                        // The cache result is read by position, so it must line up one to one with
                        // keysArr.
                        String value = user2GroupsCache.get(i);
                        Set<String> groups = assignedData.get(key);
                        if (CollectionUtils.isEmpty(groups)) {
                            groups = new HashSet<>(16);
                        }
                        if (StringUtils.isNotBlank(value)) {
                            Set<String> groups2 = SerializationUtils.fromJsonString(value, Set.class);
                            groups2.removeAll(groups);
                            needUpdateCacheMap.put(key, SerializationUtils.toJsonString(groups2));
                        }
                    }
                    if (!CollectionUtils.isEmpty(needUpdateCacheMap)) {
                        LicenseCacheMrg.putCache(LicenseCacheMrg.getType4UserLicenseGroups(),
                                needUpdateCacheMap);
                    }
                }
                // The records are deleted before the bitmap and legal-assign updates, so the
                // recount below sees the rows already removed.
                DeleteServiceHelper.delete(LIC_USERLICENSEGROUP, new QFilter[] {
                        new QFilter("id", "in", userIds)
                });
                // In high-availability mode, each deleted user's bitmap index is looked up and
                // removed from the group relations. Users missing from lic_userbitmapindex keep
                // the default index 0.
                if (isHighAvailability) {
                    QFilter[] filters = {
                            new QFilter("id", "in", userIndex.keySet())
                    };
                    DynamicObjectCollection indexs
                            = QueryServiceHelper.query("lic_userbitmapindex", "id, bitmapindex", filters);
                    if (null != indexs && !indexs.isEmpty()) {
                        for (DynamicObject obj : indexs) {
                            userIndex.put(Long.valueOf(obj.getLong("id")),
                                    Integer.valueOf(obj.getInt("bitmapindex")));
                        }
                    }
                    Map<Long, List<Integer>> deleteUserMap = new HashMap<>(16);
                    for (Map.Entry<Long, Set<Long>> userEntry : userMap.entrySet()) {
                        Long groupId = userEntry.getKey();
                        Set<Long> ids = userEntry.getValue();
                        List<Integer> indexList = new ArrayList<>(ids.size());
                        for (Long id : ids) {
                            indexList.add(userIndex.get(id));
                        }
                        deleteUserMap.put(groupId, indexList);
                    }
                    LicenseUserRelEngine.removeLicUserGroup(deleteUserMap);
                }
                // Recounts, for each legal person and group touched, the remaining records with
                // sync status "1" and stores the count as fusednum. Each parameter row repeats org
                // and group because the statement uses them twice.
                if (assignEnable && !legalPersonMap.isEmpty()) {
                    List<Object[]> fusedCountArr = new ArrayList<>(16);
                    for (Map.Entry<Long, Set<Long>> assignLegal : legalPersonMap.entrySet()) {
                        Long forgId = assignLegal.getKey();
                        Set<Long> groupIds = assignLegal.getValue();
                        for (Long groupId : groupIds) {
                            List<Long> args = Arrays.asList(new Long[] {
                                    forgId, groupId, forgId, groupId
                            });
                            fusedCountArr.add(args.toArray());
                        }
                    }
                    String sql
                            = "UPDATE t_lic_legalassign SET fusednum = (SELECT COUNT(1) FROM t_lic_userlicensegroup WHERE forgid = ? AND fgroupid = ? AND fsyncstatus = '1') WHERE forgid = ? AND fgroupid = ?";
                    DB.executeBatch(DBRoute.base, sql, fusedCountArr);
                }
                LOG.info("UserLicenseGroupListPlugin:批量删除成功,userid:" + deUsers);
                updateLicenseRemainCounts(licRemainNumMap);
            } catch (Exception e) {
                handle.markRollback();
                getView().showErrorNotification(ResManager.loadKDString("删除失败。",
                        "UserLicenseGroupListPlugin_25", "bos-license-formplugin"));
                throw e;
            } finally {
                handle.close();
            }
        }
        // Logs are added through the service after the lock and transaction are released. A
        // failure here happens after the delete has already been committed.
        service = ServiceFactory.getService(ILicenseService.class);
        service.addAssignLogs(logs);
        getView().showSuccessNotification(
                ResManager.loadKDString("删除成功。", "UserLicenseGroupListPlugin_26", "bos-license-formplugin"),
                TIP_DURATION);
        refreshAllLists();
    }

    /**
     * Gives freed counts back to every license detail whose group is in the map, then saves all
     * loaded licenses. Remaining grows but is capped at total, and assigned shrinks but never
     * below zero. For example, remaining 3 plus 2 with total 4 becomes 4, and assigned 1 minus 2
     * becomes 0.
     */
    private void updateLicenseRemainCounts(Map<Long, Integer> licRemainNumMap) {
        if (licRemainNumMap.isEmpty()) {
            return;
        }
        DynamicObject[] licenses
                = BusinessDataServiceHelper.load("lic_license", LICENSE_LOAD_FIELDS, new QFilter[0]);
        int length = licenses.length;
        for (int i = 0; i < length; i++) {
            DynamicObject license = licenses[i];
            DynamicObjectCollection licDetails = license.getDynamicObjectCollection("lic_licensedetail");
            for (DynamicObject licenseDetail : licDetails) {
                DynamicObject groupNum = licenseDetail.getDynamicObject("group");
                if (groupNum == null) {
                    continue;
                }
                String groupId = groupNum.getPkValue().toString();
                Integer integer = licRemainNumMap.get(Long.valueOf(groupId));
                if (null == integer) {
                    continue;
                }
                int remainCount = licenseDetail.getInt("remaincount");
                int totalCount = licenseDetail.getInt("totalcount");
                licenseDetail.set("remaincount", Integer.valueOf(Math.min(remainCount + integer.intValue(), totalCount)));
                int assignedCount = licenseDetail.getInt("assignedcount");
                licenseDetail.set("assignedcount", Integer.valueOf(Math.max(assignedCount - integer.intValue(), 0)));
            }
        }
        SaveServiceHelper.save(licenses);
    }

    /**
     * The page id joins this page's id with the bill form id, so each target list opens at most
     * once per page and a repeat call reuses that id.
     */
    private void showListForm(String billFormId, Map<String, Object> customParams, CloseCallBack back, ShowType type) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(type);
        parameter.setBillFormId(billFormId);
        parameter.setPageId(getView().getPageId() + billFormId);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (back != null) {
            parameter.setCloseCallBack(back);
        }
        getView().showForm(parameter);
    }

    /**
     * Updates the tab titles after each bind, so their counts follow the latest group data.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateTabTitles();
    }

    /**
     * Wraps plain text as a text-type tip used as a column header hint on the group list.
     */
    private Tips createTips(String tipsInfo) {
        Tips tips = new Tips();
        tips.setType("text");
        LocaleString content = new LocaleString();
        content.setLocaleValue(tipsInfo);
        tips.setContent(content);
        return tips;
    }

    /**
     * Sets up the page on first load. Sync controls and status columns are shown or hidden by
     * mode, and a public-cloud tenant overrides the mode settings. Export is limited to top
     * admins. The legal-person combo is loaded and the lists refreshed only when legal-person
     * assignment is on.
     */
    public void afterCreateNewData(EventObject e) {
        // The result is ignored here, so a data center that is not upgraded only shows a notice on
        // load and does not block the page.
        checkDataCenterUpgrade();
        getView().setVisible(false, new String[]
                {"iscontainlower", "flexpanel_treebtn"});

        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean isPubTenant = Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
        getView().setVisible(!highAvailabilityMode, new String[] {OP_REGUSER, "syncstatus"});
        getView().setVisible(highAvailabilityMode, new String[] {"updatelicense", "licsnapshot", "status"});
        // Runs after the mode settings above, so for a public-cloud tenant these visibility
        // choices win.
        if (isPubTenant) {
            getView().setVisible(false, new String[] {OP_REGUSER, "syncstatus"});
            getView().setVisible(true, new String[] {"updatelicense", "status"});
        }
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> adminUserIds = getTopAdminUserIds();
        getView().setVisible(adminUserIds.contains(userId), new String[] {OP_EXPORT});

        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (!enableLegalPersonAssign) {
            getView().setVisible(false, new String[] {"legalperson", FLEX_PANEL_AP4, LICENSE_REPORT, "org.name"});
        } else {
            // An inconsistent legal-person quota only shows a message; loading the combo and
            // refreshing still go ahead.
            if (!UserLicenseGroupUtil.checkLegalPersonAssignData()) {
                getView().showMessage(
                        ResManager.loadKDString(
                                "存在各法人公司许可分配总和>购买许可数的情况，请在“许可分配明细”页面重新分配各法人公司许可的数量。",
                                "UserLicenseGroupListPlugin_48", "bos-license-formplugin")
                );
            }
            loadLegalPersonCombo();
            refreshAllLists();
        }
    }

    /**
     * Returns true only when every account of the tenant has a row with the fixed id in
     * T_OPEN_3RDAPPS. Each account starts on the not-upgraded list and is taken off when its count
     * is above zero. A query failure leaves it on the list, but a connection timeout ends the
     * check at once with its own message.
     */
    private boolean checkDataCenterUpgrade() {
        List<Account> allAccounts = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
        List<String> notUpgradeAccounts = new ArrayList<>(allAccounts.size());
        for (Account account : allAccounts) {
            String accountId = account.getAccountId();
            notUpgradeAccounts.add(accountId);
            Properties tenantDBInfo = AccountUtils.getTenantDBInfo(account);
            // Missing database info for any account throws at once, so no later account is
            // checked.
            if (tenantDBInfo == null) {
                LOG.error(ErrorCodeUtils.getDBIntralError());
                throw new KDException(BosErrorCode.configNotFound, new Object[] {ErrorCodeUtils.getDBIntralError()});
            }
            boolean upgrade = false;
            Connection con = null;
            PreparedStatement ps = null;
            ResultSet resultSet = null;
            try {
                // Opens a direct connection per account. resultSet, ps and con are released in
                // finally even when the query fails.
                con = MCDBUtil.getConnection(account, tenantDBInfo);// NOSONAR
                ps = con.prepareStatement("SELECT count(1) fcount FROM T_OPEN_3RDAPPS WHERE FID = 1773307281585239040 ");
                resultSet = ps.executeQuery();
                if (resultSet.next()) {
                    int count = resultSet.getInt("fcount");
                    if (count > 0) {
                        upgrade = true;
                    }
                }
            } catch (SQLTimeoutException timeoutException) {
                LOG.error(timeoutException);
                String errMsg = timeoutException.getMessage();
                if (!StringUtils.isBlank(errMsg) &&
                        (errMsg.contains("timeout")
                                || errMsg.contains("connection timed out"))) {
                    getView().showErrorNotification(ResManager.loadKDString(
                            "数据库连接超时，请联系管理员。",
                            "UserLicenseGroupListPlugin_108", "bos-license-formplugin"));
                    return false;
                }
            } catch (PSQLException psqlException) {
                LOG.error(psqlException);
                String errMsg = psqlException.getMessage();
                if (!StringUtils.isBlank(errMsg) &&
                        (errMsg.contains("timeout")
                                || errMsg.contains("connection timed out"))) {
                    getView().showErrorNotification(ResManager.loadKDString(
                            "数据库连接超时，请联系管理员。",
                            "UserLicenseGroupListPlugin_108", "bos-license-formplugin"));
                    return false;
                }
            } catch (Exception ex) {
                LOG.error(ex);
            } finally {
                SQLUtils.cleanup(resultSet, ps, con);
            }
            if (upgrade) {
                notUpgradeAccounts.remove(accountId);
            }
        }
        if (!notUpgradeAccounts.isEmpty()) {
            // Account ids are joined with slashes, such as "a/b", inside one error message.
            String noUpgradeAccountStr = String.join("/",
                    notUpgradeAccounts.toArray(new String[0]));
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString(
                            "数据中心%1$s未升级，由于多个数据中心共用一套许可文件，为了不影响您分配用户许可和删除用户许可，请将所有的数据中心升级到同一版本。",
                            "UserLicenseGroupListPlugin_106", "bos-license-formplugin"), noUpgradeAccountStr));
        }
        return notUpgradeAccounts.isEmpty();
    }

    /**
     * Returns the user ids of all top admins from the permission service. The result decides both
     * the export button's visibility and the "all" legal-person item.
     */
    private Set<Long> getTopAdminUserIds() {
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        List<AdminInfo> topAdminInfo = service.getTopAdminInfo();
        Set<Long> adminUserIds = new HashSet<>(4);
        for (AdminInfo adminInfo : topAdminInfo) {
            adminUserIds.add(adminInfo.getUserid());
        }
        return adminUserIds;
    }

    /**
     * Rebuilds the user-list filters. Selected groups win; otherwise, with a legal person other
     * than "0", all cached groups are used. The current tab adds a sync-status filter and the
     * legal person adds an org filter. Then every filter, with its nested filters, is rewritten
     * through transFilter, so that org-field filters hit the user's department fields.
     */
    public void setFilter(SetFilterEvent e) {

        List<QFilter> qFilters = e.getQFilters();
        LOG.info("UserLicenseGroupListPlugin.setFilter:{}", qFilters);
        Set<String> selectedGroupKeys = getSelectedGroupInfos().keySet();
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        String legalPersonId = getSelectedLegalPersonId();
        Set<Long> groupIds = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(selectedGroupKeys)) {
            for (String selectedGroupKey : selectedGroupKeys) {
                groupIds.add(Long.parseLong(selectedGroupKey));
            }
            qFilters.add(new QFilter("group", "in", groupIds));
        } else if (enableLegalPersonAssign
                && !("0".equals(legalPersonId))) {
            Set<String> groupCache = getGroupInfoCache().keySet();
            for (String s : groupCache) {
                groupIds.add(Long.parseLong(s));
            }
            if (CollectionUtils.isEmpty(groupIds)) {
                // With a legal person chosen but no cached groups, this condition, 1 equal to 2,
                // matches no row, so the list shows nothing instead of every group.
                qFilters.add(new QFilter("1", "=", 2));
            } else {
                qFilters.add(new QFilter("group", "in", groupIds));
            }
        }
        Tab tab = getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // The used tab shows sync statuses "1" and "2", the warn tab shows "3" and "4", and any
        // other tab adds no status filter.
        if ("used_unused".equals(currentTab)) {
            List<String> list = Arrays.asList(new String[] {"1", "2"});
            qFilters.add(new QFilter("syncstatus", "in", list));
        } else if ("warn".equals(currentTab)) {
            List<String> list = Arrays.asList(new String[] {"3", "4"});
            qFilters.add(new QFilter("syncstatus", "in", list));
        }
        if (enableLegalPersonAssign && !("0".equals(legalPersonId))
                && !StringUtils.isBlank(legalPersonId)) {
            qFilters.add(new QFilter("org.id", "=", Long.valueOf(legalPersonId)));
        }
        if (qFilters == null || qFilters.isEmpty()) {
            return;
        }
        // Each filter is copied as a plain property, compare and value filter, and its nested
        // filters are added after it. A nested "or" filter joins the last filter added, and any
        // other operator adds a new one.
        ArrayList<QFilter> transFilters = new ArrayList<>(2);
        for (QFilter qFilter : qFilters) {
            if (null == qFilter) {
                continue;
            }
            transFilter(transFilters, qFilter, "and");
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter filter = nest.getFilter();
                String op = nest.getOp();
                transFilter(transFilters, filter, op);
            }
        }
        // The event's own list is cleared and refilled, not replaced, so the caller keeps the same
        // list reference.
        e.getQFilters().clear();
        LOG.info("UserLicenseGroupListPlugin.transFilters:{}", transFilters);
        e.getQFilters().addAll(transFilters);
    }

    /**
     * Copies one filter and rewrites mainorg and mainorgfullname onto the user's department name
     * or org full name. Empty-value filters become empty-or-not-exists. Negative compares also
     * match rows where the field is null. Positive compares, with "ftlike" turned into "like", are
     * limited to rows that are not part-time jobs.
     */
    private void transFilter(List<QFilter> list, QFilter qFilter, String op) {
        if (null == qFilter) {
            return;
        }
        String field = qFilter.getProperty();
        String cp = qFilter.getCP();
        QFilter newFilter = new QFilter(field, cp, qFilter.getValue());
        if (field.equals("mainorg") || field.equals("mainorgfullname")) {
            String userField = mapFilterField(field);
            if (qFilter.getValue() instanceof QEmptyValue) {
                newFilter = QFilter.emptyOrNotExists(userField);
                LOG.info(userField + ":" + newFilter.toString());
            } else if (cp.equalsIgnoreCase("is not null")) {
                newFilter = new QFilter(userField, "is not null", "");
            } else if (cp.equalsIgnoreCase("not like")
                    || cp.equalsIgnoreCase("!=")) {
                newFilter = new QFilter(userField, cp, qFilter.getValue());
                newFilter.and(
                        new QFilter("user.entryentity.ispartjob", "=",
                        false));
                newFilter.or(new QFilter(userField, "is null", ""));
            } else {
                cp = "ftlike".equals(cp) ? "like" : cp;
                newFilter = new QFilter(userField, cp, qFilter.getValue());
                newFilter.and(new QFilter("user.entryentity.ispartjob", "=",
                        false));
            }
        }
        // An "or" is added to the last filter in the list, so it needs a filter already there. The
        // outer loop always adds each top-level filter with "and" before its nested filters.
        if ("or".equalsIgnoreCase(op)) {
            list.get(list.size() - 1).or(newFilter);
        } else {
            list.add(newFilter);
        }
    }

    /**
     * Maps the two org filter keys to user entry fields. Any other key is returned as it is.
     */
    private String mapFilterField(String field) {
        switch (field) {
            case "mainorg":
                field = "user.entryentity.dpt.name";
                break;
            case "mainorgfullname":
                field = "user.entryentity.orgstructure.fullname";
                break;
            default:
        }
        return field;
    }

    /**
     * When the legal person changes, the new id is stored in the page cache, with "" for null.
     * Both lists are then cleared and refreshed and the titles updated, because the group counts
     * and user filter both depend on the legal person.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getProperty()
                .getName()
                .equals(LEGAL_PERSON)) {
            String legalPersonId = getSelectedLegalPersonId();
            if (null == legalPersonId) {
                getPageCache().put("legalpersonId", "");
            } else {
                getPageCache().put("legalpersonId", legalPersonId);
            }
            BillList control = getControl(GROUP_INFO_LIST_CTRL);
            control.clearSelection();
            control.refresh();
            clearAndRefreshBillListAp();
            updateTabTitles();
        }
    }

    /**
     * Removes columns that do not fit the mode. org.name is removed when legal-person assignment
     * is off, syncstatus in high-availability mode or for public-cloud tenants, and status in
     * every other case. The two status columns are never both kept.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        List<IListColumn> listColumns = args.getListColumns();
        boolean isHighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean isPubTenant = Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
        Iterator<IListColumn> iterator = listColumns.iterator();
        while (iterator.hasNext()) {
            IListColumn listColumn = iterator.next();
            String listFieldKey = listColumn.getListFieldKey();
            if ("org.name".equals(listFieldKey)
                    && !enableLegalPersonAssign) {
                iterator.remove();
                continue;
            }
            if (FIELD_SYNC_STATUS.equals(listFieldKey)
                    && (isHighAvailabilityMode || isPubTenant)) {
                iterator.remove();
                continue;
            }
            if (FIELD_STATUS.equals(listFieldKey)
                    && !isHighAvailabilityMode && !isPubTenant) {
                iterator.remove();
            }
        }
    }

    /**
     * The user list gets its own data provider, set up before the list loads any data.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new UserLicenseGroupListDataProvider());
    }

    /**
     * Replaces the default hyperlink action with a diagnosis of why the assignment is abnormal.
     * Messages come from the assign log, the matching sync log details, or, failing those, from
     * buildAbnormalMessage. Matched user messages are shown in preference to group-wide ones.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        BillListHyperLinkClickEvent event
                = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = event.getCurrentRow();
        if (currentRow == null) {
            return;
        }
        Long primaryKeyValue = (Long) currentRow.getPrimaryKeyValue();
        QFilter[] filters = {
                new QFilter("id", "=", primaryKeyValue)
        };
        String selectFields
                = "licensesource,syncstatus,user.id,user.fuid,user.isforbidden,user.enable,user.phone,user.email,user.username,user.number,group.id,group.type,synclog,group.number";
        DynamicObjectCollection objectCollection
                = QueryServiceHelper.query("lic_userlicensegroup", selectFields, filters);
        if (CollectionUtils.isEmpty(objectCollection)) {
            return;
        }
        DynamicObject dynamicObject = objectCollection.get(0);

        String syncStatus = dynamicObject.getString(FIELD_SYNC_STATUS);
        // Records with sync status "1" or "2" are not diagnosed, and the click does nothing.
        if ("1".equals(syncStatus) || SYNCSTATUS.equals(syncStatus)) {
            return;
        }

        if (null == dynamicObject.get("user.id")) {
            getView().showMessage(ResManager.loadKDString("不存在该用户，可能已被删除。",
                    "UserLicenseGroupListPlugin_64", "bos-license-formplugin"));
            return;
        }
        if (null == dynamicObject.get("group.id")) {
            getView().showMessage(ResManager.loadKDString("不存在该许可分组。",
                    "UserLicenseGroupListPlugin_96", "bos-license-formplugin"));
            return;
        }
        Long sysUserId = dynamicObject.getLong("user.id");
        String phone = dynamicObject.getString("user.phone");
        String email = dynamicObject.getString("user.email");
        String username = dynamicObject.getString("user.username");
        String groupNum = dynamicObject.getString("group.number");
        Long groupId = dynamicObject.getLong("group.id");
        StringBuilder exceptionMsg = new StringBuilder();
        StringBuilder registeredMsg = new StringBuilder();
        String synLogId = dynamicObject.getString("synclog");
        // A synclog of blank or "0" means the record points to no sync log.
        boolean noSyncDetail = (StringUtils.isBlank(synLogId) || "0".equals(synLogId));
        // With no sync log and license source "6", the message is taken from the newest assign log
        // entry for this user and group with operate and status "0". Otherwise the newest sync log
        // overall is used.
        if (noSyncDetail && "6".equals(dynamicObject.getString("licensesource"))) {
            String assignLogDescription = DB.query(DBRoute.base,
                    "select top 1 fdescription from t_lic_assignlog where fassignuserid  = ? and fgroupid = ? and foperate  = '0' and fstatus = '0' order by fid desc ",
                    new Object[] {
                            sysUserId, groupId
                    }, rs -> rs.next() ? rs.getString("fdescription") : "");
            if (StringUtils.isNotBlank(assignLogDescription)) {
                registeredMsg.append(assignLogDescription);
            }
        } else if (noSyncDetail) {
            synLogId = DB.query(DBRoute.base,
                    "select Top 1 fid,foptime from t_lic_licsynclog order by foptime desc",
                    null, rs -> rs.next() ? rs.getString("fid") : "");
        }

        DynamicObjectCollection licenseServerResult = null;
        // Sync details are loaded only for a real log id, and an id that is not a number makes
        // parseLong throw.
        if (StringUtils.isNotBlank(synLogId) && !"0".equals(synLogId)) {
            filters = new QFilter[] {
                    new QFilter("taskid", "=", Long.parseLong(synLogId)),
            };

            licenseServerResult = QueryServiceHelper.query(ENTITY_SYNC_DETAIL,
                    "phone,email,user,id,reason,description,success,operation", filters);
        }
        if (!CollectionUtils.isEmpty(licenseServerResult)) {
            for (DynamicObject licenseSyncDetail : licenseServerResult) {
                // 没失败的不记录
                if (licenseSyncDetail.getBoolean("success")) {
                    continue;
                }
                String reason = licenseSyncDetail.getString("reason");
                String syncPhone = licenseSyncDetail.getString("phone");
                String syncEmail = licenseSyncDetail.getString("email");
                String syncUsername = licenseSyncDetail.getString("user");
                String operation = licenseSyncDetail.getString("operation");
                boolean emptyPhone = StringUtils.isBlank(syncPhone);
                boolean emptyEmail = StringUtils.isBlank(syncEmail);
                boolean emptyUsername = StringUtils.isBlank(syncUsername);
                String description;
                if (StringUtils.isBlank(reason)) {
                    description = licenseSyncDetail.getString("description");
                } else {
                    description = reason;
                }
                //根据手机号、邮箱、用户名 来判断是否是该用户的整体同步结果
                if (emptyPhone && emptyEmail && emptyUsername) {
                    // A failed detail with no phone, email or user name is group-wide. Its
                    // reduceTotal and reduceGroup entries count only when the code in parentheses
                    // in the description matches this record's group number. Other group-wide
                    // failures always count.
                    boolean isReduceTotal = StringUtils.equals(operation, "reduceTotal");
                    boolean isReduceGroup = StringUtils.equals(operation, "reduceGroup");
                    String descGroupNum = null;
                    if (StringUtils.isNotBlank(description) && (isReduceTotal || isReduceGroup)) {
                        //提取该记录括号中的分组编码
                        int indexOfLeft = description.indexOf("(");
                        // Half-width parentheses are tried first, then full-width ones for each
                        // side. "Reduce (G1)" gives "G1", and an order where the right mark comes
                        // before the left gives no code.
                        if (indexOfLeft == -1) {
                            indexOfLeft = description.indexOf("（");
                        }
                        int indexOfRight = description.indexOf(")");
                        if (indexOfRight == -1) {
                            indexOfRight = description.indexOf("）");
                        }
                        if (indexOfLeft != -1 && indexOfRight > indexOfLeft) {
                            descGroupNum = description.substring(indexOfLeft + 1, indexOfRight);
                        }
                    }
                    //判断是否是该用户的分组，是的话加进去
                    if ((isReduceTotal || isReduceGroup)
                            && StringUtils.equalsIgnoreCase(descGroupNum, groupNum)) {
                        exceptionMsg.append(description).append("\r\n");
                        continue;
                    }
                    if (isReduceTotal || isReduceGroup) {
                        continue;
                    }
                    exceptionMsg.append(description).append("\r\n");
                } else if (isSameValue(phone, syncPhone)
                        || isSameValue(email, syncEmail)
                        || isSameValue(username, syncUsername)) {
                    // A failure that matches this user's phone, email or user name, ignoring case
                    // and ignoring blanks, goes into the user message, which wins when shown.
                    registeredMsg.append(description).append("\r\n");
                }
            }
        }

        // Only when no log matched at all are the user and group checked directly for known
        // causes.
        if (exceptionMsg.length() == 0 && registeredMsg.length() == 0) {
            registeredMsg = buildAbnormalMessage(dynamicObject, dynamicObject, groupNum);
        }
        if (registeredMsg.length() == 0 && exceptionMsg.length() == 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("没有查找到该用户的相关异常日志。",
                            "UserLicenseGroupListPlugin_47", "bos-license-formplugin"));
            return;
        }
        getView().showMessage(
                registeredMsg.length() == 0 ? exceptionMsg.toString() : registeredMsg.toString());
    }

    /**
     * Blank values never match, so two users with empty emails are not treated as the same user.
     */
    private boolean isSameValue(CharSequence originVal, CharSequence targetVal) {
        if (StringUtils.isBlank(originVal) || StringUtils.isBlank(targetVal)) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(originVal, targetVal);
    }

    /**
     * Finds a likely cause in a fixed order and usually stops at the first hit. Feature groups,
     * disabled states and a missing unique field end the check early. Then come duplicate phone,
     * email, user name or uid, a group with no seats or not bought, and a final advice line for
     * the default on-premise mode.
     */
    private StringBuilder buildAbnormalMessage(DynamicObject dynamicObject,
                                               DynamicObject object, String groupNum) {
        StringBuilder builder = new StringBuilder();
        if (null == object) {
            builder.append(ResManager.loadKDString("不存在该许可分组。",
                    "UserLicenseGroupListPlugin_96", "bos-license-formplugin"));
            return builder;
        }
        String groupType = object.getString("group.type");
        if ("2".equals(groupType)) {
            builder.append(ResManager.loadKDString("特性许可分组默认全员拥有，不需要分配用户。",
                    "UserLicenseGroupListPlugin_98", "bos-license-formplugin"));
            return builder;
        }

        Long groupId = object.getLong("group.id");
        if (!dynamicObject.getBoolean("user.enable")) {
            builder.append(ResManager.loadKDString("人员的状态为“禁用”。",
                    "UserLicenseGroupListPlugin_66", "bos-license-formplugin"))
                    .append("\r\n");
        }
        if (dynamicObject.getBoolean("user.isforbidden")) {
            builder.append(ResManager.loadKDString("用户的状态为“禁用”。",
                    "UserLicenseGroupListPlugin_65", "bos-license-formplugin"))
                    .append("\r\n");
        }
        // Disabled states are reported together, and no later checks run when either is found.
        if (builder.length() != 0) {
            return builder;
        }
        boolean isPubTenant = Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean ctrlAmountIgnoreTime = LicenseCache.isCtrlAmountIgnoreTime();
        // The upload notice is added but the checks go on, so later causes can follow it in the
        // same message.
        if ("false".equals(System.getProperty("license.upload"))
                && !ctrlAmountIgnoreTime && !highAvailabilityMode) {
            builder.append(ResManager.loadKDString("注册用户信息不上传，请检查租户管理中心参数配置",
                    "UserLicenseGroupListPlugin_67", "bos-license-formplugin"))
                    .append("\r\n");
        }
        long sysUserId = dynamicObject.getLong("user.id");
        if (highAvailabilityMode) {
            String fieldNum = (String) LicenseUtil.getUniqueCharacteristic().get("fieldNum");
            String uniqueCharacter = dynamicObject.getString("user." + fieldNum);
            if (StringUtils.isBlank(uniqueCharacter)) {
                builder.append(
                        ResManager.loadKDString("多数据中心去重合并唯一标识字段 %s 为空。",
                                "UserLicenseGroupListPlugin_72", "bos-license-formplugin",
                                fieldNum))
                        .append("\r\n");
                return builder;
            }
        }
        String phone = dynamicObject.getString("user.phone");
        boolean isEmptyPhone = StringUtils.isBlank(phone);
        String email = dynamicObject.getString("user.email");
        boolean isEmptyEmail = StringUtils.isBlank(email);
        String usernameStr = dynamicObject.getString("user.username");
        boolean isEmptyUsername = StringUtils.isBlank(usernameStr);
        String uid = dynamicObject.getString("user.fuid");
        // A fuid of "0" sets externalUser, which skips the uid comparison below.
        boolean externalUser = "0".equals(uid);
        String sql = "select su.fid,su.fphone,su.fuid,su.femail,suu.fusername,su.fnumber "
                + "from t_sec_user su join t_sec_user_u suu on(su.fid = suu.fid)";
        // Scans every user except this one and stops at the first duplicate found. Phone is tested
        // before email, user name and uid, so only the first matching field of the first matching
        // user is reported.
        DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                if (sysUserId == rs.getLong("fid")) {
                    continue;
                }
                String existedPhone = rs.getString("fphone");
                String existedEmail = rs.getString("femail");
                String existedUid = rs.getString("fuid");
                String existedUsernameStr = rs.getString("fusername");
                String existedNum = rs.getString("fnumber");
                if (!isEmptyPhone && phone.equals(existedPhone)) {
                    builder.append(
                            ResManager.loadKDString("存在相同手机号，请及时修改。",
                                    "UserLicenseGroupListPlugin_68", "bos-license-formplugin"))
                            .append("\r\n");
                    return null;
                }
                if (!isEmptyEmail && email.equals(existedEmail)) {
                    builder.append(
                            ResManager.loadKDString("存在相同邮箱的用户（工号%s）。",
                                    "UserLicenseGroupListPlugin_69", "bos-license-formplugin", existedNum))
                            .append("\r\n");
                    return null;
                }
                if (!isEmptyUsername && usernameStr.equals(existedUsernameStr)) {
                    builder.append(ResManager.loadKDString("存在相同的用户名（工号：%s），请及时修改。",
                                    "UserLicenseGroupListPlugin_70", "bos-license-formplugin", existedNum))
                            .append("\r\n");
                    return null;
                }
                if (!externalUser && uid.equals(existedUid)) {
                    builder.append(
                            ResManager.loadKDString("存在相同uid，请及时修改。",
                                    "UserLicenseGroupListPlugin_71", "bos-license-formplugin"))
                            .append("\r\n");
                    return null;
                }
            }
            return null;
        });
        Map<Long, String> allGroupIdAndName = LicenseGroupUtil.getAllGroupIdAndName(null);
        // The seat check runs only when no earlier cause was found. It reads the license detail
        // row of this group.
        if (StringUtils.isBlank(builder)) {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select fassignedcount,ftotalcount from t_lic_licensedetail ");
            sqlBuilder.append("where fgroupid").append(" = ").append(groupId);
            DB.query(DBRoute.base, sqlBuilder.toString(), rs -> {
                        boolean existed = false;
                        if (rs.next()) {
                            existed = true;
                            int assignedCount = rs.getInt("fassignedcount");
                            int totalCount = rs.getInt("ftotalcount");
                            // A detail with assigned 5 and total 5 reports a seat shortage;
                            // assigned 4 and total 5 adds nothing.
                            if (assignedCount >= totalCount) {
                                builder.append(

                                        String.format(ResManager.loadKDString(
                                                        "%1$s（%2$s）站点数不足。",
                                                        "UserLicenseGroupListPlugin_73",
                                                        "bos-license-formplugin"),
                                                allGroupIdAndName.get(groupId), groupNum)
                                ).append("\r\n");
                            }
                        }
                        // With no detail row, a blank name from allGroupIdAndName chooses the "not
                        // bought" message, and a known name chooses "group does not exist".
                        if (!existed) {
                            String groupName = allGroupIdAndName.get(groupId);
                            if (StringUtils.isBlank(groupName)) {
                                builder.append(
                                        String.format(ResManager.loadKDString(
                                                        "%1$s（%2$s）未购买。",
                                                        "UserLicenseGroupListPlugin_74",
                                                        "bos-license-formplugin"),
                                                allGroupIdAndName.get(groupId), groupNum)
                                );
                            } else {
                                builder.append(
                                        ResManager.loadKDString(
                                                "许可分组不存在。",
                                                "UserLicenseGroupListPlugin_97",
                                                "bos-license-formplugin")

                                );
                            }
                            builder.append("\r\n");
                        }
                        return null;
                    }
            );
        }
        // The final advice line is added only when nothing was found and the tenant is neither
        // public cloud, nor controlled ignoring time, nor high-availability.
        if (StringUtils.isBlank(builder) && !isPubTenant && !ctrlAmountIgnoreTime && !highAvailabilityMode) {
            builder.append(
                    String.format(ResManager.loadKDString(
                            "企业平台中该用户未分配%1$s（%2$s）或不存在该用户，请登录企业平台查看。",
                            "UserLicenseGroupListPlugin_75", "bos-license-formplugin"),
                            allGroupIdAndName.get(groupId), groupNum)).append("\r\n");
        }
        return builder;
    }

    /**
     * Validates operations before they run and cancels them by setting cancel on args. Adding,
     * deleting and syncing also need every data center upgraded. Importing and exporting need only
     * admin rights.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // Admin rights are checked once here for the import and export branches; the other
        // branches check again with currUserId.
        boolean admin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        long currUserId = RequestContext.get().getCurrUserId();
        switch (source.getOperateKey().toLowerCase(Locale.ENGLISH)) {
            case "addusergroup":
                if (!PermissionServiceHelper.isAdminUser(currUserId)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("非管理员，无分配用户许可权限。",
                                    "UserLicenseGroupListPlugin_53", "bos-license-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (!checkDataCenterUpgrade()) {
                    args.setCancel(true);
                    return;
                }
                if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
                    List<Long> adminChargeOrgs = PermissionServiceHelper.getAdminChargeOrgs(currUserId);
                    String legalPersonId = getSelectedLegalPersonId();
                    if ("0".equals(legalPersonId) || StringUtils.isBlank(legalPersonId)) {
                        getView().showTipNotification(
                                ResManager.loadKDString("请选择法人公司。",
                                        "UserLicenseGroupListPlugin_41", "bos-license-formplugin"),
                                TIP_DURATION);
                        args.setCancel(true);
                        return;
                    }
                    if (null == adminChargeOrgs || !adminChargeOrgs.contains(Long.parseLong(legalPersonId))) {
                        getView().showTipNotification(
                                ResManager.loadKDString("该管理员无当前“法人公司”的管辖权限。",
                                        "UserLicenseGroupListPlugin_76", "bos-license-formplugin"),
                                TIP_DURATION);
                        args.setCancel(true);
                        return;
                    }
                }
                Map<String, Map<String, String>> groupInfos = getSelectedGroupInfos();
                if (CollectionUtils.isEmpty(groupInfos)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择许可分组。",
                                    "UserLicenseGroupListPlugin_42", "bos-license-formplugin"),
                            TIP_DURATION);
                    args.setCancel(true);
                    return;
                }
                // Runs last, after the legal person and group selection are known to be valid,
                // because the legal-person quota check parses the selected id.
                if (!checkGroupLicenseLimit(groupInfos.values())) {
                    args.setCancel(true);
                    return;
                }
                break;

            case "deleteusergroup":
                if (!PermissionServiceHelper.isAdminUser(currUserId)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("非管理员，无删除用户许可权限。",
                                    "UserLicenseGroupListPlugin_54", "bos-license-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (!checkDataCenterUpgrade()) {
                    args.setCancel(true);
                    return;
                }
                List<Long> recordIds = getSelectedRecordIds();
                if (recordIds == null || recordIds.isEmpty()) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择要删除的用户。",
                                    "UserLicenseGroupListPlugin_60", "bos-license-formplugin"),
                            TIP_DURATION);
                    args.setCancel(true);
                    return;
                }
                // The delete is refused when any chosen record belongs to a user outside the
                // admin's charge, and every such name is listed.
                List<String> names = getUnmanageableUserNames(recordIds);
                if (names != null && !names.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    // Several names are quoted and joined, so A and B give "“A”，“B”" after the
                    // trailing comma is cut. A single name uses the message that adds its own
                    // quotes.
                    if (names.size() > 1) {
                        for (String name : names) {
                            builder.append("“")
                                    .append(name)
                                    .append("”")
                                    .append("，");
                        }
                        String joinedNames = builder.substring(0, builder.length() - 1);
                        getView().showTipNotification(

                                String.format(ResManager.loadKDString(
                                                "%1$s不在当前管理员的管辖范围内，无法删除。",
                                                "UserLicenseGroupListPlugin_112", "bos-license-formplugin"),
                                        joinedNames),
                                TIP_DURATION);
                    } else {
                        builder.append(names.get(0));
                        getView().showTipNotification(

                                String.format(ResManager.loadKDString(
                                                "“%1$s”不在当前管理员的管辖范围内，无法删除。",
                                                "UserLicenseGroupListPlugin_111", "bos-license-formplugin"),
                                        builder),
                                TIP_DURATION);
                    }
                    args.setCancel(true);
                    return;
                }
                // A valid delete continues to afterDoOperation, which asks for confirmation; the
                // records are removed only in confirmCallBack.
                return;
            case "importdata":
            case "importdetails":
                if (!admin) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("非管理员，无导入用户许可权限。",
                                    "UserLicenseGroupListPlugin_84", "bos-license-formplugin"));
                    args.setCancel(true);
                }
                return;
            case "exportlist":
            case "exportlistbyselectfields":
                if (!admin) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("非管理员，无导出用户许可权限。",
                                    "UserLicenseGroupListPlugin_85", "bos-license-formplugin"));
                    args.setCancel(true);
                }
                return;
            case "synclicuser":
                if (!PermissionServiceHelper.isAdminUser(currUserId)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("非管理员，无更新许可权限。",
                                    "UserLicenseGroupListPlugin_55", "bos-license-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (!checkDataCenterUpgrade()) {
                    args.setCancel(true);
                    return;
                }
        }

    }

    /**
     * Runs after an operation passes: it syncs, opens the user picker or the begin-date confirm,
     * asks to confirm a delete, or opens the assign log list.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey.toLowerCase(Locale.ENGLISH)) {
            case "synclicuser":
                syncLicenseUsers();
                return;
            case "addusergroup":
                Map<String, Map<String, String>> groupInfos = getSelectedGroupInfos();
                // When any selected group has a begin date, the picker opens only after the user
                // confirms, through confirm_showF7.
                Map<String, String> beginDates = mapGroupNameToBeginDate(groupInfos);
                if (!CollectionUtils.isEmpty(beginDates)) {
                    StringBuilder builder = new StringBuilder();
                    for (Map.Entry<String, String> entry : beginDates.entrySet()) {
                       String key = entry.getKey();
                       String value = entry.getValue();
                       builder.append(String.format(ResManager.loadKDString(
                               "%1$s开始日期为%2$s，其中分配的用户需租赁开始后才生效。",
                               "UserLicenseGroupListPlugin_102", "bos-license-formplugin"), key, value))
                               .append("\r\n");
                    }
                    getView().showConfirm(builder.toString(), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(CONFIRM_SHOW_F7));
                } else {
                    boolean isCtrlAmountIgnoreTime = LicenseCache.isCtrlAmountIgnoreTime();
                    boolean isPubTenant = Boolean.parseBoolean(
                            LicenseServiceHelper.getPubTenantType());
                    // Passes true for the high-availability flag, so the unique-field filter and
                    // seat check always apply on this path.
                    showUserListF7(groupInfos.keySet(), true, isCtrlAmountIgnoreTime, isPubTenant);
                }
                return;
            case "deleteusergroup":
                getView().showConfirm(
                        ResManager.loadKDString("删除后用户将无法使用相关功能，确定删除吗？",
                                "UserLicenseGroupListPlugin_44", "bos-license-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CONFIRM_DELETE_USER_LIC)
                );
                return;
            case BTN_LIC_ASSIGN_LOG:
                showListForm("lic_assignlog", null, null, ShowType.MainNewTabPage);
                return;
            default:
        }
    }

    /**
     * Reassigns the selected records group by group with source 6. Success or failure is tracked
     * per group and user id pair, and each failure becomes an error entry named by user. Records
     * left unfinished are stamped with source 6, the current time and sync log 0. It returns null
     * after showing a tip when there is no selection or the legal person is invalid.
     */
    private OperationResult reassignSelectedUsers() {
        Map<Long, String> userNames = new HashMap<>(16);
        Map<Long, Set<Long>> groupUsers = new HashMap<>(16);
        Map<Long, List<Long>> successGroupUsers = new HashMap<>(16);
        Map<String, List<Long>> reasonUserIds = new HashMap<>(16);
        boolean enableLegalPersonAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
        List<Long> recordIds = getSelectedRecordIds();
        if (CollectionUtils.isEmpty(recordIds)) {
            String tip = ResManager.loadKDString("请选择需要重新分配的用户。",
                    "UserLicenseGroupListPlugin_86", "bos-license-formplugin");
            getView().showTipNotification(tip);
            return null;
        }
        QFilter[] filters = {
                new QFilter("id", "in", recordIds)
        };
        long legalPersonId = 0L;
        if (enableLegalPersonAssign) {
            // Takes the user id as text from the request context and parses it; getCurrUserId is
            // used elsewhere.
            long currUserId = Long.parseLong(RequestContext.get()
                    .getUserId());
            String legalPersonIdText = getSelectedLegalPersonId();
            if ("0".equals(legalPersonIdText) || StringUtils.isBlank(legalPersonIdText)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择法人公司。",
                                "UserLicenseGroupListPlugin_41", "bos-license-formplugin"),
                        TIP_DURATION);
                return null;
            }
            List<Long> adminChargeOrgs  = PermissionServiceHelper.getAdminChargeOrgs(currUserId);
            legalPersonId = Long.parseLong(legalPersonIdText);
            if (null == adminChargeOrgs
                    || !adminChargeOrgs.contains(legalPersonId)) {
                getView().showTipNotification(
                        ResManager.loadKDString("该管理员无当前“法人公司”的管辖权限。",
                                "UserLicenseGroupListPlugin_76", "bos-license-formplugin"),
                        TIP_DURATION);
                return null;
            }
        }
        int size = recordIds.size();

        // Keys are group id and user id joined with an underscore, so group 100 and user 200 give
        // "100_200", which maps to the record id.
        Map<String, Long> userGroupKeys = new HashMap<>(16);
        List<Object> successIds = new ArrayList<>(16);
        List<OperateErrorInfo> errorInfos = new ArrayList<>(16);
        OperationResult operationResult = new OperationResult();
        DynamicObjectCollection objectCollection
                = QueryServiceHelper.query(LIC_USERLICENSEGROUP, "id,group.id,user.id,user.name", filters);
        if (!CollectionUtils.isEmpty(objectCollection)) {
            for (DynamicObject dynamicObject : objectCollection) {
                long groupId = dynamicObject.getLong("group.id");
                long userId = dynamicObject.getLong("user.id");
                long recordId = dynamicObject.getLong("id");
                userGroupKeys.put(groupId + "_" + userId, recordId);
                userNames.put(userId, dynamicObject.getString("user.name"));
                // A record whose user id is 0 gets a "user does not exist" error and is left out
                // of both group maps, so it is never reassigned.
                if (0L == userId) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo("error001", ErrorLevel.Error, 0);
                    errorInfo.setTitle(REASSIGN_TEXT);
                    errorInfo.setMessage(USER_NOT_EXIST_MSG);
                    errorInfos.add(errorInfo);
                    continue;
                }
                // successGroupUsers starts with every candidate user per group; the failures below are
                // removed from it, so it ends up holding the successes.
                successGroupUsers.computeIfAbsent(groupId, k -> new ArrayList<>())
                        .add(userId);
                groupUsers.computeIfAbsent(dynamicObject.getLong("group.id"), k -> new HashSet<>())
                        .add(dynamicObject.getLong("user.id"));
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : groupUsers.entrySet()) {
            Long gid = entry.getKey();
            Set<Long> groupIds = new HashSet<>(1);
            groupIds.add(gid);
            Set<Long> userIdsTemp = entry.getValue();
            // A legal person id of 0 is passed when legal-person assignment is off.
            List<LicenseError> errList = UserLicGroupUtil.addUserGroupsById(userIdsTemp,
                    groupIds, legalPersonId, 6, true);
            if (CollectionUtils.isEmpty(errList)) {
                continue;
            }
            for (LicenseError e : errList) {
                //分组错误
                if (e.getErrorType() == LicenseError.LicenseErrorType.GROUP) {
                    reasonUserIds.computeIfAbsent(e.getErrorReason(), k -> new ArrayList<>())
                            .addAll(userIdsTemp);
                    successGroupUsers.remove(gid);
                } else {
                    // Other errors fail only the user whose id the error carries.
                    Long id = e.getId();
                    reasonUserIds.computeIfAbsent(e.getErrorReason(), k -> new ArrayList<>())
                            .add(id);
                    List<Long> userTemp = successGroupUsers.get(gid);
                    if (!CollectionUtils.isEmpty(userTemp)) {
                        userTemp.remove(id);
                    }
                }
            }
        }
        // Each success takes its key out of userGroupKeys and is recorded as text such as
        // "100_200: name".
        for (Map.Entry<Long, List<Long>> entry : successGroupUsers.entrySet()) {
            Long gid = entry.getKey();
            List<Long> userIdsTemp = entry.getValue();
            for (Long id : userIdsTemp) {
                String userGroupKey = gid + "_" + id;
                userGroupKeys.remove(userGroupKey);
                successIds.add(userGroupKey + ": " + userNames.get(id));
            }
        }
        // The keys left are those not counted as successes, including failed users, users of
        // failed groups and user id 0 records. Those records are rewritten with source 6, now as
        // the assign time and sync log 0.
        if (!CollectionUtils.isEmpty(userGroupKeys)) {
            SqlBuilder builder = new SqlBuilder();
            builder.append(
                            "update t_lic_userlicensegroup set flicensesource = '6' , fassigntime = now() ,fsynclogid  = 0 where ",
                            new Object[0])
                    .appendIn("fid", userGroupKeys.values()
                            .toArray());
            DB.execute(DBRoute.base, builder);
        }
        // Builds one error entry per failed user and reason. The user's name is put in front of
        // the reason when it is known.
        for (Map.Entry<String, List<Long>> entry : reasonUserIds.entrySet()) {
            String reason = entry.getKey();
            List<Long> userIdsTemp = entry.getValue();
            for (Long id : userIdsTemp) {
                OperateErrorInfo errorInfo = new OperateErrorInfo("error001", ErrorLevel.Error, reason + id);
                errorInfo.setTitle(REASSIGN_TEXT);
                String userName = userNames.get(id);
                if (!StringUtils.isEmpty(userName)) {
                    errorInfo.setMessage(userName + "：" + reason);
                } else {
                    errorInfo.setMessage(reason);
                }
                errorInfos.add(errorInfo);
            }
        }
        // The bill count is the number selected, so failures count as selected rows minus
        // successes in the result dialog.
        operationResult.setSuccessPkIds(successIds);
        operationResult.setBillCount(size);
        operationResult.setAllErrorInfo(errorInfos);
        return operationResult;
    }

    /**
     * Opens the standard operation result dialog. It passes a success key to display-number map,
     * the first five error messages with a flag for more, and the serialized result in the page
     * cache for the dialog to read.
     */
    protected void showOperationResultMulti(OperationResult operationResult, String operateName) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_operationresult");
        parameter.setShowTitle(false);
        parameter.setCustomParam("operateName", operateName);
        Map<Object, String> pkNumbers = new HashMap<>();
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds()
                .isEmpty()) {
            if (!operationResult.getBillNos()
                    .isEmpty()) {
                pkNumbers.putAll(operationResult.getBillNos());
            } else {
                // With no bill numbers, the text after the last colon is used, so "100_200: name"
                // shows " name" with its leading space.
                for (Object successPkId : operationResult.getSuccessPkIds()) {
                    String pkidNum = String.valueOf(successPkId);
                    int pos = pkidNum.lastIndexOf(":");
                    String num = pkidNum.substring(pos + 1);
                    pkNumbers.put(successPkId, num);
                }
            }
        }
        parameter.setCustomParam("pkNumbers", pkNumbers);
        IPageCache pageCache = getView().getService(IPageCache.class);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        pageCache.put("operationresult", DataEntitySerializer.serializerToString(operationResult,
                option));
        List<String> msgs = new ArrayList<>();
        int size = allErrorOrValidateInfo.size();
        // At most five messages are sent; hasMore tells the dialog there are others in the cached
        // result.
        for (int i = 0; i < 5 && i < size; i++) {
            msgs.add(allErrorOrValidateInfo.get(i)
                    .getMessage());
        }
        parameter.setCustomParam("hasMore", allErrorOrValidateInfo.size() > 5);
        parameter.setCustomParam("errorMsg", msgs);
        if (StringUtils.isNotBlank(operationResult.getMessage())
                && operationResult.getMessageType() == 1) {
            parameter.setCustomParam("message", operationResult.getMessage());
        }
        int billCount = operationResult.getBillCount();
        int success = operationResult.getSuccessPkIds()
                .size();
        // The title counts failures as bill count minus successes, so five selected with three
        // successes gives 5, 3 and 2.
        parameter.setCustomParam("title", String.format(
                ResManager.loadKDString("本次共操作%1$s条记录，其中成功%2$s条，失败%3$s条。",
                        "UserLicenseGroupListPlugin_83", "bos-license-formplugin"),
                billCount, success, billCount - success));
        getView().showForm(parameter);
    }

    /**
     * Gives the group list its consumption data provider, header tips on the count columns,
     * removal of the unsynced column, and grey colouring of flagged rows after each bind. It does
     * nothing if the control is absent.
     */
    private void bindGroupInfoList() {
        final BillList groupInfoList = getControl(GROUP_INFO_LIST_CTRL);
        if (null == groupInfoList) {
            return;
        }
        groupInfoList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
                beforeCreateListDataProviderArgs.setListDataProvider(
                        new LicenseGroupConsumeProvider(UserLicenseGroupListPlugin.this.getView()));
            }
        });
        groupInfoList.addCreateListColumnsListener(

                new CreateListColumnsListener() {
                    public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
                        List<IListColumn> listColumns = beforeCreateListColumnsArgs.getListColumns();
                        if (!CollectionUtils.isEmpty(listColumns)) {
                            Iterator<IListColumn> iterator = listColumns.iterator();
                            while (iterator.hasNext()) {
                                IListColumn column = iterator.next();
                                if (null == column || !(column instanceof ListColumn)) {
                                    continue;
                                }
                                ListColumn listColumn = (ListColumn) column;
                                String fieldKey = listColumn.getFieldKey();
                                if ("group_total".equals(fieldKey)) {
                                    listColumn.setCtlTips(

                                            UserLicenseGroupListPlugin.this.createTips(
                                                    ResManager.loadKDString(
                                                            "许可购买的总数",
                                                            "UserLicenseGroupListPlugin_93",
                                                            "bos-license-formplugin")));
                                    continue;
                                }
                                if ("group_used".equals(fieldKey)) {
                                    listColumn.setCtlTips(

                                            UserLicenseGroupListPlugin.this.createTips(
                                                    ResManager.loadKDString(
                                                            "所有数据中心已使用的总和",
                                                            "UserLicenseGroupListPlugin_94",
                                                            "bos-license-formplugin")));
                                    continue;
                                }
                                // The unsynced column is removed from display, but its count still
                                // takes part in the remaining-seat check.
                                if ("group_unsync".equals(fieldKey)) {
                                    iterator.remove();
                                    continue;
                                }
                                if ("group_warn".equals(fieldKey)) {
                                    listColumn.setCtlTips(

                                            UserLicenseGroupListPlugin.this.createTips(
                                                    ResManager.loadKDString(
                                                            "当前数据中心分配异常的数据",
                                                            "UserLicenseGroupListPlugin_99",
                                                            "bos-license-formplugin")));
                                }
                            }
                        }
                    }
                });
        groupInfoList.addAfterBindDataListener(

                new AfterBindDataListener() {
                    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
                        // Colouring runs after every bind of the group list, so it follows the
                        // latest colorColumn entry.
                        UserLicenseGroupListPlugin.this.applyColorColumns(groupInfoList);
                    }
                });
    }

    /**
     * Reads the row indexes in the colorColumn page-cache entry and greys five count and name
     * cells on each. Nothing happens when the entry or its list is empty.
     */
    private void applyColorColumns(BillList billList) {
        if (null == billList) {
            return;
        }
        String colorColumn = getPageCache().get("colorColumn");
        if (StringUtils.isEmpty(colorColumn)) {
            return;
        }
        List<Integer> colorRows = SerializationUtils.fromJsonString(colorColumn, List.class);
        if (!CollectionUtils.isEmpty(colorRows)) {
            List<CellStyle> cellStyles = new ArrayList<>(colorRows.size());
            for (Integer colorRow : colorRows) {
                cellStyles.addAll(
                        createCellStyles(colorRow, new String[] {
                                "group_name", "group_total", "group_used", "group_unsync", "group_warn"
                        })
                );
            }
            billList.setCellStyle(cellStyles);
        }
    }

    /**
     * Creates one grey style per field for the given row, so five fields on one row give five
     * styles.
     */
    private List<CellStyle> createCellStyles(int row, String[] fieldKeys) {
        List<CellStyle> styles = new ArrayList<>(5);
        for (String fieldKey : fieldKeys) {
            CellStyle cellStyle = new CellStyle();
            cellStyle.setFieldKey(fieldKey);
            cellStyle.setForeColor("grey");
            cellStyle.setRow(row);
            styles.add(cellStyle);
        }
        return styles;
    }

    /**
     * Sets the used tab title to the summed used count and the warn tab title to the summed third
     * count of the selected groups, from selectedGroupCounts.
     */
    private void updateTabTitles() {
        String[] counts = selectedGroupCounts();
        TabPage tabPageUUsed = getControl("used_unused");
        tabPageUUsed.setText(
                new LocaleString(String.format(ResManager.loadKDString("已使用（%1$s）",
                        "UserLicenseGroupListPlugin_92", "bos-license-formplugin"), counts[0])));
        TabPage tabPageWarn = getControl("warn");
        tabPageWarn.setText(
                new LocaleString(String.format(ResManager.loadKDString("异常（%1$s）",
                        "UserLicenseGroupListPlugin_82", "bos-license-formplugin"), counts[2])));
    }

    /**
     * Sums total, used and third counts over every group in groupInfoCurrDC. Each group's list
     * holds them at positions 0, 1 and 2, and null values are skipped. Two groups with totals 3
     * and 4 give "7".
     */
    private String[] sumAllGroupCounts() {
        int groupTotal = 0;
        int groupUsed = 0;
        int groupUnSync = 0;
        Map<String, List<Integer>> groupInfoCounts = getCurrentGroupInfoCounts();
        if (!CollectionUtils.isEmpty(groupInfoCounts)) {
            for (Map.Entry<String, List<Integer>> entry : groupInfoCounts.entrySet()) {
                Integer total = entry.getValue()
                        .get(0);
                if (null != total) {
                    groupTotal += total;
                }
                Integer used = entry.getValue()
                        .get(1);
                if (null != used) {
                    groupUsed += used;
                }
                Integer unSync = entry.getValue()
                        .get(2);
                if (null != unSync) {
                    groupUnSync += unSync;
                }
            }
        }
        return new String[] {
                String.valueOf(groupTotal),
                String.valueOf(groupUsed),
                String.valueOf(groupUnSync)
        };
    }

    /**
     * Chooses which groups to sum. With nothing selected and no legal person in effect, all groups
     * are summed. With nothing selected under a legal person, the cached groups are summed, or
     * zeros are returned if none are cached. Otherwise the selected groups are summed, skipping
     * any without counts.
     */
    private String[] selectedGroupCounts() {
        Object[] selectedKeys = getSelectedGroupKeys();
        int groupTotal = 0;
        int groupUsed = 0;
        int groupUnSync = 0;
        if (null == selectedKeys && (
                !UserLicenseGroupUtil.isEnableLegalPersonAssign()
                        || "0".equals(getSelectedLegalPersonId()))
        ) {
            return sumAllGroupCounts();
        }
        if (null == selectedKeys) {
            Map<String, Map<String, String>> groupInfoCache = getGroupInfoCache();
            if (CollectionUtils.isEmpty(groupInfoCache)) {
                return new String[] {
                        String.valueOf(groupTotal),
                        String.valueOf(groupUsed),
                        String.valueOf(groupUnSync)
                };
            }
            selectedKeys = groupInfoCache.keySet()
                    .toArray();
        }
        Map<String, List<Integer>> groupInfoCounts = getCurrentGroupInfoCounts();
        for (Object selectedKey : selectedKeys) {
            List<Integer> v = groupInfoCounts.get(String.valueOf(selectedKey));
            if (CollectionUtils.isEmpty(v)) {
                continue;
            }
            Integer total = v.get(0);
            Integer used = v.get(1);
            Integer unSync = v.get(2);
            if (null != total) {
                groupTotal += total;
            }
            if (null != used) {
                groupUsed += used;
            }
            if (null != unSync) {
                groupUnSync += unSync;
            }
        }
        return new String[] {
                String.valueOf(groupTotal),
                String.valueOf(groupUsed),
                String.valueOf(groupUnSync)
        };
    }

    /**
     * Fills the legal-person combo with legal-entity orgs the admin is in charge of, sorted by
     * name. Top admins get an extra "all" item with id "0" and it is selected by default; others
     * get the first org.
     */
    private void loadLegalPersonCombo() {
        long currUserId = RequestContext.get()
                .getCurrUserId();
        List<Long> adminChargeOrgs = PermissionServiceHelper.getAdminChargeOrgs(currUserId);
        List<Map<String, Object>> corporateOrg = OrgUnitServiceHelper.getCorporateOrg(false);
        List<Long> orgIds = new ArrayList<>(corporateOrg.size());
        for (Map<String, Object> stringObjectMap : corporateOrg) {
            Long orgId = (Long) stringObjectMap.get("id");
            // Only orgs that are both legal entities and charged to the admin are offered, so an
            // admin without charged orgs sees an empty combo.
            if (adminChargeOrgs.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        ComboEdit control = getControl(LEGAL_PERSON);
        QFilter[] filters = {
                new QFilter("id", "in", orgIds)
        };
        DynamicObjectCollection bosOrg
                = QueryServiceHelper.query("bos_org", "name,id", filters, "name asc");
        List<ComboItem> comboItems = new ArrayList<>(orgIds.size());
        Set<Long> adminUserIds = getTopAdminUserIds();
        if (adminUserIds.contains(currUserId)) {
            ComboItem item = new ComboItem();
            item.setId("0");
            item.setValue("0");
            item.setCaption(
                    new LocaleString(ResManager.loadKDString("全部", "UserLicenseGroupListPlugin_38",
                            "bos-license-formplugin")));
            comboItems.add(item);
        }
        for (DynamicObject object : bosOrg) {
            String id = object.getString("id");
            String name = object.getString("name");
            ComboItem item = new ComboItem();
            item.setId(id);
            item.setValue(id);
            item.setCaption(new LocaleString(name));
            comboItems.add(item);
        }
        control.setComboItems(comboItems);
        // This flag stops getSelectedLegalPersonId from loading the combo again.
        getView().getPageCache()
                .put("isloadedLegalData", "true");
        // The chosen id is stored both in the model and in the legalpersonId page-cache entry, so
        // both stay in step after loading.
        if (adminUserIds.contains(currUserId)) {
            getModel().setValue(LEGAL_PERSON, "0");
            getView().getPageCache()
                    .put("legalpersonId", "0");
        } else if (!comboItems.isEmpty()) {
            String id = comboItems.get(0)
                    .getId();
            getModel().setValue(LEGAL_PERSON, id);
            getView().getPageCache()
                    .put("legalpersonId", id);
        }
        getView().updateView(LEGAL_PERSON);
    }

    /**
     * Returns the selected legal-person id as text. With legal-person assignment on, no value yet
     * and the combo not loaded, it shows the legal-person controls, loads the combo and asks
     * again. It returns null when nothing is chosen after that.
     */
    private String getSelectedLegalPersonId() {
        Object legalPersonId = getModel().getValue(LEGAL_PERSON);
        if (UserLicenseGroupUtil.isEnableLegalPersonAssign()
                && null == legalPersonId
                && StringUtils.isBlank(getPageCache().get("isloadedLegalData"))
        ) {
            getView().setVisible(true, new String[] {
                    LEGAL_PERSON, FLEX_PANEL_AP4, LICENSE_REPORT, "org.name"
            });
            loadLegalPersonCombo();
            getView().updateView();
            // The recursive call ends because loadLegalPersonCombo sets isloadedLegalData, so the
            // loading branch cannot run twice.
            return getSelectedLegalPersonId();
        }
        return (String) legalPersonId;
    }
}
