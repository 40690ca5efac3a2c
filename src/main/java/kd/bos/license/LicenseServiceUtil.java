package kd.bos.license;

/**
 * 许可参数开关
 */
public class LicenseServiceUtil {
}
