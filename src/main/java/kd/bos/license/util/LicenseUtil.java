package kd.bos.license.util;

/**
 * 许可通用工具
 */
public class LicenseUtil {
}
