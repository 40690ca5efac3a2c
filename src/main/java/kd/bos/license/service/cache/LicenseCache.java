package kd.bos.license.service.cache;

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
}
