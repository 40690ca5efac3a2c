package kd.bos.license.util;

/**
 * 许可通用工具
 */
public class LicenseUtil {

    /**
     * 配置的地址（配置项license.url.KEY）
     */
    public static String getUrl(String key) {
        return System.getProperty("license.url." + key, "");
    }
}
