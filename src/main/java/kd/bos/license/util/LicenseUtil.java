package kd.bos.license.util;

/**
 * 许可通用工具
 */
public class LicenseUtil {

    /** 多数据中心（高可用）部署的配置项 */
    public static final String HIGH_AVAILABILITY_MODE = "license.highAvailabilityMode";

    /**
     * 是否为高可用模式：读取配置项，未配置时为否
     */
    public static boolean isHighAvailabilityMode() {
        return Boolean.parseBoolean(System.getProperty(HIGH_AVAILABILITY_MODE, "false"));
    }
}
