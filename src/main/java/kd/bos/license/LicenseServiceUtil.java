/*
 * Reads boolean switches from the license app's parameters and rewrites the two messages in the
 * cached upload progress. Every switch goes through isAppParamTrue, which loads the parameter set
 * from cache and treats an absent value as false.
 */
package kd.bos.license;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 许可参数开关
 */
public class LicenseServiceUtil {

    /**
     * 灰度许可开关：许可应用参数enable_gray_license，未设置时为false
     */
    public static boolean isEnableGrayLicense() {
        return isAppParamTrue("enable_gray_license");
    }

    /** 许可应用参数 key 为 true；未设置时为 false */
    private static boolean isAppParamTrue(String key) {
        // The fixed app id, view type and account book 0 together select which cached parameter
        // set is loaded.
        AppParam param = new AppParam();
        param.setAppId("83bfebc8000037ac");
        param.setViewType("15");
        param.setActBookId(0L);
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(param);
        Object value = params == null ? null : params.get(key);
        // The value is parsed from its toString, so Boolean true or the string "TRUE" gives true,
        // while "1", "yes" or a missing key gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * 改写上传进度中的下载与更新提示；尚无进度时不做任何事
     */
    public static void setUploadRegUserMsg(String downloadMsg, String updateMsg) {
        // The progress is a JSON string; null means no upload progress has been recorded.
        String progress = LicenseCache.getUploadRegUserProgress();
        if (progress == null) {
            return;
        }
        // Read, change, write back: the other progress fields, such as counts and flags, keep
        // their cached values.
        SyncLicenseProgressInfo info = SerializationUtils.fromJsonString(progress, SyncLicenseProgressInfo.class);
        info.setDownloadMsg(downloadMsg);
        info.setUpdateMsg(updateMsg);
        LicenseCache.setUploadRegUserProgress(SerializationUtils.toJsonString(info));
    }


    public static boolean isEnableLegalPersonAssign() {
        return UserLicenseGroupUtil.isEnableLegalPersonAssign();
    }

    /**
     * 分配许可时自动激活用户（许可应用参数 assign_lic_auto_active_user，未设置时为否）
     */
    public static boolean isEnableAssignLicAutoActiveUser() {
        return isAppParamTrue("assign_lic_auto_active_user");
    }
}
