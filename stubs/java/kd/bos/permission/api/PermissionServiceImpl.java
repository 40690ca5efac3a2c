// Stand-in for the host platform: the permission service over t_perm_admin.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.AdminInfo;

public class PermissionServiceImpl implements PermissionService {
    public List<AdminInfo> getTopAdminInfo() {
        return DB.query(DBRoute.base, "select fuserid from t_perm_admin where fadmintype = ? order by fuserid",
                new Object[] {"10"}, rs -> {
                    List<AdminInfo> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new AdminInfo(rs.getLong(1), "10"));
                    }
                    return list;
                });
    }
}
