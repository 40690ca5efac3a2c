package kd.bos.license.util;

/**
 * 许可分组
 */
public class LicenseGroupUtil {
}
