package kd.bos.license.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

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
}
