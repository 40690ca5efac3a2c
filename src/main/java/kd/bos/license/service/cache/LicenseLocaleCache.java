/*
 * Keeps a key-based remove entry point whose body is empty, so calling it changes nothing.
 */
package kd.bos.license.service.cache;

/**
 * 许可本地缓存：产品信息在读取时直接查库，没有需要移除的缓存
 */
public class LicenseLocaleCache {

    public static void remove(String key) {
    }
}
