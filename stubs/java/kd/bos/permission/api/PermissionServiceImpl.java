// Stand-in for the host platform: the permission service over t_perm_admin.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.permission.model.AdminInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionServiceImpl implements PermissionService {
    public List<AdminInfo> getTopAdminInfo() {
        return PermissionServiceHelper.getTopAdminInfo();
    }
}
