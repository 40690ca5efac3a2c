package kd.bos.license.util;

/**
 * 许可预置数据
 */
public class LicenseDefauleDataUtil {
}
