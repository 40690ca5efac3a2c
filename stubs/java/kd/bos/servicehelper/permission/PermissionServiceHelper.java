// Stand-in for the host platform: permissions read from the stand-in's tables t_perm_admin and t_perm_userperm.
package kd.bos.servicehelper.permission;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PermissionServiceHelper {
    /** An administrator of any kind: a row in t_perm_admin. */
    public static boolean isAdminUser(long userId) {
        return DB.query(DBRoute.base, "select 1 from t_perm_admin where fuserid = ?", new Object[]{userId}, rs -> rs.next());
    }

    /** An administrator of the given type ("10" = top administrator). */
    public static boolean isAdminUser(long userId, String adminType) {
        return DB.query(DBRoute.base, "select 1 from t_perm_admin where fuserid = ? and fadmintype = ?",
                new Object[]{userId, adminType}, rs -> rs.next());
    }

    /** The user holds the permission item on the entity: a row in t_perm_userperm. */
    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return DB.query(DBRoute.base, "select 1 from t_perm_userperm where fuserid = ? and fentity = ? and fpermitem = ?",
                new Object[]{userId, entityNum, permItemId}, rs -> rs.next());
    }

    /** The top administrators (type "10"), in user id order. */
    public static java.util.List<kd.bos.permission.model.AdminInfo> getTopAdminInfo() {
        return DB.query(DBRoute.base, "select fuserid from t_perm_admin where fadmintype = ? order by fuserid", new Object[]{"10"}, rs -> {
            java.util.List<kd.bos.permission.model.AdminInfo> admins = new java.util.ArrayList<>();
            while (rs.next()) {
                kd.bos.permission.model.AdminInfo admin = new kd.bos.permission.model.AdminInfo();
                admin.setUserid(rs.getLong("fuserid"));
                admins.add(admin);
            }
            return admins;
        });
    }
}
