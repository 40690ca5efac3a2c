// Stand-in for the host platform: permissions read from the stand-in's tables t_perm_admin and t_perm_userperm.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.UserScopeResult;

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

    /** The orgs the administrator is in charge of: every org for a top administrator, else the rows of t_perm_admincharge. */
    @SuppressWarnings("rawtypes")
    public static List getAdminChargeOrgs(long userId) {
        return isAdminUser(userId, "10") ? ids("select fid from t_org_org order by fid")
                : ids("select forgid from t_perm_admincharge where fuserid = ? order by forgid", userId);
    }

    /** The users the administrator is in charge of: all for a top administrator, else users with a position in a charged org. */
    public static UserScopeResult getAdminChargeUser(long userId, boolean includeSub) {
        if (isAdminUser(userId, "10")) {
            return new UserScopeResult(true, new ArrayList<>());
        }
        return new UserScopeResult(false, ids("select distinct p.fid from t_sec_userposition p join t_perm_admincharge c"
                + " on c.forgid = p.fdptid where c.fuserid = ?", userId));
    }
    /** The top administrators (type "10"), in user id order. */
    public static java.util.List<kd.bos.permission.model.AdminInfo> getTopAdminInfo() {
        java.util.List<kd.bos.permission.model.AdminInfo> admins = new java.util.ArrayList<>();
        for (Long id : ids("select fuserid from t_perm_admin where fadmintype = ? order by fuserid", "10")) {
            kd.bos.permission.model.AdminInfo admin = new kd.bos.permission.model.AdminInfo();
            admin.setUserid(id);
            admins.add(admin);
        }
        return admins;
    }

    /** 1 when the user holds the permission item on the entity (a row in t_perm_userperm), else 0. */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, appId, entityNum, permItemId) ? 1 : 0;
    }

    /** The ids of the users the administrator is in charge of: every user for a top administrator. */
    @SuppressWarnings("rawtypes")
    public static List getAdminChargeUsers(long userId) {
        UserScopeResult scope = getAdminChargeUser(userId, true);
        return scope.isAllUser() ? ids("select fid from t_sec_user order by fid") : scope.getUserIDs();
    }

    /** The first column of the rows the query selects, as longs. */
    private static List<Long> ids(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
    }
}
