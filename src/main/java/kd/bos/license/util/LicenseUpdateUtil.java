package kd.bos.license.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 许可更新：试算数据与正式数据
 */
public class LicenseUpdateUtil {
    private static boolean hasRow(String sql) {
        return DB.query(DBRoute.base, sql, rs -> rs.next());
    }

    private static Set<String> details(String table) {
        return DB.query(DBRoute.base, "select fgroupid, ftotalcount from " + table, rs -> {
            Set<String> set = new HashSet<>();
            while (rs.next()) {
                set.add(rs.getLong(1) + ":" + rs.getInt(2));
            }
            return set;
        });
    }

    /**
     * 试算许可与正式许可的分组或数量不同，需要管理员确认；没有试算数据时为否
     */
    public static boolean isNeedShowUpdateWindows() {
        if (!hasRow("select 1 from t_lic_license_trial")) {
            return false;
        }
        return !details("t_lic_licdetail_trial").equals(details("t_lic_licensedetail"));
    }

    public static boolean isBlankLicense() {
        return !hasRow("select 1 from t_lic_license");
    }

    public static boolean isBlankSnapshot() {
        return !hasRow("select 1 from t_lic_snapshot where fsnapshottype = '0'");
    }

    public static void clearTrialTable() {
        DB.execute(DBRoute.base, "delete from t_lic_license_trial");
        DB.execute(DBRoute.base, "delete from t_lic_licdetail_trial");
        DB.execute(DBRoute.base, "delete from t_lic_userlicgroup_trial");
    }
}
