package kd.bos.license;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.util.LicenseUpdateUtil;

/**
 * 把准备好的试算许可应用到当前数据中心
 */
public class UpdateLicenseApi {
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!LicenseSnapshotEngine.restoreTrial()) {
            return ApiResult.fail("no trial licence to apply");
        }
        LicenseUpdateUtil.clearTrialTable();
        return ApiResult.success(null);
    }
}
