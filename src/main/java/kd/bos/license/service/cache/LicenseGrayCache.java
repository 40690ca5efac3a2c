/*
 * Clears gray feature data by delegating to GrayFeatureLocalCache.clear().
 */
package kd.bos.license.service.cache;

import kd.bos.license.LocalCache.GrayFeatureLocalCache;

/**
 * 灰度许可缓存
 */
public class LicenseGrayCache {
    public static void clearAllCache() {
        GrayFeatureLocalCache.clear();
    }
}
