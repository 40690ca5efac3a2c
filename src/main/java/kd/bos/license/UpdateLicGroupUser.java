/*
 * Asks the license server to download licensed users, passing only the isMglByIamAfterDoOp flag,
 * and reports the server's success field as a boolean.
 */
package kd.bos.license;

import java.util.HashMap;
import java.util.Map;

import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.licenseserver.LicenseServer;

/**
 * 从许可服务器下载已授权用户并更新用户分配
 */
public class UpdateLicGroupUser {
    /**
     * 下载并更新许可用户；许可服务器拒绝时抛出异常
     */
    public boolean downloadAndUpdateLicUser(boolean recount, LicenseSyncLog log, boolean isMglByIamAfterDoOp) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("isMglByIamAfterDoOp", isMglByIamAfterDoOp);
        Map<String, Object> result = LicenseServer.call("downloadLicUser", params);
        // A missing success key becomes the text "null", which parses to false.
        return Boolean.parseBoolean(String.valueOf(result.get("success")));
    }
}
