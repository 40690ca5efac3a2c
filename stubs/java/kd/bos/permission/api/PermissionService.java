// Stand-in for the host platform: the permission service.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.permission.model.AdminInfo;

public interface PermissionService {
    /** The top administrators (admin type "10"). */
    List<AdminInfo> getTopAdminInfo();
}
