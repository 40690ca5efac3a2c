package kd.bos.license.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 许可更新：试算数据与正式数据
 */
public class LicenseUpdateUtil {

    /**
     * 试算许可与正式许可不同，需提示管理员更新；试算表为空时为false
     */
    public static boolean isNeedShowUpdateWindows() {
        String license = "select fproductno, fproductversion, ftype, factivedate, fexpdate from ";
        String detail = "select fgroupid, ftotalcount, fbegindate, fenddate from ";
        boolean hasTrial = DB.query(DBRoute.base, "select fid from t_lic_license_trial", rs -> rs.next());
        return hasTrial && (differs(license + "t_lic_license_trial", license + "t_lic_license")
                || differs(detail + "t_lic_licdetail_trial", detail + "t_lic_licensedetail"));
    }

    private static boolean differs(String a, String b) {
        return DB.query(DBRoute.base, "(" + a + " except " + b + ") union all (" + b + " except " + a + ")", rs -> rs.next());
    }

    private static boolean hasRow(String sql) {
        return DB.query(DBRoute.base, sql, rs -> rs.next());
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
