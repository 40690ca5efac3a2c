/*
 * Copies the trial license tables into the live tables and, only when that succeeds, clears the
 * trial tables; a false result from restoreTrial (no trial data, or an error that was rolled back)
 * becomes a failure result.
 */
package kd.bos.license;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.util.LicenseUpdateUtil;

/**
 * 把准备好的试算许可应用到当前数据中心
 */
public class UpdateLicenseApi {
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!LicenseSnapshotEngine.restoreTrial()) {
            return ApiResult.fail(ResManager.loadKDString("没有可应用的试算许可。", "UpdateLicenseApi_0", "bos-license-formplugin"));
        }
        // Runs only after a successful restore, so a failed attempt leaves the trial data in place
        // for another try.
        LicenseUpdateUtil.clearTrialTable();
        return ApiResult.success(null);
    }
}
