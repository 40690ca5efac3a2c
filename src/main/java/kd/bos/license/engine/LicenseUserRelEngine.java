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
     * 各分组已分配的用户数（单一账套库中即分配行数）；没有用户的分组不在结果中
     */
    public static Map<Long, Integer> getLicAllocateNumberByGroupIds(List<Long> groupIds) {
        Map<Long, Integer> counts = new HashMap<>(16);
        for (Long groupId : groupIds) {
            int n = DB.query(DBRoute.base, "select count(1) n from t_lic_userlicensegroup where fgroupid = ?",
                new Object[]{groupId}, rs -> rs.next() ? rs.getInt("n") : 0);
            if (n > 0) {
                counts.put(groupId, n);
            }
        }
        return counts;
    }
}
