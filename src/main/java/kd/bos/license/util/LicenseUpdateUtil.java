/*
 * Compares the trial license tables with the live ones to decide whether an update window is
 * needed. It also clears the trial tables and checks whether license or snapshot data is empty.
 * Every query runs on the base route, and existence checks use rs.next().
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 许可更新：试算数据与正式数据
 */
public class LicenseUpdateUtil {

    /**
     * 清空试算表
     */
    public static void clearTrialTable() {
        // Trial licenses, trial details and trial user-group assignments are each emptied by a
        // separate statement.
        DB.execute(DBRoute.base, "delete from t_lic_license_trial");
        DB.execute(DBRoute.base, "delete from t_lic_licdetail_trial");
        DB.execute(DBRoute.base, "delete from t_lic_userlicgroup_trial");
    }

    /**
     * 试算许可与正式许可的产品、分组数量或用户使用状态不同时需要弹出更新窗口；试算表为空时不弹出
     */
    public static boolean isNeedShowUpdateWindows() {
        if (!hasRow("select fid from t_lic_license_trial")) {
            return false;
        }
        String products = "select fproductno, fproductversion from ";
        // Products differ when either side has a product number and version pair the other lacks;
        // union all of both except queries catches additions and removals alike. The group and
        // user checks run only if the products match.
        return hasRow("(" + products + "t_lic_license_trial except " + products + "t_lic_license) union all ("
                + products + "t_lic_license except " + products + "t_lic_license_trial)")
            || !groupTotals("t_lic_licensedetail").equals(groupTotals("t_lic_licdetail_trial"))
            || !userStatus("t_lic_userlicensegroup").equals(userStatus("t_lic_userlicgroup_trial"));
    }

    private static Map<Long, Long> groupTotals(String table) {
        // Compared as whole maps, so a group present on only one side also counts as a change.
        return DB.query(DBRoute.base, "select fgroupid, sum(ftotalcount) total from " + table + " group by fgroupid", rs -> {
            Map<Long, Long> totals = new HashMap<>(16);
            while (rs.next()) {
                totals.put(rs.getLong("fgroupid"), rs.getLong("total"));
            }
            return totals;
        });
    }

    private static Map<String, String> userStatus(String table) {
        return DB.query(DBRoute.base, "select fuserid, fgroupid, fstatus from " + table, rs -> {
            Map<String, String> status = new HashMap<>(16);
            while (rs.next()) {
                // The key joins user and group ids; e.g. user 12 in group 7 gives "12_7". Any
                // status change, or any pair added or removed, makes the maps unequal.
                status.put(rs.getLong("fuserid") + "_" + rs.getLong("fgroupid"), rs.getString("fstatus"));
            }
            return status;
        });
    }

    private static boolean hasRow(String sql) {
        return DB.query(DBRoute.base, sql, rs -> rs.next());
    }

    public static boolean isBlankLicense() {
        return !hasRow("select 1 from t_lic_license");
    }

    public static boolean isBlankSnapshot() {
        // Only snapshots of type '0' are checked.
        return !hasRow("select 1 from t_lic_snapshot where fsnapshottype = '0'");
    }
}
