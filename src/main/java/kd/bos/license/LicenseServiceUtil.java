package kd.bos.license;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;

/**
 * 许可参数开关
 */
public class LicenseServiceUtil {

    /**
     * 改写上传进度中的下载与更新提示；尚无进度时不做任何事
     */
    public static void setUploadRegUserMsg(String downloadMsg, String updateMsg) {
        String progress = LicenseCache.getUploadRegUserProgress();
        if (progress == null) {
            return;
        }
        SyncLicenseProgressInfo info = SerializationUtils.fromJsonString(progress, SyncLicenseProgressInfo.class);
        info.setDownloadMsg(downloadMsg);
        info.setUpdateMsg(updateMsg);
        LicenseCache.setUploadRegUserProgress(SerializationUtils.toJsonString(info));
    }
}
