/*
 * Assigns users to license groups by writing rows of t_lic_userlicensegroup, then brings the
 * counts, bitmap and cache that depend on those rows into line. addUserGroupsById screens users
 * through UserUtil and checks each group's free seats, or a legal company's quota through
 * legalRemain and countOthers. It then inserts or rewrites rows and calls recount for that group.
 * In high-availability mode it adds bitmap indexes, and at the end it refreshes
 * updateUserGroupsCache for every user it touched. recount rebuilds the counts in
 * t_lic_licensedetail and t_lic_legalassign from the assignment rows, so it must run after any
 * write to them.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.bean.User;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.LicenseServiceImpl;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 给用户分配许可分组
 */
public class UserLicGroupUtil {
    private static final String PROJECT = "bos-license-formplugin";
    /** 重新分配的许可来源 */
    private static final int SOURCE_REASSIGN = 6;

    /** 查询结果第一列的 long 值 */
    public static Set<Long> longs(String sql, Object... params) {
        // Reads column 1 of each row as a long into a set, so duplicate values collapse; a query
        // with no rows gives an empty set.
        return DB.query(DBRoute.base, sql, params, rs -> {
            Set<Long> set = new HashSet<>();
            while (rs.next()) {
                set.add(rs.getLong(1));
            }
            return set;
        });
    }

    /** 满足条件的分配记录中不属于 users 的条数 */
    private static int countOthers(Set<Long> users, String where, Object... params) {
        SqlBuilder sql = new SqlBuilder();
        // The where text is appended as it stands and its placeholders take params in order, so
        // callers must pass one value per question mark.
        sql.append("select count(1) from t_lic_userlicensegroup where " + where, params);
        // With no users the exclusion is left off, and the count covers every row that matches the
        // condition.
        if (!users.isEmpty()) {
            sql.append(" and not ").appendIn("fuserid", users.toArray());
        }
        // A count query returns one row; the 0 branch only covers an empty result.
        return DB.query(DBRoute.base, sql, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /**
     * 把用户分配到各分组。分组（或法人公司的额度）站点不足时该分组一个也不分配，返回分组错误；
     * 不存在或禁用的用户返回用户错误；已在分组中的用户视为成功，重新分配（来源 6）时重新加入（按本次的来源、同步状态和时间改写其记录）。返回空列表表示全部成功。
     */
    public static List<LicenseError> addUserGroupsById(Set<Long> userIds, Set<Long> groupIds, Long legalOrgId, int source,
            boolean writeLog) {
        List<LicenseError> errors = new ArrayList<>();
        List<LicenseAssignLog> logs = new ArrayList<>();
        // A null legal company becomes 0; the seat check below treats 0 as having no company
        // quota.
        long orgId = legalOrgId == null ? 0L : legalOrgId;
        long operator = RequestContext.get().getCurrUserId();
        Date now = new Date();
        Set<Long> validUsers = new HashSet<>();
        Map<Long, User> found = new HashMap<>(userIds.size());
        // Indexing the found users by id lets the loop tell a missing user (no row) from a
        // disabled or forbidden one.
        UserUtil.getUserInfoByIds(userIds).forEach(user -> found.put(user.getUserId(), user));
        for (Long userId : userIds) {
            User user = found.get(userId);
            String reason = null;
            if (user == null) {
                reason = ResManager.loadKDString("用户不存在。", "UserLicGroupUtil_1", PROJECT);
            } else if (!user.isEnable() || user.isForbidden()) {
                reason = ResManager.loadKDString("用户已禁用。", "UserLicGroupUtil_2", PROJECT);
            }
            if (reason == null) {
                validUsers.add(userId);
            } else {
                errors.add(new LicenseError(LicenseError.LicenseErrorType.USER, userId, null, reason));
            }
        }
        Map<Long, String> names = LicenseGroupUtil.getAllGroupIdAndName(null);
        boolean ha = LicenseUtil.isHighAvailabilityMode();
        // Rows are written already synced ("1") when control ignores time or high availability is
        // on; otherwise they are written as "2" and are not counted by legalRemain or by recount
        // under amount control until they are synced.
        String syncStatus = LicenseCache.isCtrlAmountIgnoreTime() || ha ? "1" : "2";
        Set<Long> touchedUsers = new HashSet<>();
        for (Long groupId : groupIds) {
            Set<Long> newUsers = new HashSet<>(validUsers);
            // newUsers holds the valid users with no row in this group yet; each group is checked
            // against the database separately.
            newUsers.removeAll(longs("select fuserid from t_lic_userlicensegroup where fgroupid = ?", groupId));
            // 重新分配时已在分组中的用户重新加入，其原记录不另占站点或额度；其他来源跳过已在分组中的用户
            Set<Long> users = source == SOURCE_REASSIGN ? validUsers : newUsers;
            if (users.isEmpty()) {
                continue;
            }
            // 法人公司在该分组没有额度时不能分配
            Integer remain;
            // With a company, remain is its quota less its other synced rows; without one, remain
            // is the group total less every row not held by these users. For example, a total of
            // 10 with 7 other rows gives 3.
            if (orgId != 0L) {
                remain = legalRemain(orgId, groupId, users);
            } else {
                remain = LicenseServiceHelper.getTotalNumber(groupId) - countOthers(users, "fgroupid = ?", groupId);
            }
            String name = names.get(groupId);
            // All or nothing per group: with remain 3 and four users, 4 > 3, so every user is
            // logged as failed and no row is written. A null remain means the company has no quota
            // row and fails the same way.
            if (remain == null || users.size() > remain) {
                String reason = ResManager.loadKDString("已经超过%s的最大许可数量。", "UserLicenseGroupListPlugin_91", PROJECT, name);
                errors.add(new LicenseError(LicenseError.LicenseErrorType.GROUP, groupId, name, reason));
                for (Long userId : users) {
                    logs.add(new LicenseAssignLog(now, operator, userId, reason, 2, 0, groupId, false));
                }
                continue;
            }
            List<Object[]> rows = new ArrayList<>();
            List<Object[]> heldRows = new ArrayList<>();
            // Ids are drawn only for users who need a new row; users who already hold a row are
            // updated in place and do not consume an id.
            long[] ids = DB.genLongIds("t_lic_userlicensegroup", newUsers.size());
            int i = 0;
            for (Long userId : users) {
                if (newUsers.contains(userId)) {
                    // Column order matches the insert below; the new row is given status "1".
                    rows.add(new Object[] {ids[i++], userId, groupId, orgId, syncStatus, "1", String.valueOf(source), now});
                } else {
                    // Values follow the update's placeholders: the four new values first, then the
                    // user and group in the where clause.
                    heldRows.add(new Object[] {orgId, syncStatus, String.valueOf(source), now, userId, groupId});
                }
                logs.add(new LicenseAssignLog(now, operator, userId, "", 2, 0, groupId, true));
            }
            DB.executeBatch(DBRoute.base, "insert into t_lic_userlicensegroup (fid,fuserid,fgroupid,forgid,fsyncstatus,fstatus,"
                    + "flicensesource,fassigntime,fsynclogid) values (?,?,?,?,?,?,?,?,0)", rows);
            DB.executeBatch(DBRoute.base, "update t_lic_userlicensegroup set forgid = ?, fsyncstatus = ?, flicensesource = ?,"
                    + " fassigntime = ?, fsynclogid = 0 where fuserid = ? and fgroupid = ?", heldRows);
            // Recounting right after this group's writes keeps its assigned and remaining counts
            // in line before the next group is checked.
            recount(Collections.singleton(groupId));
            if (ha) {
                Map<Long, List<Integer>> indexes = new HashMap<>(1);
                // In high-availability mode the bitmap gets the index of every user assigned here,
                // including users who were reassigned.
                indexes.put(groupId, new ArrayList<>(LicenseUserRelEngine.getUserBitMapIndex(users).values()));
                LicenseUserRelEngine.addLicUserGroup(indexes);
            }
            touchedUsers.addAll(users);
        }
        // Runs once after all groups, covering only users whose groups changed; users rejected on
        // every group keep their cached entry.
        updateUserGroupsCache(touchedUsers);
        if (writeLog) {
            new LicenseServiceImpl().addAssignLogs(logs);
        }
        return errors;
    }

    /** 用户 → 其许可分组 id 集合（缓存）；没有分组的用户记为空集合 */
    public static void updateUserGroupsCache(Set<Long> userIds) {
        if (userIds.isEmpty()) {
            return;
        }
        Map<String, Set<String>> groups = new HashMap<>(16);
        // Seeding each id with an empty set makes a user with no rows be cached as an empty group
        // set rather than left stale.
        userIds.forEach(userId -> groups.put(String.valueOf(userId), new HashSet<>()));
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fuserid, fgroupid from t_lic_userlicensegroup where ").appendIn("fuserid", userIds.toArray());
        DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                // Keys are string user ids; the query filters on the same ids, so every row finds
                // its seeded set.
                groups.get(String.valueOf(rs.getLong(1))).add(rs.getString(2));
            }
            return null;
        });
        Map<String, Object> values = new HashMap<>(16);
        groups.forEach((k, v) -> values.put(k, SerializationUtils.toJsonString(v)));
        LicenseCacheMrg.putCache(LicenseCacheMrg.getType4UserLicenseGroups(), values);
    }

    /**
     * 按分配记录重算分组（null 为全部）的已分配数、剩余数及法人已用数。按数量控制时只计已同步的记录，与删除时退回的一致
     */
    public static void recount(Set<Long> groupIds) {
        if (groupIds != null && groupIds.isEmpty()) {
            return;
        }
        // The placeholder trick counts every row when amount control is off (0 = 0) and only
        // synced rows when it is on.
        String counted = "(select count(1) from t_lic_userlicensegroup g where g.fgroupid = d.fgroupid and (? = 0 or g.fsyncstatus = '1'))";
        int ctrlAmount = LicenseCache.isCtrlAmount() ? 1 : 0;
        SqlBuilder detail = new SqlBuilder();
        detail.append("update t_lic_licensedetail d set fassignedcount = " + counted + ", fremaincount = ftotalcount - " + counted
                + " where 1 = 1", ctrlAmount, ctrlAmount);
        SqlBuilder legal = new SqlBuilder();
        // Company used counts always count synced rows only, whatever the amount-control setting.
        legal.append("update t_lic_legalassign a set fusednum = (select count(1) from t_lic_userlicensegroup g where g.forgid ="
                + " a.forgid and g.fgroupid = a.fgroupid and g.fsyncstatus = '1') where 1 = 1");
        // A null set leaves both updates unfiltered, so every group and every company quota is
        // recomputed.
        if (groupIds != null) {
            detail.append(" and ").appendIn("fgroupid", groupIds.toArray());
            legal.append(" and ").appendIn("fgroupid", groupIds.toArray());
        }
        DB.execute(DBRoute.base, detail);
        DB.execute(DBRoute.base, legal);
    }

    /**
     * 法人公司各分组的剩余额度：分配数 - 已使用（同步状态 1）数；没有额度的分组不在结果中
     */
    public static Map<Long, Integer> getGroupReCount(Set<Long> groupIds, long orgId) {
        Map<Long, Integer> map = new HashMap<>(16);
        for (Long groupId : groupIds) {
            // An empty user set means none of the company's synced rows are excluded from the used
            // count.
            Integer remain = legalRemain(orgId, groupId, Collections.emptySet());
            if (remain != null) {
                map.put(groupId, remain);
            }
        }
        return map;
    }

    /** 法人公司在分组的剩余额度：分配数 - 已使用（同步状态 1）数，不计 users 的记录；没有额度时为 null */
    private static Integer legalRemain(long orgId, Long groupId, Set<Long> users) {
        Integer assigned = DB.query(DBRoute.base, "select sum(fassignednum) from t_lic_legalassign where forgid = ? and fgroupid = ?"
                + " having count(1) > 0", new Object[] {orgId, groupId}, rs -> rs.next() ? rs.getInt(1) : null);
        return assigned == null ? null : assigned - countOthers(users, "forgid = ? and fgroupid = ? and fsyncstatus = '1'",
                orgId, groupId);
    }
}
