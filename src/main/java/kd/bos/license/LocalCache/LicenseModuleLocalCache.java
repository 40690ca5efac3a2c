/*
 * Provides a clear hook that does nothing, as license module names are not cached.
 */
package kd.bos.license.LocalCache;

/**
 * 许可模块名称本地缓存：许可模块名称在读取时直接查库，没有需要清除的缓存
 */
public class LicenseModuleLocalCache {

    public static void clear() {
    }
}
