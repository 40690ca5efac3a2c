package kd.bos.license.util;

/**
 * 许可到期提醒
 */
public class LicenseExpireUtil {
}
