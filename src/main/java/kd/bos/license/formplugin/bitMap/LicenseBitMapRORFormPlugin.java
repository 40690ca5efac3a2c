/*
 * Lets an administrator pick up to ten users and repair their license bitmap indexes when one
 * unique characteristic (phone, email or user name, whichever the license configuration sets) maps
 * to different bitmap indexes in different accounts of the tenant. The user_selection operation
 * checks admin rights and opens a user list. Its close callback drives repairUserIndexes, which
 * queries every account in parallel through QueryUserIndex tasks on a shared five-thread pool and
 * finds characteristic values whose indexes disagree. It then deletes their index rows in all
 * accounts and, per account, moves license group bitmap membership from each old index to the new
 * one. The cross-account steps run on background threads while the form thread waits on a
 * CountDownLatch, so each step ends before the next starts. Results go to an operation log for
 * successful users and to new rows of the entry grid.
 */
package kd.bos.license.formplugin.bitMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.LocalCache.UserIndexLocalCache;
import kd.bos.license.bean.User;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserUtil;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;

import org.roaringbitmap.RoaringBitmap;

/**
 * Form plugin for the repair page; it keeps no per-form state besides the view model, so each
 * repair run works only from values passed between its private methods.
 */
public class LicenseBitMapRORFormPlugin extends AbstractFormPlugin {
    private static Log LOG = LogFactory.getLog(AbstractFormPlugin.class);
    /**
     * Key of the entry grid that receives one row per selected user after a repair run.
     */
    private static final String ENTRY_ENTITY ="entryentity";
    /**
     * Operation key that opens the user picker; it is handled in beforeDoOperation.
     */
    private static final String USER_SELECTION_KEY = "user_selection";
    /**
     * Action id of the picker close callback; closedCallBack matches it to know the returned data
     * is a ListSelectedRowCollection.
     */
    public static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";

    /**
     * Field keys of the entry grid; fillEntryRow writes all of them for each row.
     */
    public static final String USERID ="userid";
    public static final String USERNAME ="username";
    public static final String USERNUM ="usernumber";
    public static final String REPAIR_RESULT ="repair_result";
    public static final String OPTIME ="optime";
    public static final String SUCCESS ="success";
    /**
     * Values the configured unique characteristic "field" may take, also used as column names in
     * the generated SQL; any other value falls back to the user name column.
     */
    private static final String FIELD_PHONE = "fphone";
    private static final String FIELD_EMAIL = "femail";
    private static final String FIELD_USERNAME = "fusername";

    /**
     * Static, so it is shared by all plugin instances: at most five account queries from
     * queryUserIndexAllAccounts run at once and further accounts queue.
     */
    private static ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("LicenseBitMapROR_Pool", 5);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String caption;
        // The caption for all four labels follows the same three-way choice as the SQL builders:
        // phone, then email, else user name.
        String field = (String)LicenseUtil.getUniqueCharacteristic().get("field");
        if (FIELD_PHONE.equals(field)) {
            caption=ResManager.loadKDString("手机号","LicenseBitMapROR_6","bos-license-formplugin");
        }else if (FIELD_EMAIL.equals(field)) {
            caption=ResManager.loadKDString("邮箱","LicenseBitMapROR_7","bos-license-formplugin");
        }else {
            caption=ResManager.loadKDString("用户名","LicenseBitMapROR_5","bos-license-formplugin");
        }
        ((Label) getView().getControl("character")).setText(caption);
        ((Label) getView().getControl("character2")).setText(caption);
        ((Label) getView().getControl("character3")).setText(caption);
        ((Label) getView().getControl("character4")).setText(caption);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // A missing operate source cancels every operation, not only user selection.
        if (null == formOperate) {
            args.setCancel(true);
            return;
        }
        switch (formOperate.getOperateKey()){
            case  USER_SELECTION_KEY:
                // A non-admin gets both a cancel message and an error notification, and the picker
                // is never opened.
                if (!isCurrentUserAdmin()) {
                    cancelOperation(args,
                            ResManager.loadKDString("非管理员，无选择用户权限。",
                                    "LicenseBitMapROR_3",
                                    "bos-license-formplugin"));
                    getView().showErrorNotification(
                            ResManager.loadKDString("非管理员，无选择用户权限。",
                                    "LicenseBitMapROR_3",
                                    "bos-license-formplugin"));
                    return;
                }
                // The picker is shown and the operation itself goes on; the repair happens later,
                // in closedCallBack.
                showUserSelectForm();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId =closedCallBackEvent.getActionId();
        // Only the picker callback is handled; other action ids pass through untouched.
        if(BOS_USERTREELISTF7.equals(actionId)){
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if(null == selectedRowCollection || selectedRowCollection.isEmpty() ){
                return;
            }
            // More than ten selections are rejected as a whole, and nothing is repaired or
            // written.
            if (selectedRowCollection.size()>10){
                getView().showErrorNotification(ResManager.loadKDString("最多只能选择10个用户。",
                        "LicenseBitMapROR_4",
                        "bos-license-formplugin"));
                return;
            }
            Set<Long> userIdSet = new HashSet<>(selectedRowCollection.size());
            for (ListSelectedRow listSelectedRow : selectedRowCollection){
                // Primary keys are cast to Long; a key picked twice collapses in the set.
                userIdSet.add(((Long)listSelectedRow.getPrimaryKeyValue()));
            }
            // repairUserIndexes returns an entry for every selected id, so the loop below sees
            // each user once; userMap only supplies display names, and a user that cannot be
            // loaded is shown by its id as text.
            Map<Long,RepairResult> repairResult = repairUserIndexes(userIdSet);
            Map<Long,User> userMap = queryUsersById(userIdSet);
            StringBuilder stringBuilder = new StringBuilder();
            for(Map.Entry<Long,RepairResult> longRepairResultEntry : repairResult.entrySet()){
                Long currentUserId = longRepairResultEntry.getKey();
                User user = userMap.get(currentUserId);
                String userName = "";
                if(null != user){
                    userName = user.getName();
                }else {
                    userName = String.valueOf(currentUserId);
                }
                RepairResult currentRepair = longRepairResultEntry.getValue();
                if(currentRepair.isSuccess()){
                    // Only successful users enter the log text, each preceded by the separator;
                    // users A and B give "、A、B".
                    stringBuilder.append("、").append(userName);
                }
            }
            if(null != stringBuilder && 0 != stringBuilder.length()){
                //记录操作日志
                try {
                    // Removes the leading separator, so "、A、B" becomes "A、B", the text put into
                    // the %1$s placeholder of the log description.
                    stringBuilder.deleteCharAt(0);
                    OpLogAppInfo logAppInfo = new OpLogAppInfo();
                    logAppInfo.setBizAppID("83bfebc8000037ac");
                    logAppInfo.setBizObjID("lic_bitmap_ror");
                    logAppInfo.setOpDesc(new MultiLangEnumBridge("%1$s修复成功。",
                                    "LicenseBitMapROR_9",
                                    "bos-license-formplugin"),new String[]{stringBuilder.toString()});
                    logAppInfo.setOpName("select_user" ,new MultiLangEnumBridge("选择用户并修复许可重复占用",
                            "LicenseBitMapROR_8",
                    "bos-license-formplugin"));
                    LogServiceHelper.addLog(logAppInfo);
                }catch (Exception e){
                    // A failure writing the log only produces a warning; the grid rows are still
                    // saved.
                    LOG.warn("lic_bitmap_ror writr Log warn. select succes user: " +stringBuilder,e);
                }
            }
            // Rows are written for all selected users, successful or not.
            saveRepairRecords(userIdSet, repairResult);
        }
    }

    /**
     * save repairResult to entity
     * @param userIdSet userIds
     * @param repairResult repair result Map;
     */
    private void saveRepairRecords(Set<Long> userIdSet, Map<Long,RepairResult> repairResult) {
        // Nothing is written when either input is empty or when none of the users can be loaded.
        if (CollectionUtils.isEmpty(userIdSet)){
            return;
        }
        if (null == repairResult || repairResult.isEmpty()){
            return;
        }
        // Users are loaded again here rather than reusing the map built in closedCallBack.
        Map<Long,User> longUserMap = queryUsersById(userIdSet);
        if (null == longUserMap || longUserMap.isEmpty()){
            return;
        }

        Date now = TimeServiceHelper.now();
        // One new row is created per result entry; index walks rowIndexes in the same order as the
        // entry iteration, so the i-th entry fills the i-th new row.
        int[] rowIndexes = getModel().batchCreateNewEntryRow(ENTRY_ENTITY, repairResult.size());
        int index = 0;
        for(Map.Entry<Long,RepairResult> longRepairResultEntry : repairResult.entrySet()){
            Long currentUserId = longRepairResultEntry.getKey();
            RepairResult currentRepair = longRepairResultEntry.getValue();
            User user = longUserMap.get(currentUserId);
            // Empty-string defaults mean a user that was not found, or a null result, still gets a
            // row with the id and time filled.
            String userName ="";
            String userNumber = "";
            String resultMsg = "";
            String isSuccess = "";
            if(null != user){
                // The grid's username field receives getUserName and its number field receives
                // getNumber.
                userName = user.getUserName();
                userNumber = user.getNumber();
            }
            if(null != currentRepair){
                resultMsg = currentRepair.getResultMessage();
                // Success is stored as the text "true" or "false".
                isSuccess = String.valueOf(currentRepair.isSuccess());
            }
            fillEntryRow( currentUserId, userName, userNumber, resultMsg,now,isSuccess,rowIndexes[index]);
            ++index;
        }

    }

    /**
     * repair user divce bitmap index.
     * @param userIdSet  userIdSet; may be null or empty;
     * @return  union map. of user id and repair result.
     */
    private Map<Long,RepairResult> repairUserIndexes(Set<Long> userIdSet) {
        if (CollectionUtils.isEmpty(userIdSet)){
            return Collections.emptyMap();
        }
        // Every id starts as "no problem detected, nothing to repair" with success false; later
        // steps only overwrite entries, so any id they never reach keeps this result.
        Map<Long,RepairResult> repairResult =new HashMap<>(userIdSet.size());
        for (Long userId : userIdSet){
            repairResult.put(userId,new RepairResult(userId,
                    ResManager.loadKDString("未检测到问题，无需修复","LicenseBitMapROR_1", "bos-license-formplugin"),
                    false));

        }
        // With a single account there is nothing to compare across accounts, and when
        // LicenseCache.isCtrlAmount() is true the check is skipped; both cases return the
        // defaults.
        if (!isMultiAccount()||LicenseCache.isCtrlAmount()) {
            return repairResult;
        }
        // Map from characteristic value to user id; users with a blank value get a generated key
        // instead.
        Map<String,Long> userKeyMap =buildUserKeyMap(userIdSet);
        // If none of the selected users could be loaded, every entry is marked "no data found,
        // repair failed" and stays unsuccessful.
        if (null == userKeyMap || userKeyMap.isEmpty()){
            for (RepairResult repair : repairResult.values()) {
                repair.setResultMessage(ResManager.loadKDString("未查询到数据，修复失败",
                        "LicenseBitMapROR_2", "bos-license-formplugin"));
            }
            return repairResult;
        }
        String field = (String) LicenseUtil.getUniqueCharacteristic().get("field");
        Set<String> differencesUniqueCharacteristics = new HashSet<>(userIdSet.size());
        Map<String,Map<String,Long>> accountToCharacterUserIds = new HashMap<>(8);
        // Besides the returned account to (user id to old index) map, this call fills
        // differencesUniqueCharacteristics with the values whose index differs between rows, and
        // accountToCharacterUserIds with account to (value to user id).
        Map<String,Map<Long,Integer>> accouIdToUserIdToIndex = queryDifferentUserIndexes(field,differencesUniqueCharacteristics, accountToCharacterUserIds,userKeyMap.keySet());

        // No index rows in any account: all users are replaced by fresh failure results.
        if (null == accouIdToUserIdToIndex || accouIdToUserIdToIndex.isEmpty()) {
            for (Long userId : userIdSet) {
                repairResult.put(userId,
                        new RepairResult(userId,
                                ResManager.loadKDString("未查询到数据，修复失败",
                                        "LicenseBitMapROR_2",
                                        "bos-license-formplugin"),
                                false));
            }
            return repairResult;
        }
        if(CollectionUtils.isEmpty(differencesUniqueCharacteristics)){
            // No key has differing indexes across accounts, so nothing needs repair
            for (RepairResult repair : repairResult.values()) {
                repair.setResultMessage(ResManager.loadKDString("未检测到问题，无需修复",
                        "LicenseBitMapROR_1", "bos-license-formplugin"));
            }
            return repairResult;
        }
        //1.remove differing characteristics
        userKeyMap.keySet().removeAll(differencesUniqueCharacteristics);

        // After the removal userKeyMap holds only values whose indexes agree; their users are
        // marked as needing no repair. contains compares boxed Long ids by equals.
        Collection values = userKeyMap.values();// userIds
        for (RepairResult repair : repairResult.values()) {
            if(values.contains(repair.getUserId())){
                repair.setResultMessage(ResManager.loadKDString("未检测到问题，无需修复",
                        "LicenseBitMapROR_1", "bos-license-formplugin"));
            }
        }
        //2.delete all account user index.
        SqlBuilder sqlBuilder=buildDeleteIndexSql(differencesUniqueCharacteristics,field);
        // The delete runs in every account before realRepairUserIndex, which compares the old
        // indexes captured above with the ones LicenseUserRelEngine reports afterwards.
        deleteAllAccountIndex(sqlBuilder);
        // select new user indexs.
        Map<Long,RepairResult> realRepairResult =   realRepairUserIndex(differencesUniqueCharacteristics, accountToCharacterUserIds, accouIdToUserIdToIndex);
        // Only users handled in the current account come back from the repair; their success
        // results replace the defaults, and every other entry keeps its earlier message.
        repairResult.putAll(realRepairResult);
        return repairResult;
    }

    /**
     * Runs one delete statement in every account of the tenant on a background thread and blocks
     * the caller until that thread is done.
     */
    private void deleteAllAccountIndex(SqlBuilder sqlBuilder){
        // An empty builder, as produced for an empty characteristic set, means there is nothing to
        // delete.
        if(null == sqlBuilder || sqlBuilder.isEmpty()){
            return;
        }
        try {
            String tenantId = RequestContext.get().getTenantId();
            List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
            // A latch of one: the single background task counts it down in its finally block, so
            // the waiting thread is released even on the early return or an exception.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            ThreadPools.executeOnce("LICENSE_deleteAllAccountIndex",() -> {
                try {
                    ThreadLifeCycleManager.start();
                    // Checked inside the task so the finally block still releases the latch.
                    if(CollectionUtils.isEmpty(accounts) || StringUtils.isBlank(tenantId)){
                        LOG.warn("LicenseBitMapROR_deleteAllAccountIndex: accounts:{},tenantId:{}",accounts,tenantId);
                        return;
                    }
                    for (Account account : accounts) {
                        String accountId = account.getAccountId();
                        try {
                            // A fresh context per account carries that account and tenant, with
                            // user id -1, before the statement runs on DBRoute.base.
                            RequestContext requestContext = RequestContext.create();
                            requestContext.setAccountId(accountId);
                            requestContext.setTenantId(tenantId);
                            requestContext.setUserId("-1");
                            boolean execute = DB.execute(DBRoute.base, sqlBuilder);
                            LOG.info("LicenseBitMapROR.deleteAllAccountIndex: accountId:{},result:{}",accountId,execute);
                        }catch (Exception e){
                            // A failure in one account is logged and the loop goes on with the
                            // next account.
                            LOG.warn("LicenseBitMapROR.deleteAllAccountIndex error.",e);
                        }
                    }
                }finally {
                    countDownLatch.countDown();
                    ThreadLifeCycleManager.end();
                }
            });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                // On interrupt the wait ends early and the method returns while the task may still
                // be running.
                LOG.warn("LicenseBitMapROR.deleteAllAccountIndex warn.",e);
            }
        }catch (Exception e){
            // Failures before the task starts, such as listing accounts, are logged and swallowed;
            // the caller still goes on to the repair step.
            LOG.error("LicenseBitMapROR.deleteAllAccountIndex error.",e);
        }

    }


    /**
     * Loads users through UserUtil and keys them by user id; empty input or no users found gives
     * an empty map. Collectors.toMap throws if two loaded users share an id.
     */
    private  Map<Long,User> queryUsersById(Set<Long> userIdSet){
        if(CollectionUtils.isEmpty(userIdSet)){
            return Collections.emptyMap();
        }
        List<User> userList = UserUtil.getUserInfoByIds(userIdSet);
        if(CollectionUtils.isEmpty(userList)){
            return Collections.emptyMap();
        }
        return userList.stream().collect(Collectors.toMap(
                        User::getUserId,
                user -> user
        ));
    }

    /**
     * Sets all six grid fields of one existing row; rowIndex must come from
     * batchCreateNewEntryRow.
     */
    private void fillEntryRow(Long userId, String userName, String userNumber, String resultMsg, Date opTime,
            String isSuccess, int rowIndex) {
        getModel().setValue(USERID, userId, rowIndex);
        getModel().setValue(USERNAME, userName, rowIndex);
        getModel().setValue(USERNUM, userNumber, rowIndex);
        getModel().setValue(REPAIR_RESULT, resultMsg, rowIndex);
        getModel().setValue(OPTIME, opTime, rowIndex);
        getModel().setValue(SUCCESS, isSuccess, rowIndex);
    }

    /**
     * Builds a delete of index rows whose user id comes from a subquery matching the
     * characteristic column: fphone or femail on t_sec_user, otherwise fusername on t_sec_user_u.
     * An empty set gives an empty builder, which deleteAllAccountIndex treats as nothing to do.
     */
    private SqlBuilder buildDeleteIndexSql( Set<String> differencesUniqueCharacteristics ,String field) {
        if (CollectionUtils.isEmpty(differencesUniqueCharacteristics)) {
            return new SqlBuilder();
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_lic_userbitmapindex where fid in ");
        if (FIELD_PHONE.equals(field)) {
            sqlBuilder.append("(select fid from t_sec_user where ")
                    .appendIn(FIELD_PHONE, differencesUniqueCharacteristics.toArray(new String[0]))
                    .append(")");
        }else if (FIELD_EMAIL.equals(field)) {
            sqlBuilder.append("(select fid from t_sec_user where ")
                    .appendIn(FIELD_EMAIL, differencesUniqueCharacteristics.toArray(new String[0]))
                    .append(")");
        }else{
            sqlBuilder.append("(select fid from t_sec_user_u where ")
                    .appendIn(FIELD_USERNAME, differencesUniqueCharacteristics.toArray(new String[0]))
                    .append(")");
        }

        return sqlBuilder;
    }

    /**
     * Per account, looks up the current indexes of the users holding a differing characteristic
     * and moves their license group membership from old index to new; returns success results only
     * for users of the current account.
     */
    private  Map<Long,RepairResult> realRepairUserIndex(Set<String> differencesUniqueCharacteristics, Map<String, Map<String, Long>> accountToCharacterUserIds, Map<String, Map<Long, Integer>> accouIdToUserIdToIndex) {
        LOG.info("LicenseBitMapROR.realRepairUserIndex start,differencesUniqueCharacteristics:{},accountToCharacterToUserId:{},accouIdToUserIdToIndex:{}",
                differencesUniqueCharacteristics,accountToCharacterUserIds,accouIdToUserIdToIndex);
        // Any empty input returns an empty map, so the caller keeps its default results.
        if(CollectionUtils.isEmpty(differencesUniqueCharacteristics)
                ||null == accountToCharacterUserIds || accountToCharacterUserIds.isEmpty()
                ||null == accouIdToUserIdToIndex || accouIdToUserIdToIndex.isEmpty()){
            return Collections.emptyMap();
        }
        // Filled by the background thread and read only after the latch wait; the countDown in
        // finally happens-before await returns, so the entries are visible here.
        Map<Long,RepairResult> result  = new HashMap<>(10);
        // Read on the form thread before switching to the background task; comparing it with each
        // account id decides which results are kept.
        String currentAccountId = RequestContext.get().getAccountId();
        try {
            String tenantId = RequestContext.get().getTenantId();
            List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
            CountDownLatch countDownLatch = new CountDownLatch(1);
            ThreadPools.executeOnce("LICENSE_realRepairUserIndex",() -> {
                try {
                    ThreadLifeCycleManager.start();
                    if(CollectionUtils.isEmpty(accounts) || StringUtils.isBlank(tenantId)){
                        LOG.warn("LICENSE_realRepairUserIndex: accounts:{},tenantId:{}",accounts,tenantId);
                        return;
                    }
                    for (Account account : accounts) {
                        String accountId = account.getAccountId();
                        // Only accounts that returned rows in queryDifferentUserIndexes are
                        // processed.
                        Map<String,Long> uniqueCharacteristicsLongMap = accountToCharacterUserIds.get(accountId);
                        if(null == uniqueCharacteristicsLongMap || uniqueCharacteristicsLongMap.isEmpty()){
                            continue;
                        }
                        // Collects this account's user ids whose characteristic is among the
                        // differing ones; with differing values {a} and account map {a->7, b->9},
                        // only user 7 is repaired.
                        Set<Long> repairUserIdSet = new HashSet<>(differencesUniqueCharacteristics.size());
                        for(Map.Entry<String,Long> entry :uniqueCharacteristicsLongMap.entrySet()){
                            if(!differencesUniqueCharacteristics.contains(entry.getKey())){
                                continue;
                            }
                            Long userId = entry.getValue();
                            if(null == userId){
                                continue;
                            }

                            repairUserIdSet.add(userId);
                        }
                        if(CollectionUtils.isEmpty(repairUserIdSet)){
                            continue;
                        }
                        try {
                            RequestContext requestContext = RequestContext.create();
                            requestContext.setAccountId(accountId);
                            requestContext.setTenantId(tenantId);
                            requestContext.setUserId("-1");
                            // Old indexes of all users found in this account, captured before the
                            // delete.
                            Map<Long, Integer> oldUserIdToIindex = accouIdToUserIdToIndex.get(accountId);
                            // Clearing the local index cache right before the lookup keeps it from
                            // reusing entries held from before the delete.
                            UserIndexLocalCache.clear();
                            //check bitmap index right
                            Map<Long, Integer> userBitMapIndex = LicenseUserRelEngine.getUserBitMapIndex(repairUserIdSet);
                            // An empty lookup leaves this account untouched and records nothing
                            // for it.
                            if(null != userBitMapIndex && !userBitMapIndex.isEmpty()){
                                //process bit index.
                                Map<Integer, Set<Long>> licenseGroups = getIndexLicenseGroups(oldUserIdToIindex.values());
                                // Groups are found for every old index of the account, but
                                // processGroupBitMap only acts on users present in
                                // userBitMapIndex.
                                UpdateResult updateResult = processGroupBitMap(oldUserIdToIindex,userBitMapIndex,licenseGroups);
                                //delete old index
                                LicenseUserRelEngine.removeLicUserGroup(updateResult.getToRemove());
                                //add new indx
                                LicenseUserRelEngine.addLicUserGroup(updateResult.getToAdd());
                                //record repair results for the current account.
                                if(StringUtils.equals(currentAccountId,accountId)){
                                    // A result is recorded for every user the lookup returned,
                                    // whether or not its index actually changed.
                                    for(Map.Entry<Long, Integer> entry : userBitMapIndex.entrySet()){
                                        Long userId = entry.getKey();
                                        result.put(userId,
                                                new RepairResult(userId,
                                                        ResManager.loadKDString("修复成功",
                                                                "LicenseBitMapROR_0",
                                                                "bos-license-formplugin"),
                                                        true));
                                    }
                                }
                                LOG.info("LicenseBitMapROR.realRepairUserIndex end : accountId:{},updateResult:{}",accountId,updateResult);
                            }
                        }catch (Exception e){
                            // An error in one account is logged and the next account is still
                            // processed; its users keep the caller's default result.
                            LOG.warn("LicenseBitMapROR.realRepairUserIndex error.",e);
                        }
                    }
                }finally {
                    countDownLatch.countDown();
                    ThreadLifeCycleManager.end();
                }
            });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                LOG.warn("LicenseBitMapROR.deleteAllAccountIndex warn.",e);
            }
        }catch (Exception e){
            LOG.error("LicenseBitMapROR.deleteAllAccountIndex error.",e);
        }
        return result;
    }

    /**
     * Turns index changes into per-group remove and add lists: each user whose old index exists
     * and differs from the new one maps old to new, and every license group holding the old index
     * gets the old index in toRemove and the new one in toAdd. Example: user 7 moves from 3 to 12
     * and groups 100 and 200 hold 3, giving toRemove {100:[3], 200:[3]} and toAdd {100:[12],
     * 200:[12]}.
     */
    public UpdateResult processGroupBitMap(
            Map<Long, Integer> oldUserIndex,
            Map<Long, Integer> newUserIndex,
            Map<Integer, Set<Long>> indexLicenseGroups) {

        // 1. 筛选有变动的索引
        Map<Integer, Integer> changedIndexes = new HashMap<>();
        for (Map.Entry<Long, Integer> entry : newUserIndex.entrySet()) {
            Long userId = entry.getKey();
            Integer newIndex = entry.getValue();
            Integer oldIndex = oldUserIndex.get(userId);
            // Users with no old index or an unchanged one are skipped. changedIndexes is keyed by
            // old index, so two users sharing an old index keep only the last new index seen.
            if (oldIndex != null && !oldIndex.equals(newIndex)) {
                changedIndexes.put(oldIndex, newIndex);
            }
        }

        // 2. 构造更新结果
        Map<Long, List<Integer>> toRemove = new HashMap<>();
        Map<Long, List<Integer>> toAdd = new HashMap<>();

        for (Map.Entry<Integer, Integer> changedEntry : changedIndexes.entrySet()) {
            Integer oldIndex = changedEntry.getKey();
            Integer newIndex = changedEntry.getValue();

            // An old index that belongs to no group produces no entry in either list.
            Set<Long> groupIds = indexLicenseGroups.getOrDefault(oldIndex, Collections.emptySet());
            for (Long groupId : groupIds) {
                toRemove.computeIfAbsent(groupId, k -> new ArrayList<>()).add(oldIndex);
                toAdd.computeIfAbsent(groupId, k -> new ArrayList<>()).add(newIndex);
            }
        }

        return new UpdateResult(toRemove, toAdd);
    }



    /**
     * Maps each given bitmap index to the ids of the license groups whose bitmap contains it,
     * testing every group bitmap from LicenseUserRelEngine against every index; indexes in no
     * group are absent. Example: indexes {3,5}, group 100 holding 3 and 5, group 200 holding 3
     * give {3:{100,200}, 5:{100}}.
     */
    private Map<Integer, Set<Long>> getIndexLicenseGroups(Collection<Integer>userIndexes ) {
        Map<Integer ,Set<Long>> groupCache = new HashMap<>(16);
        if(CollectionUtils.isEmpty(userIndexes)){
            return Collections.emptyMap();
        }
        Map<Long, RoaringBitmap> allroaringBitmap = LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null);
        // With no group bitmaps the empty map makes processGroupBitMap return empty remove and add
        // lists.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(allroaringBitmap)) {
            LOG.error("getIndexLicenseGroups: allroaringBitmap is Empty. return empty;");
            return Collections.emptyMap();
        }
        for(Map.Entry<Long, RoaringBitmap> entry : allroaringBitmap.entrySet()){
            Long licenseGroupId = entry.getKey();
            RoaringBitmap value = entry.getValue();
            if(null == value){
                continue;
            }
            for(Integer userIndex : userIndexes){
                if(value.contains(userIndex)){
                    groupCache.computeIfAbsent(userIndex, k -> new HashSet<>(10)).add(licenseGroupId);
                }
            }
        }
        LOG.info("getIndexLicenseGroups -- GroupCacheuserID : {} -- userIDs : {}", groupCache, userIndexes);
        return groupCache;
    }

    /**
     * Maps each selected user's characteristic value (email, phone or user name, by the configured
     * field) to that user's id.
     */
    private Map<String,Long> buildUserKeyMap(Set<Long> userIdSet) {
        if(null == userIdSet || userIdSet.isEmpty()){
            return Collections.emptyMap();
        }
        String field = (String) LicenseUtil.getUniqueCharacteristic().get("field");
        Map<String,Long> uniqueCharacteristics = new HashMap<>(userIdSet.size());
        //query user distinguish according field.
        Map<Long, User> userMap = queryUsersById(userIdSet);
        if(null == userMap || userMap.isEmpty()){
            return Collections.emptyMap();
        }
        for(User user : userMap.values()){
            if(null == user){
                continue;
            }
            // put uniqueCharacteristic user Map.
            Long userId = user.getUserId();
            String key = null;
            if (FIELD_EMAIL.equals(field)) {
                key = user.getEmail();
            }else if (FIELD_PHONE.equals(field)) {
                key = user.getPhone();
            }else{
                key = user.getUserName();
            }
            if (StringUtils.isBlank(key)) {
                // a generated id keeps blank keys unique
                key = DB.genStringId("t_lic_group");
            }
            // Two users with the same value collapse into one key, the later one in iteration
            // order winning.
            uniqueCharacteristics.put(key,userId);
        }
        return uniqueCharacteristics;
    }

    private boolean isCurrentUserAdmin() {
        // check is able to open your operate  whether you are admin.
        long currUserId = RequestContext.get().getCurrUserId();
        //  -1 for anonymous user ; -101101 for no logged-in user in the context
        if (-1 == currUserId) {
            LOG.warn("LicenseBitMapROR To prevent this operation: Please note that there are operations by anonymous users.");
            return false;
        }
        if (-101101 == currUserId) {
            LOG.warn("LicenseBitMapROR To prevent this operation: Please note that no logged-in user information is detected in the current context.");
            return false;
        }
        // Any other id is decided by PermissionServiceHelper.isAdminUser.
        return PermissionServiceHelper.isAdminUser(currUserId);
    }

    /**
     * Cancels the operation and attaches the message only when it is not blank; a null args is
     * ignored.
     */
    private void cancelOperation(BeforeDoOperationEventArgs args,final String cancelMessage){
        if(null == args){
            return;
        }
        args.setCancel(true);
        if(!StringUtils.isBlank(cancelMessage)){
            args.setCancelMessage(cancelMessage);
        }
    }

    /**
     * Opens the bos_user list as a required picker whose close returns to closedCallBack under the
     * action id BOS_USERTREELISTF7.
     */
    private void showUserSelectForm() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        listShowParameter.setCustomParam("externalUserType", "all");
        listShowParameter.setCaption(ResManager.loadKDString("用户","UserLicenseGroupListPlugin_77", "bos-license-formplugin"));
        List<QFilter> filters = new ArrayList<>();
        //展示未禁用用户
        filters.add(new QFilter("id", "!=", RequestContext.get().getCurrUserId()));
        filters.add(new QFilter("enable", "=", "1").and("isforbidden", "=", "0"));
        ListFilterParameter listFilterParameter = new ListFilterParameter(filters, null);
        listShowParameter.setListFilterParameter(listFilterParameter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, BOS_USERTREELISTF7));
        listShowParameter.setMustInput(true);
        getView().showForm(listShowParameter);

    }

    /**
     * True only when the tenant has two or more accounts; a null or empty list, or a single
     * account, gives false.
     */
    private boolean isMultiAccount(){
        String tenantId = RequestContext.get().getTenantId();
        List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
        if(!CollectionUtils.isEmpty(accounts) && accounts.size() != 1 ){
            return true;
        }
        return false;
    }
    /**
     * query different id , and filter same Ids' AccountId. and user unique key id's bitMapId ;
     * @param field  field； may be empty or null; if blank ,use userName key;
     *
     * @return Map: empty or accountId to userId - bitMapiIdex.
     *
     */
    private  Map<String, Map<Long, Integer>> queryDifferentUserIndexes(
            String field, Set<String> differentUserIds,
            Map<String,Map<String,Long>> accountToCharacterUserIds,
            Set<String> uqiqueCharteristicSet) {
        // With no characteristic values there is nothing to query, and the output collections stay
        // untouched.
        if (CollectionUtils.isEmpty(uqiqueCharteristicSet)) {
            return Collections.emptyMap();
        }
        Map<String, Map<Long, Integer>> accouIdToUserIdToIndex  = new HashMap<>(8);
        // These two collections are output parameters: a null one is replaced by a local
        // collection whose contents the caller never sees, so repairUserIndexes passes non-null
        // ones.
        if(null == differentUserIds){
            differentUserIds = new HashSet<>(10);
        }
        if(null == accountToCharacterUserIds){
            accountToCharacterUserIds = new HashMap<>(10);
        }
        // Tracks, per characteristic value, every distinct index seen across all accounts.
        Map<String, Set<Integer>> characterWithIndex = new HashMap<>(10);
        SqlBuilder sqlBuilder = new SqlBuilder();
        if (FIELD_EMAIL.equals(field)) {
            sqlBuilder.append(
                            "select tsu.fid userId,tsu.femail , tlu.fbitmapindex  from t_lic_userbitmapindex tlu inner join t_sec_user tsu on tlu.fid  = tsu.fid where")
                    .appendIn("tsu.femail", uqiqueCharteristicSet.toArray(new String[0]));
        }else if (FIELD_PHONE.equals(field)) {
            sqlBuilder.append(
                            "select tsu.fid userId,tsu.fphone , tlu.fbitmapindex  from t_lic_userbitmapindex tlu inner join t_sec_user tsu on tlu.fid  = tsu.fid where")
                    .appendIn("tsu.fphone", uqiqueCharteristicSet.toArray(new String[0]));
        }else{
            // The field is normalized so the user name column name is passed on for any
            // unrecognized or blank configuration.
            field = FIELD_USERNAME;
            sqlBuilder.append(
                            "select tsuu.fid userId,tsuu.fusername , tlu.fbitmapindex  from t_lic_userbitmapindex tlu inner join t_sec_user_u tsuu on tlu.fid  = tsuu.fid where")
                    .appendIn("tsuu.fusername", uqiqueCharteristicSet.toArray(new String[0]));
        }
        //in order to get sql's result to accountMap
        Map<String,List<Map<String,Object>>> initAccountIdToKeyUserIDMap = queryUserIndexAllAccounts(sqlBuilder,field);
        //query user bitmap index sql and check different group.
        for(Map.Entry<String,List<Map<String,Object>>> initAccountIdToKeyUserID : initAccountIdToKeyUserIDMap.entrySet()){
            String accountId = initAccountIdToKeyUserID.getKey();
            Map<Long,Integer> accountUserIdToIndex = new HashMap<>(uqiqueCharteristicSet.size());
            // Each account present in the result gets a user-to-index map and a characteristic
            // map, left empty if its row list is null.
            Map<String,Long> userKeyToUserIdMap = accountToCharacterUserIds.computeIfAbsent(accountId, k -> new HashMap<>(uqiqueCharteristicSet.size()));
            accouIdToUserIdToIndex.put(accountId,accountUserIdToIndex);
            List<Map<String, Object>> keyUserIdAndIndexMapList = initAccountIdToKeyUserID.getValue();
            if(null == keyUserIdAndIndexMapList){
                continue;
            }
            for (Map<String,Object> userKeyUserIdAndIndexObj : keyUserIdAndIndexMapList){
                // Rows come back as maps keyed by "character", "userId" and "bitMapiIdex".
                String userUniqueKey = (String)userKeyUserIdAndIndexObj.get("character");
                Long userId = (Long) userKeyUserIdAndIndexObj.get("userId");
                Integer userIndex =(Integer) userKeyUserIdAndIndexObj.get("bitMapiIdex");
                //build accountId -- userId-index Map;
                accountUserIdToIndex.put(userId, userIndex);
                Set<Integer> indexSet = characterWithIndex.computeIfAbsent(userUniqueKey, k -> new HashSet<>(1));
                // The first index seen for a value is only recorded; any later index not yet in
                // the set marks the value as differing. Example: value a with index 5 in account
                // A, 5 in B and 8 in C is marked only at C, while a value with one index
                // everywhere is never marked.
                if(0 == indexSet.size()){
                    indexSet.add(userIndex);
                }else{
                    if(indexSet.add(userIndex)){
                        differentUserIds.add(userUniqueKey);
                    }
                }
                // A later row with the same value in one account overwrites the stored user id.
                userKeyToUserIdMap.put(userUniqueKey,userId);
            }
        }
        return accouIdToUserIdToIndex;
    }

    /**
     * Runs the same query in every account of the tenant through QueryUserIndex tasks on
     * THREAD_POOL and merges their account-keyed results into one map.
     */
    private Map<String, List<Map<String, Object>>> queryUserIndexAllAccounts(SqlBuilder sqlBuilder,String field) {
        if (null == sqlBuilder || sqlBuilder.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            String tenantId = RequestContext.get().getTenantId();
            List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
            // The latch is sized to the account count and handed to every task; the method waits
            // on it before reading any future.
            CountDownLatch countDownLatch = new CountDownLatch(accounts.size());
            List<Future<Map<String,List<Map<String,Object>>>>> futures = new ArrayList<>(accounts.size());
            Map<String,List<Map<String,Object>>> dataMap = new HashMap<>(accounts.size());
            for (Account account : accounts) {
                String accountId = account.getAccountId();
                Future<Map<String, List<Map<String, Object>>>> future = THREAD_POOL.submit(
                        new QueryUserIndex(accountId,
                                account.getTenantId(),
                                sqlBuilder,
                                field, countDownLatch));
                futures.add(future);
            }
            countDownLatch.await();
            for (Future<Map<String, List<Map<String, Object>>>> future : futures) {
                // A task that failed throws here, which discards the results of all accounts.
                dataMap.putAll(future.get());
            }
            return dataMap;
        }catch (Exception e){
            // Any failure, including listing accounts, returns an empty map, which
            // repairUserIndexes treats as no data found.
            LOG.error("restoreSnapAllAccount error.",e);
        }
        return Collections.emptyMap();
    }

}
