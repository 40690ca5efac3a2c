/*
 * Provides a clear hook that does nothing, as license group names are not cached.
 */
package kd.bos.license.LocalCache;

/**
 * 许可分组名称本地缓存：许可分组名称在读取时直接查库，没有需要清除的缓存
 */
public class LicenseGroupLocalCache {

    public static void clear() {
    }
}
