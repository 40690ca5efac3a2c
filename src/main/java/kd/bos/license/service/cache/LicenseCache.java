package kd.bos.license.service.cache;

/**
 * 许可缓存（按账套）
 */
public class LicenseCache {
}
