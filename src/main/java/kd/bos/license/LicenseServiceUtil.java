package kd.bos.license;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 许可参数开关
 */
public class LicenseServiceUtil {

    /**
     * 灰度许可开关：许可应用参数enable_gray_license，未设置时为false
     */
    public static boolean isEnableGrayLicense() {
        AppParam param = new AppParam();
        param.setAppId("83bfebc8000037ac");
        param.setViewType("15");
        param.setActBookId(0L);
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(param);
        Object value = params == null ? null : params.get("enable_gray_license");
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
