package kd.bos.license.service.cache;

/**
 * 许可缓存的类型与读写
 */
public class LicenseCacheMrg {
}
