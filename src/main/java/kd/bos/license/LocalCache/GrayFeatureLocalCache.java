/*
 * Provides a clear hook that does nothing, as gray features are not cached locally.
 */
package kd.bos.license.LocalCache;

/**
 * 灰度特性本地缓存：灰度特性在读取时直接查库，没有需要清除的缓存
 */
public class GrayFeatureLocalCache {

    public static void clear() {
    }
}
