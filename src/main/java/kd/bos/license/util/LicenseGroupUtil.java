package kd.bos.license.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import kd.bos.db.SqlBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 许可分组
 */
public class LicenseGroupUtil {

    /**
     * 许可分组id（文本）→ 当前语言的分组名称；type 为空取全部分组，否则按分组类型过滤。不返回 null。
     */
    @SuppressWarnings("rawtypes")
    public static Map getLicenseGroup(String type) {
        String sql = "select g.fid, gl.fname from t_lic_group g left join t_lic_group_l gl on gl.fid = g.fid and gl.flocaleid = ?"
                + (type == null ? "" : " where g.ftype = ?") + " order by g.fid";
        Object[] params = type == null ? new Object[] {RequestContext.get().getLang().name()}
                : new Object[] {RequestContext.get().getLang().name(), type};
        return DB.query(DBRoute.base, sql, params, rs -> {
            Map<String, String> groups = new LinkedHashMap<>();
            while (rs.next()) {
                groups.put(String.valueOf(rs.getLong(1)), rs.getString(2));
            }
            return groups;
        });
    }

    private static final String GROUP_NAME_SQL = "select g.fid, g.fnumber, l.fname from t_lic_group g left join t_lic_group_l l"
            + " on l.fid = g.fid and l.flocaleid = ?";

    private static String locale() {
        return RequestContext.get().getLang().name();
    }

    /**
     * 已购买（有许可明细）的注册用户分组：分组 id（文本）→ 名称
     */
    @SuppressWarnings("rawtypes")
    public static Map getHasBoughtRegLicGroup() {
        return DB.query(DBRoute.base, GROUP_NAME_SQL + " where g.ftype = '1' and exists (select 1 from t_lic_licensedetail d"
                + " where d.fgroupid = g.fid) order by g.fid", new Object[] {locale()}, rs -> {
                    Map<String, String> map = new LinkedHashMap<>(16);
                    while (rs.next()) {
                        map.put(rs.getString("fid"), rs.getString("fname"));
                    }
                    return map;
                });
    }

    /**
     * 分组编码 → 分组 id（文本）
     */
    public static Map<String, String> getAllLicGroupNumberAndId() {
        return DB.query(DBRoute.base, "select fid, fnumber from t_lic_group", rs -> {
            Map<String, String> map = new HashMap<>(16);
            while (rs.next()) {
                map.put(rs.getString("fnumber"), rs.getString("fid"));
            }
            return map;
        });
    }

    /**
     * 当前数据中心各分组已分配的用户数
     */
    @SuppressWarnings("rawtypes")
    public static Map<Long, Integer> getCurAccountAssignByGroupIds(List groupIds) {
        Map<Long, Integer> map = new HashMap<>(16);
        if (groupIds == null || groupIds.isEmpty()) {
            return map;
        }
        List<Object> ids = new ArrayList<>(groupIds.size());
        for (Object id : groupIds) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fgroupid, count(1) fcount from t_lic_userlicensegroup where ").appendIn("fgroupid", ids.toArray())
                .append(" group by fgroupid");
        return DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                map.put(rs.getLong("fgroupid"), rs.getInt("fcount"));
            }
            return map;
        });
    }

    /**
     * 全部分组：id → 当前语言的名称
     */
    public static Map<Long, String> getAllGroupIdAndName(Object unused) {
        return DB.query(DBRoute.base, GROUP_NAME_SQL, new Object[] {locale()}, rs -> {
            Map<Long, String> map = new HashMap<>(16);
            while (rs.next()) {
                map.put(rs.getLong("fid"), rs.getString("fname"));
            }
            return map;
        });
    }
}
