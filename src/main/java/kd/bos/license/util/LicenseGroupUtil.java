package kd.bos.license.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import kd.bos.context.RequestContext;

/**
 * 许可分组
 */
public class LicenseGroupUtil {

    /**
     * 分组编码 → 分组ID
     */
    public static Map<String, String> getAllLicGroupNumberAndId() {
        return DB.query(DBRoute.base, "select fid, fnumber from t_lic_group", rs -> {
            Map<String, String> groups = new HashMap<>(16);
            while (rs.next()) {
                groups.put(rs.getString("fnumber"), rs.getString("fid"));
            }
            return groups;
        });
    }

    /**
     * 当前账套各分组的分配数
     */
    public static Map<Long, Integer> getCurAccountAssignByGroupIds(List groupIds) {
        Map<Long, Integer> counts = new HashMap<>(16);
        for (Object groupId : groupIds) {
            Long id = Long.valueOf(String.valueOf(groupId));
            counts.put(id, DB.query(DBRoute.base, "select count(1) n from t_lic_userlicensegroup where fgroupid = ?",
                new Object[]{id}, rs -> rs.next() ? rs.getInt("n") : 0));
        }
        return counts;
    }

    /**
     * 分组ID → 当前语言的分组名称；type 为 null 时全部分组，否则按分组类型过滤
     */
    public static Map getLicenseGroup(String type) {
        String sql = "select g.fid, l.fname from t_lic_group g left join t_lic_group_l l on l.fid = g.fid and l.flocaleid = ?"
            + (type == null ? "" : " where g.ftype = ?");
        Object[] params = type == null ? new Object[]{RequestContext.get().getLang().name()}
            : new Object[]{RequestContext.get().getLang().name(), type};
        return DB.query(DBRoute.base, sql, params, rs -> {
            Map<String, String> groups = new LinkedHashMap<>(16);
            while (rs.next()) {
                groups.put(rs.getString("fid"), rs.getString("fname"));
            }
            return groups;
        });
    }

    /**
     * 按产品版本命名的分组名称；许可数据中没有按版本的名称，故与全部分组的名称相同
     */
    public static Map<String, String> getLicenseGroup(String productVersion, Object unused) {
        return getLicenseGroup(null);
    }

    /**
     * 当前ISV的分组ID（仅OEM）；分组数据中没有ISV归属，故为空（可追加）
     */
    public static List<Long> getAllIsvGroupId() {
        return new ArrayList<>(16);
    }

    /**
     * 已购买（有许可明细）的注册用户分组：分组ID → 名称
     */
    public static Map getHasBoughtRegLicGroup() {
        Map<String, String> groups = getLicenseGroup("1");
        Set<String> bought = DB.query(DBRoute.base, "select distinct fgroupid from t_lic_licensedetail", rs -> {
            Set<String> ids = new HashSet<>(16);
            while (rs.next()) {
                ids.add(rs.getString("fgroupid"));
            }
            return ids;
        });
        groups.keySet().retainAll(bought);
        return groups;
    }
}
