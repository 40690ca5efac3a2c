package kd.bos.license.engine;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 用户与许可分组的位图关系
 */
public class LicenseUserRelEngine {

    /**
     * 各分组已分配的用户数（t_lic_userlicensegroup 按 fgroupid 计数），没有用户的分组不在结果中
     */
    public static java.util.Map<Long, Integer> getLicAllocateNumberByGroupIds(java.util.List<Long> groupIds) {
        java.util.Map<Long, Integer> counts = new java.util.HashMap<>(16);
        if (groupIds == null || groupIds.isEmpty()) {
            return counts;
        }
        kd.bos.db.SqlBuilder sql = new kd.bos.db.SqlBuilder();
        sql.append("select fgroupid, count(1) fcount from t_lic_userlicensegroup where ");
        sql.appendIn("fgroupid", groupIds.toArray());
        sql.append(" group by fgroupid");
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.base, sql, rs -> {
            while (rs.next()) {
                counts.put(rs.getLong("fgroupid"), rs.getInt("fcount"));
            }
            return counts;
        });
    }
}
