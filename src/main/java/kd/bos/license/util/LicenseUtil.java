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

    /**
     * 运行中的平台版本，如"5.0.1.2"（配置项license.platform.version）
     */
    public static String getPlatformVersion() {
        return System.getProperty("license.platform.version", "");
    }

    /**
     * 依赖版本required高于当前版本current时为true（按点分数字比较）；required为空时为false
     */
    public static boolean compareVersion(String required, String current) {
        if (required == null || required.trim().isEmpty()) {
            return false;
        }
        String[] r = required.trim().split("\\.");
        String[] c = current == null || current.trim().isEmpty() ? new String[0] : current.trim().split("\\.");
        for (int i = 0; i < Math.max(r.length, c.length); i++) {
            int diff = Long.compare(versionPart(r, i), versionPart(c, i));
            if (diff != 0) {
                return diff > 0;
            }
        }
        return false;
    }

    private static long versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** 多数据中心（高可用）部署的配置项 */
    public static final String HIGH_AVAILABILITY_MODE = "license.highAvailabilityMode";

    /**
     * 是否为高可用模式：读取配置项，未配置时为否
     */
    public static boolean isHighAvailabilityMode() {
        return Boolean.parseBoolean(System.getProperty(HIGH_AVAILABILITY_MODE, "false"));
    }
}
