package kd.bos.license.service.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.util.LicenseUpdateUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 许可缓存（按账套）
 */
public class LicenseCache {

    /** 持有许可缓存写锁的账套 */
    private static final Set<String> WRITE_LOCKED_ACCOUNTS = ConcurrentHashMap.newKeySet();

    /**
     * 释放当前账套的许可缓存写锁；未持有时什么也不做。
     */
    public static void releaseWriteLock() {
        WRITE_LOCKED_ACCOUNTS.remove(RequestContext.get().getAccountId());
    }

    /**
     * 是否按数量控制且不考虑时间：当前许可没有此类标记时为否
     */
    public static boolean isCtrlAmountIgnoreTime() {
        return false;
    }

    /**
     * 套件分组的功能模块：分组id -> [{moduleid, begindate, enddate}]，来自许可中的 t_lic_kitgroupmodule，没有套件时为空
     */
    public static java.util.Map<String, java.util.List<java.util.Map<String, Object>>> getKitGroupModules() {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "select fgroupid, fmoduleid, fbegindate, fenddate from t_lic_kitgroupmodule order by fgroupid, fmoduleid", rs -> {
            java.util.Map<String, java.util.List<java.util.Map<String, Object>>> kits = new java.util.HashMap<>(8);
            while (rs.next()) {
                java.util.Map<String, Object> module = new java.util.HashMap<>(4);
                module.put("moduleid", rs.getString("fmoduleid"));
                module.put("begindate", rs.getTimestamp("fbegindate"));
                module.put("enddate", rs.getTimestamp("fenddate"));
                kits.computeIfAbsent(rs.getString("fgroupid"), k -> new java.util.ArrayList<>()).add(module);
            }
            return kits;
        });
    }

    /**
     * 许可分组（lic_group）；不存在时为 null
     */
    public static kd.bos.dataentity.entity.DynamicObject getGroupByID(Long groupId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("lic_group", "id,number,name,type,groupdes",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", groupId)});
    }

    /**
     * 各分组的许可总数：分组id -> ftotalcount 之和
     */
    public static java.util.Map<Long, Integer> getGroupTotal() {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "select fgroupid, sum(ftotalcount) total from t_lic_licensedetail group by fgroupid", rs -> {
            java.util.Map<Long, Integer> totals = new java.util.HashMap<>(16);
            while (rs.next()) {
                totals.put(rs.getLong("fgroupid"), rs.getInt("total"));
            }
            return totals;
        });
    }

    private static final String UPLOAD_PROGRESS = "uploadRegUserProgress";

    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

    private static Map<String, Object> cache() {
        return CACHE.computeIfAbsent(RequestContext.get().getAccountId(), k -> new ConcurrentHashMap<>());
    }

    /**
     * 按数量控制的许可：已安装许可且部署参数 license.ctrlAmount 为真
     */
    public static boolean isCtrlAmount() {
        return Boolean.parseBoolean(System.getProperty("license.ctrlAmount")) && !LicenseUpdateUtil.isBlankLicense();
    }

    /** 上传注册用户的进度（SyncLicenseProgressInfo 的 JSON），未同步过为 null */
    public static String getUploadRegUserProgress() {
        return (String) cache().get(UPLOAD_PROGRESS);
    }

    public static void setUploadRegUserProgress(String progress) {
        cache().put(UPLOAD_PROGRESS, progress);
    }

    /**
     * 把试算的分配（分组 → 用户位图下标）写入当前数据中心的试算缓存
     */
    public static void generateTrialRedisMap() {
        Map<String, List<Integer>> map = new HashMap<>(16);
        DB.query(DBRoute.base, "select t.fgroupid, i.fbitmapindex from t_lic_userlicgroup_trial t join t_lic_userbitmapindex i"
                + " on i.fid = t.fuserid", rs -> {
                    while (rs.next()) {
                        map.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getInt(2));
                    }
                    return null;
                });
        LicenseCacheMrg.putCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap(), RequestContext.get().getAccountId(),
                SerializationUtils.toJsonString(map));
    }

    public static void clearLicenseInitProgress() {
        cache().remove("licenseInitProgress");
    }

    public static void clearCircuitBreakerCache() {
        cache().remove("circuitBreaker");
    }

    public static void clearLicUpdateCache() {
        cache().remove("licUpdate");
    }

    public static void reloadCtrlGroup() {
        cache().remove("ctrlGroup");
    }

    public static void clearCache4Group() {
        cache().remove("group");
    }

    public static void clearCache4AvailableApp() {
        cache().remove("availableApp");
    }
}
