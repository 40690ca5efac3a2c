/*
 * Per-account license state and lookups, with the account taken from the current request context
 * on each call. In-memory read and write locks let pages browsing trial results and a single
 * writer exclude each other; the upload progress of registered users is also held per account. The
 * lookup methods query license tables on every call, and generateTrialRedisMap pushes trial
 * allocations into LicenseCacheMrg. Several clear and reload methods have empty bodies because
 * nothing is cached for them.
 */
package kd.bos.license.service.cache;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.util.LicenseInitializeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 许可缓存（按账套）
 */
public class LicenseCache {

    /** 账套 → 持有读锁的页面（浏览试算界面） */
    private static final Map<String, Set<String>> READ_LOCKS = new ConcurrentHashMap<>();

    /** 持有写锁的账套 */
    private static final Set<String> WRITE_LOCKS = new HashSet<>();

    /** 账套 → 上传注册用户进度（SyncLicenseProgressInfo 的 JSON） */
    private static final Map<String, String> UPLOAD_PROGRESS = new ConcurrentHashMap<>();

    /**
     * Read on every use, so all lock and progress maps are keyed by the account of the current
     * request.
     */
    private static String account() {
        return RequestContext.get().getAccountId();
    }

    /**
     * 获取读锁：写锁被占用时失败
     */
    public static synchronized boolean requireReadLock(String pageId) {
        // A read lock is refused while the account holds the write lock; otherwise the page id
        // joins that account's set, and adding the same page twice still counts once.
        if (WRITE_LOCKS.contains(account())) {
            return false;
        }
        READ_LOCKS.computeIfAbsent(account(), k -> new HashSet<>()).add(pageId);
        return true;
    }

    /**
     * 释放读锁，未持有时不做任何事
     */
    public static synchronized void releaseReadLock(String pageId) {
        // Releasing leaves an empty set in place, which requireWriteLock treats the same as no
        // readers.
        Set<String> pages = READ_LOCKS.get(account());
        if (pages != null) {
            pages.remove(pageId);
        }
    }

    /**
     * 获取写锁：有页面持有读锁或已有写锁时失败
     */
    public static synchronized boolean requireWriteLock() {
        // Synchronized on the class like the read-lock methods, so no read lock can be taken
        // between this check and the add; e.g. while page A holds a read lock, the write lock is
        // refused until A releases it.
        Set<String> pages = READ_LOCKS.get(account());
        if ((pages != null && !pages.isEmpty()) || WRITE_LOCKS.contains(account())) {
            return false;
        }
        WRITE_LOCKS.add(account());
        return true;
    }

    /**
     * 释放写锁，未持有时不做任何事
     */
    public static synchronized void releaseWriteLock() {
        // No owner is recorded, so any call from the same account drops the write lock.
        WRITE_LOCKS.remove(account());
    }

    /**
     * 上传注册用户进度，尚未同步时为 null
     */
    public static String getUploadRegUserProgress() {
        return UPLOAD_PROGRESS.get(account());
    }

    public static void setUploadRegUserProgress(String progress) {
        // Replaces the previous value; it stays in memory for the account until overwritten.
        UPLOAD_PROGRESS.put(account(), progress);
    }

    /**
     * 不考虑时间的数量控制许可：已安装的许可中有标明按数量控制的（t_lic_license.fctrlamount 为 '1'），不论其有效期；没有许可时为否
     */
    public static boolean isCtrlAmountIgnoreTime() {
        return DB.query(DBRoute.base, "select 1 from t_lic_license where fctrlamount = ?", new Object[]{"1"}, rs -> rs.next());
    }

    /**
     * 分组ID → 许可总数
     */
    public static Map<Long, Integer> getGroupTotal() {
        // Totals are summed over all detail rows of a group; e.g. two rows of 50 and 30 for group
        // 7 give 7 → 80. The sum is read as an int.
        return DB.query(DBRoute.base, "select fgroupid, sum(ftotalcount) n from t_lic_licensedetail group by fgroupid", rs -> {
            Map<Long, Integer> totals = new HashMap<>(16);
            while (rs.next()) {
                totals.put(rs.getLong("fgroupid"), rs.getInt("n"));
            }
            return totals;
        });
    }

    /**
     * 套件分组的功能模块：分组id -> [{moduleid, begindate, enddate}]，来自许可中的 t_lic_kitgroupmodule，没有套件时为空
     */
    public static Map<String, List<Map<String, Object>>> getKitGroupModules() {
        return DB.query(DBRoute.base, "select fgroupid, fmoduleid, fbegindate, fenddate from t_lic_kitgroupmodule order by fgroupid, fmoduleid", rs -> {
            Map<String, List<Map<String, Object>>> kits = new HashMap<>(8);
            while (rs.next()) {
                Map<String, Object> module = new HashMap<>(4);
                module.put("moduleid", rs.getString("fmoduleid"));
                module.put("begindate", rs.getTimestamp("fbegindate"));
                module.put("enddate", rs.getTimestamp("fenddate"));
                // Rows are ordered by group and then module, so each group's list comes out in
                // module id order; group ids are kept as text.
                kits.computeIfAbsent(rs.getString("fgroupid"), k -> new ArrayList<>()).add(module);
            }
            return kits;
        });
    }

    /**
     * 许可分组（lic_group）；不存在时为 null
     */
    public static DynamicObject getGroupByID(Long groupId) {
        return QueryServiceHelper.queryOne("lic_group", "id,number,name,type,groupdes",
                new QFilter[]{new QFilter("id", "=", groupId)});
    }

    /**
     * 受许可控制的应用：已安装许可明细中各分组所含的应用id，没有时为空
     */
    public static Set<String> getAllControlApps() {
        // The inner join keeps only apps whose group entry has a license detail; distinct plus the
        // LinkedHashSet keep each app once, in the order the database returns them.
        return DB.query(DBRoute.base, "select distinct a.fbizappid from t_lic_licensegroupapps a inner join t_lic_licensedetail d on d.fentryid = a.fentryid", rs -> {
            Set<String> apps = new LinkedHashSet<>(16);
            while (rs.next()) {
                apps.add(rs.getString("fbizappid"));
            }
            return apps;
        });
    }

    /**
     * 可用应用在读取时直接查库，没有需要清除的缓存
     */
    public static void clearCache4AvailableApp() {
    }

    /**
     * 按数量控制的许可：今天有效的许可中有标明按数量控制的（t_lic_license.fctrlamount 为 '1'），缺少的生效或到期日期不限；没有许可时为否
     */
    public static boolean isCtrlAmount() {
        // Today's bounds in the default time zone: from is today's midnight and to is tomorrow's
        // midnight. A license counts when it starts before tomorrow and expires at or after
        // today's start; e.g. one expiring at 08:00 today still counts.
        LocalDate today = LocalDate.now();
        Date from = Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date to = Date.from(today.plusDays(1L).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return DB.query(DBRoute.base, "select 1 from t_lic_license where fctrlamount = ? and (factivedate is null or factivedate < ?)"
                + " and (fexpdate is null or fexpdate >= ?)", new Object[]{"1", to, from}, rs -> rs.next());
    }

    /**
     * 把试算的分配（分组 → 用户位图下标）写入当前数据中心的试算缓存
     */
    public static void generateTrialRedisMap() {
        // Builds group id (text) → bitmap indexes of the users allocated to that group in the
        // trial table; users without a row in t_lic_userbitmapindex are dropped by the join.
        Map<String, List<Integer>> map = new HashMap<>(16);
        DB.query(DBRoute.base, "select t.fgroupid, i.fbitmapindex from t_lic_userlicgroup_trial t join t_lic_userbitmapindex i"
                + " on i.fid = t.fuserid", rs -> {
                    while (rs.next()) {
                        // Columns are read by position: 1 is the group id, 2 is the bitmap index.
                        map.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getInt(2));
                    }
                    return null;
                });
        // Stored under the trial-map type with the account id as key, as JSON text such as
        // {"7":[0,3]}.
        LicenseCacheMrg.putCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap(), RequestContext.get().getAccountId(),
                SerializationUtils.toJsonString(map));
    }

    /**
     * 许可初始化进度归零
     */
    public static void clearLicenseInitProgress() {
        // Only the stored progress value is reset; a running initialization is not stopped.
        LicenseInitializeUtil.getInitProgress().setCurrentProgress(0);
    }

    /*
     * 熔断、许可更新、受控分组与分组信息都在读取时直接查库，没有需要清除或重载的缓存。
     */

    public static void clearCircuitBreakerCache() {
    }

    public static void clearLicUpdateCache() {
    }

    public static void reloadCtrlGroup() {
    }

    public static void clearCache4Group() {
    }
}
