package kd.bos.license.api;

import java.util.List;
import java.util.Map;

/**
 * 许可服务
 */
public interface ILicenseService {
    /**
     * 同步注册用户并试算许可
     */
    Map<String, Object> syncUserGroup(boolean isTest);

    /**
     * 记录许可分配日志
     */
    void addAssignLogs(List<LicenseAssignLog> logs);
}
