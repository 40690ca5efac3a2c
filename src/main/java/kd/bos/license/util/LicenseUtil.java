package kd.bos.license.util;

/**
 * 许可通用工具
 */
public class LicenseUtil {

    /**
     * 多数据中心部署（部署设置 lic.highAvailabilityMode，未设置为 false）
     */
    public static boolean isHighAvailabilityMode() {
        return Boolean.getBoolean("lic.highAvailabilityMode");
    }
}
