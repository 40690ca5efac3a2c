/*
 * Static entry points for license data. It reads totals, the product version and the mode type
 * from the license tables, calls the license server for validation and user sync, and keeps
 * counts, the group bitmap and the user-group cache current after assignments change. New
 * assignments go through UserLicGroupUtil.addUserGroupsById. The after-change hooks deleteUserLic
 * and addUser2LicGroupDif expect the rows to be already deleted or saved, then run recount, the
 * bitmap engine and updateUserGroupsCache in that order.
 */
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicGroupUtil;
import kd.bos.licenseserver.LicenseServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 许可服务
 */
public class LicenseServiceHelper {

    /** 公有云租户类型的配置项："true" 公有云、"false" 私有云 */
    public static final String PUB_TENANT_TYPE = "license.pubTenantType";

    private static final Log LOG = LogFactory.getLog(LicenseServiceHelper.class);

    /**
     * 正版验证：由许可服务器判定，服务器不可达或拒绝时视为非正版
     */
    public static boolean productValidate() {
        try {
            // Only a Boolean true under "genuine" counts; a missing key, any other value or an
            // exception all return false.
            return Boolean.TRUE.equals(LicenseServer.call("productValidate", Collections.emptyMap()).get("genuine"));
        } catch (Exception e) {
            LOG.error("LicenseServiceHelper.productValidate", e);
            return false;
        }
    }

    /**
     * 记录许可日志
     */
    public static void addLog(String opName, String content) {
        DB.execute(DBRoute.base, "insert into t_lic_log (fid,fopname,fcontent,fuserid,foptime) values (?,?,?,?,?)",
                new Object[]{DB.genLongId("t_lic_log"), opName, content, RequestContext.get().getCurrUserId(), new Date()});
    }

    /**
     * 公有云租户类型："true"公有云，"false"私有部署，空为未知（配置项）
     */
    public static String getPubTenantType() {
        // Read from JVM system properties, with an empty string when the property is unset.
        return System.getProperty(PUB_TENANT_TYPE, "");
    }

    /**
     * 已安装许可的产品版本（正式许可优先），没有许可时为空串
     */
    public static String getProductVersion() {
        // Takes the first non-null version ordered by ftype then fid.
        return DB.query(DBRoute.base, "select fproductversion from t_lic_license where fproductversion is not null order by ftype, fid",
                rs -> rs.next() ? rs.getString(1) : "");
    }

    /**
     * 已安装许可的商业模式（正式许可优先），没有许可时为 0
     */
    public static int getModeType() {
        return DB.query(DBRoute.base, "select fmodetype from t_lic_license order by ftype, fid", rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * 分组的许可总数，直接读库
     */
    public static int getTotalNumberNoUpdateCache(Object groupId) {
        // The id may be any object whose text is a long. SUM over no rows is SQL NULL, and getInt
        // reads NULL as 0.
        return DB.query(DBRoute.base, "select sum(ftotalcount) from t_lic_licensedetail where fgroupid = ?",
                new Object[]{Long.valueOf(String.valueOf(groupId))}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * 分组的剩余许可数：总数减已分配数，没有许可明细时为 0
     */
    public static int getRemainNumber(Object groupId) {
        // With no detail rows the difference is NULL, which getInt reads as 0.
        return DB.query(DBRoute.base, "select sum(ftotalcount) - sum(fassignedcount) from t_lic_licensedetail where fgroupid = ?",
                new Object[]{Long.valueOf(String.valueOf(groupId))}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * 同步注册用户并下载、更新许可（经许可服务器）；服务器拒绝时留下已结束的进度并返回失败
     */
    public static Map<String, Object> syncUserGroup() {
        Map<String, Object> result = new HashMap<>(4);
        // Marks sync as running before the call, so a caller polling progress sees it even while
        // the server call is blocking.
        updateUploadRegUserProgress(true, 0, 0, false, false, false, false);
        try {
            result.putAll(LicenseServer.call("syncUserGroup", Collections.emptyMap()));
        } catch (Exception e) {
            LOG.error("LicenseServiceHelper.syncUserGroup", e);
            // On failure the progress is closed with syncTotal -1, and the server's message is
            // stored for the progress display as well as returned.
            updateUploadRegUserProgress(false, 0, -1, false, false, false, false);
            LicenseServiceUtil.setUploadRegUserMsg(e.getMessage(), "");
            result.put("success", false);
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * 改写上传注册用户进度
     */
    public static void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean updateSuccess,
        boolean downloadSuccess, boolean inDownload, boolean inUpdate) {
        SyncLicenseProgressInfo info = new SyncLicenseProgressInfo();
        info.setInSync(inSync);
        info.setHasSyncNum(hasSyncNum);
        info.setSyncTotal(syncTotal);
        info.setUpdateSuccess(updateSuccess);
        info.setDownloadSuccess(downloadSuccess);
        info.setInDownload(inDownload);
        info.setInUpdate(inUpdate);
        // Progress is kept as a JSON string in the license cache, replacing any earlier value.
        LicenseCache.setUploadRegUserProgress(SerializationUtils.toJsonString(info));
    }

    /**
     * 分组的许可总数：许可明细中该分组 ftotalcount 之和，没有许可明细时为 0
     */
    public static int getTotalNumber(Long groupId) {
        return getTotalNumberNoUpdateCache(groupId);
    }

    /**
     * 用户及其许可分组（导出用）：number、name、username、phone、email、groups
     */
    public static List<Map<String, Object>> getCloudUserInfo() {
        Map<Long, String> groupNames = LicenseGroupUtil.getAllGroupIdAndName(null);
        return DB.query(DBRoute.base, "select u.fid, u.fnumber, u.ftruename, uu.fusername, u.fphone, u.femail, g.fgroupid"
                + " from t_lic_userlicensegroup g join t_sec_user u on u.fid = g.fuserid left join t_sec_user_u uu on uu.fid = u.fid"
                + " order by u.fnumber, g.fgroupid", rs -> {
                    Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
                    while (rs.next()) {
                        Map<String, Object> user = users.get(rs.getLong("fid"));
                        // A group id with no name yields null, which is stored or joined as the
                        // text "null".
                        String groupName = groupNames.get(rs.getLong("fgroupid"));
                        if (user == null) {
                            user = new HashMap<>();
                            user.put("number", rs.getString("fnumber"));
                            user.put("name", rs.getString("ftruename"));
                            user.put("username", rs.getString("fusername"));
                            user.put("phone", rs.getString("fphone"));
                            user.put("email", rs.getString("femail"));
                            user.put("groups", groupName);
                            users.put(rs.getLong("fid"), user);
                        } else {
                            // Later groups are appended with a full-width semicolon, such as
                            // "A；B". The inner join leaves out users with no group.
                            user.put("groups", user.get("groups") + "；" + groupName);
                        }
                    }
                    return new ArrayList<>(users.values());
                });
    }

    /**
     * 删除用户的许可分组之后（记录已删除）：按剩余记录重算许可明细与法人已用数，从分组位图中去掉这些用户，更新用户分组缓存
     */
    public static void deleteUserLic(Set<Long> userIds) {
        // Recounts every group, since the deleted rows' groups are no longer known.
        UserLicGroupUtil.recount(null);
        if (LicenseUtil.isHighAvailabilityMode() && !userIds.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fbitmapindex from t_lic_userbitmapindex where ").appendIn("fid", userIds.toArray());
            List<Integer> indexes = DB.query(DBRoute.base, sql, rs -> {
                List<Integer> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getInt(1));
                }
                return list;
            });
            Map<Long, List<Integer>> groupToIndexes = new HashMap<>(16);
            // The same user indexes are removed from every group in the current bitmap map,
            // whether or not a user held that group.
            LicenseUserRelEngine.getCurrLicRelBitByVersionMode(null).keySet()
                    .forEach(groupId -> groupToIndexes.put(groupId, indexes));
            LicenseUserRelEngine.removeLicUserGroup(groupToIndexes);
        }
        // Runs after the rows are gone, so these users are cached with their remaining groups or
        // an empty set.
        UserLicGroupUtil.updateUserGroupsCache(userIds);
    }

    /**
     * 把用户分配到分组（校验剩余许可数），返回本次新分配的用户
     */
    public static List<Long> addUserListByGroupId(Object groupId, List<Long> userIds) {
        Long group = Long.valueOf(String.valueOf(groupId));
        Set<Long> before = groupUsers(group);
        // Source 2 with logging on; errors are dropped and the result is worked out from
        // membership instead.
        UserLicGroupUtil.addUserGroupsById(new HashSet<>(userIds), Collections.singleton(group),
                null, 2, true);
        Set<Long> after = groupUsers(group);
        List<Long> added = new ArrayList<>();
        for (Long userId : userIds) {
            // A user already in the group, or one rejected for seats or status, is not in the
            // result; a duplicate id in the input list is reported once per occurrence.
            if (after.contains(userId) && !before.contains(userId)) {
                added.add(userId);
            }
        }
        return added;
    }

    /**
     * 导入保存用户的许可分组之后：补齐同步状态与分配时间，重算这些分组的许可明细与法人已用数，更新位图与用户分组缓存
     */
    public static void addUser2LicGroupDif(long userId) {
        String syncStatus = LicenseCache.isCtrlAmountIgnoreTime() || LicenseUtil.isHighAvailabilityMode() ? "1" : "2";
        // coalesce fills only values left null by the import and keeps any status or time already
        // present.
        DB.execute(DBRoute.base, "update t_lic_userlicensegroup set fsyncstatus = coalesce(fsyncstatus, ?), fassigntime = coalesce("
                + "fassigntime, ?) where fuserid = ?", new Object[] {syncStatus, new Date(), userId});
        Set<Long> groups = UserLicGroupUtil.longs("select fgroupid from t_lic_userlicensegroup where fuserid = ?", userId);
        // Recounts only the groups this user now holds.
        UserLicGroupUtil.recount(groups);
        if (LicenseUtil.isHighAvailabilityMode() && !groups.isEmpty()) {
            // Looks up this one user's bitmap index and adds it to each of the user's groups.
            Integer index = LicenseUserRelEngine.getUserBitMapIndex(Collections.singleton(userId)).get(userId);
            Map<Long, List<Integer>> groupToIndexes = new HashMap<>(16);
            groups.forEach(groupId -> groupToIndexes.put(groupId, Collections.singletonList(index)));
            LicenseUserRelEngine.addLicUserGroup(groupToIndexes);
        }
        UserLicGroupUtil.updateUserGroupsCache(Collections.singleton(userId));
    }

    private static Set<Long> groupUsers(Long groupId) {
        return UserLicGroupUtil.longs("select fuserid from t_lic_userlicensegroup where fgroupid = ?", groupId);
    }

}
