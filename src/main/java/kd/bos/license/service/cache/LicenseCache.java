package kd.bos.license.service.cache;

/**
 * 许可缓存（按账套）
 */
public class LicenseCache {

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

    /** 账套id -> 可用应用（受控应用加白名单应用） */
    private static final java.util.Map<String, java.util.Set<String>> AVAILABLE_APPS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * 受许可控制的应用：已安装许可明细中各分组所含的应用id，没有时为空
     */
    public static java.util.Set<String> getAllControlApps() {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "select distinct a.fbizappid from t_lic_licensegroupapps a inner join t_lic_licensedetail d on d.fentryid = a.fentryid", rs -> {
            java.util.Set<String> apps = new java.util.LinkedHashSet<>(16);
            while (rs.next()) {
                apps.add(rs.getString("fbizappid"));
            }
            return apps;
        });
    }

    /**
     * 清除当前账套的可用应用缓存，下次读取时重新计算
     */
    public static void clearCache4AvailableApp() {
        AVAILABLE_APPS.remove(kd.bos.context.RequestContext.get().getAccountId());
    }
}
