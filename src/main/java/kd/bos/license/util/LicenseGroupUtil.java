/*
 * Reads license groups from t_lic_group with names in the request's language and derives views of
 * them: purchased registered-user groups, number to id, and id to name. Per-group allocated user
 * counts come from LicenseUserRelEngine. Two methods return empty collections, and the
 * version-specific name lookup returns the names of all groups.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.engine.LicenseUserRelEngine;

/**
 * 许可分组
 */
public class LicenseGroupUtil {

    /**
     * 许可分组id（文本）→ 当前语言的分组名称；type 为空取全部分组，否则按分组类型过滤。不返回 null。
     */
    @SuppressWarnings("rawtypes")
    public static Map getLicenseGroup(String type) {
        // The left join keeps groups without a name row in the current language, and their name is
        // null. The type filter is added to the SQL text only when type is given, and the
        // parameter array is built to match.
        String sql = "select g.fid, gl.fname from t_lic_group g left join t_lic_group_l gl on gl.fid = g.fid and gl.flocaleid = ?"
                + (type == null ? "" : " where g.ftype = ?") + " order by g.fid";
        Object[] params = type == null ? new Object[] {RequestContext.get().getLang().name()}
                : new Object[] {RequestContext.get().getLang().name(), type};
        return DB.query(DBRoute.base, sql, params, rs -> {
            Map<String, String> groups = new LinkedHashMap<>();
            while (rs.next()) {
                // Ids are stored as text, so callers look groups up by String keys; the
                // LinkedHashMap keeps fid order.
                groups.put(String.valueOf(rs.getLong(1)), rs.getString(2));
            }
            return groups;
        });
    }

    /**
     * 已购买（存在许可明细）的注册用户分组：分组id -> 当前语言的分组名称
     */
    public static Map getHasBoughtRegLicGroup() {
        // Type "1" selects registered-user groups; names come from this separate query and are
        // matched by text id.
        Map<String, String> names = getLicenseGroup("1");
        Map<String, String> bought = new LinkedHashMap<>(16);
        DB.query(DBRoute.base, "select distinct a.fgroupid from t_lic_licensedetail a inner join t_lic_group g on g.fid = a.fgroupid where g.ftype = ? order by a.fgroupid",
                new Object[]{"1"}, rs -> {
                    while (rs.next()) {
                        String groupId = rs.getString("fgroupid");
                        // A purchased group with no name in the current language maps to null.
                        bought.put(groupId, names.get(groupId));
                    }
                    return bought;
                });
        // The map is filled inside the query callback above.
        return bought;
    }

    /**
     * 按产品版本本地化的分组描述：分组id -> 描述；没有按版本的描述时为空，沿用 t_lic_group.fgroupdes
     */
    public static Map<String, String> getLicenseGroupDes(String productVersion) {
        return new HashMap<>(0);
    }

    /**
     * 当前ISV拥有的功能性分组id（OEM环境）；分组未记录所属ISV时为空
     */
    public static List<Long> getAllIsvGroupId() {
        return new ArrayList<>(16);
    }

    /**
     * 所有分组：分组编码 -> 分组id
     */
    public static Map<String, String> getAllLicGroupNumberAndId() {
        return DB.query(DBRoute.base, "select fnumber, fid from t_lic_group", rs -> {
            Map<String, String> ids = new HashMap<>(64);
            while (rs.next()) {
                ids.put(rs.getString("fnumber"), rs.getString("fid"));
            }
            return ids;
        });
    }

    /**
     * 当前账套各分组占用许可的用户数（已同步的 t_lic_userlicensegroup 记录，见 LicenseUserRelEngine），分组id为文本
     */
    public static Map<Long, Integer> getCurAccountAssignByGroupIds(List groupIds) {
        List<Long> ids = new ArrayList<>(16);
        for (Object groupId : groupIds) {
            // Each id is converted through its text form, so Long, Integer or numeric strings are
            // accepted; non-numeric text throws NumberFormatException.
            ids.add(Long.valueOf(String.valueOf(groupId)));
        }
        return LicenseUserRelEngine.getLicAllocateNumberByGroupIds(ids);
    }

    /**
     * 按产品版本命名的分组名称；许可数据中没有按版本的名称，故与全部分组的名称相同
     */
    public static Map<String, String> getLicenseGroup(String productVersion, Object unused) {
        return getLicenseGroup(null);
    }

    /**
     * 全部分组：id → 当前语言的名称
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, String> getAllGroupIdAndName(Object unused) {
        Map<Long, String> map = new HashMap<>(16);
        ((Map<String, String>) getLicenseGroup(null)).forEach((id, name) -> map.put(Long.valueOf(id), name));
        return map;
    }
}
