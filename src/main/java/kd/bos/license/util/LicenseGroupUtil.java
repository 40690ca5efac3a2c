package kd.bos.license.util;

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
}
