package kd.bos.license.util;

import kd.bos.license.service.cache.LicenseCacheMrg;

/**
 * 许可到期提醒
 */
public class LicenseExpireUtil {
    /**
     * 许可变化后重新计算到期提醒：丢弃已缓存的提醒状态
     */
    public static void updateExpireNoticeStatus() {
        LicenseCacheMrg.clearCache("LicenseExpireNotice");
    }
}
