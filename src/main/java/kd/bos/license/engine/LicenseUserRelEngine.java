/*
 * Records which users hold which license groups as one RoaringBitmap of user indexes per group,
 * stored in t_lic_groupbitmap. getUserBitMapIndex gives each user a stable integer index, cached
 * per account and shared with a user of the same identity in another account of the tenant.
 * addLicUserGroup and removeLicUserGroup load a group's bitmap, change the listed bits and write
 * it back. It also counts synced assignment rows per group.
 */
package kd.bos.license.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.license.LocalCache.UserIndexLocalCache;
import kd.bos.license.util.LicenseUtil;

import org.roaringbitmap.RoaringBitmap;

/**
 * 用户与许可分组的位图关系
 */
public class LicenseUserRelEngine {

    /**
     * 各分组按用户绑定占用的许可数：已同步（fsyncstatus 为 '1'）的分配记录数，未同步和异常的记录不计；每个分组都在结果中，没有时为 0
     */
    public static Map<Long, Integer> getLicAllocateNumberByGroupIds(List<Long> groupIds) {
        Map<Long, Integer> counts = new HashMap<>(16);
        if (groupIds == null || groupIds.isEmpty()) {
            return counts;
        }
        // Every requested group is preset to 0 so groups without synced rows still appear: groups
        // [1, 2] with three synced rows only in group 1 give {1=3, 2=0}.
        groupIds.forEach(groupId -> counts.put(groupId, 0));
        SqlBuilder sql = new SqlBuilder();
        // The "1" binds the fsyncstatus placeholder.
        sql.append("select fgroupid, count(1) fcount from t_lic_userlicensegroup where fsyncstatus = ? and ", "1");
        sql.appendIn("fgroupid", groupIds.toArray());
        sql.append(" group by fgroupid");
        return DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                counts.put(rs.getLong("fgroupid"), rs.getInt("fcount"));
            }
            return counts;
        });
    }


    /**
     * 用户 id → 位图下标。没有下标的用户：租户内其他账套中唯一特征（手机、邮箱或用户名）相同的用户已有下标时沿用，
     * 否则取租户各账套中最大下标加一；新下标保存在当前账套
     */
    public static Map<Long, Integer> getUserBitMapIndex(Set<Long> userIds) {
        Map<Long, Integer> result = new HashMap<>(16);
        Map<Long, Integer> cache = UserIndexLocalCache.getCache();
        for (Long userId : userIds) {
            // Lookup order: local cache, then the current account's index table, then
            // indexOfSamePerson; whichever gives the index, it is cached.
            Integer index = cache.get(userId);
            if (index == null) {
                index = DB.query(DBRoute.base, "select fbitmapindex from t_lic_userbitmapindex where fid = ?",
                        new Object[] {userId}, rs -> rs.next() ? rs.getInt(1) : null);
            }
            if (index == null) {
                index = indexOfSamePerson(userId);
                // The new index is stored in the current account so later lookups find it in the
                // table.
                DB.execute(DBRoute.base, "insert into t_lic_userbitmapindex (fid, fbitmapindex) values (?, ?)",
                        new Object[] {userId, index});
            }
            cache.put(userId, index);
            result.put(userId, index);
        }
        return result;
    }

    private static int indexOfSamePerson(Long userId) {
        // The unique characteristic field picks the column and table: fusername is read from
        // t_sec_user_u, any other field from t_sec_user.
        String field = (String) LicenseUtil.getUniqueCharacteristic().get("field");
        String table = "fusername".equals(field) ? "t_sec_user_u" : "t_sec_user";
        String value = DB.query(DBRoute.base, "select " + field + " from " + table + " where fid = ?", new Object[] {userId},
                rs -> rs.next() ? rs.getString(1) : null);
        // Finds the index of any user in an account whose characteristic value equals this user's.
        String sameSql = "select i.fbitmapindex from t_lic_userbitmapindex i join " + table + " u on u.fid = i.fid where u." + field + " = ?";
        RequestContext current = RequestContext.get();
        int max = 0;
        try {
            for (Account account : AccountUtils.getAllAccounts(current.getTenantId())) {
                // Switches the request context to each account in turn so the queries hit that
                // account's tables; the finally block restores the original context on return or
                // exception.
                RequestContext.create().setAccountId(account.getAccountId());
                // A null or empty value skips matching, so users lacking the characteristic are
                // never merged; the maximum is still gathered.
                Integer same = value == null || value.isEmpty() ? null
                        : DB.query(DBRoute.base, sameSql, new Object[] {value}, rs -> rs.next() ? rs.getInt(1) : null);
                if (same != null) {
                    // The first account with a match wins and its index is reused.
                    return same;
                }
                // The maximum spans every account, so a new index collides with none: maxima 7 and
                // 12 with no match give 13; with no indexes anywhere the result is 1.
                max = Math.max(max, DB.query(DBRoute.base, "select coalesce(max(fbitmapindex), 0) from t_lic_userbitmapindex",
                        rs -> rs.next() ? rs.getInt(1) : 0));
            }
        } finally {
            RequestContext.set(current);
        }
        return max + 1;
    }

    public static void removeLicUserGroup(Map<Long, List<Integer>> groupToIndexes) {
        groupToIndexes.forEach((groupId, indexes) -> {
            RoaringBitmap bitmap = load(groupId);
            // Removing an index that is not set has no effect; a group without a stored bitmap
            // starts empty.
            indexes.forEach(bitmap::remove);
            save(groupId, bitmap);
        });
    }

    public static void addLicUserGroup(Map<Long, List<Integer>> groupToIndexes) {
        groupToIndexes.forEach((groupId, indexes) -> {
            RoaringBitmap bitmap = load(groupId);
            // Adding an index that is already set has no effect.
            indexes.forEach(bitmap::add);
            save(groupId, bitmap);
        });
    }

    /** 分组 id → 持有该分组的用户下标位图 */
    public static Map<Long, RoaringBitmap> getCurrLicRelBitByVersionMode(Object mode) {
        // Loads every group that has a stored bitmap row, one extra query per group.
        List<Long> groupIds = DB.query(DBRoute.base, "select fgroupid from t_lic_groupbitmap", rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
        Map<Long, RoaringBitmap> map = new HashMap<>(16);
        groupIds.forEach(id -> map.put(id, load(id)));
        return map;
    }

    private static RoaringBitmap load(Long groupId) {
        byte[] bytes = DB.query(DBRoute.base, "select fbitmap from t_lic_groupbitmap where fgroupid = ?", new Object[] {groupId},
                rs -> rs.next() ? rs.getBytes(1) : null);
        RoaringBitmap bitmap = new RoaringBitmap();
        // No stored row yields an empty bitmap.
        if (bytes != null) {
            try {
                bitmap.deserialize(new DataInputStream(new ByteArrayInputStream(bytes)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return bitmap;
    }

    private static void save(Long groupId, RoaringBitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            bitmap.serialize(new DataOutputStream(out));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Writes the serialized bitmap keyed by group id, replacing the group's existing row.
        DB.execute(DBRoute.base, "merge into t_lic_groupbitmap (fgroupid, fbitmap) key (fgroupid) values (?, ?)",
                new Object[] {groupId, out.toByteArray()});
    }
}
