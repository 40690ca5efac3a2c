package kd.bos.license.util;

/**
 * 许可更新：试算数据与正式数据
 */
public class LicenseUpdateUtil {
}
