package kd.bos.license.service.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 许可缓存（按账套）
 */
public class LicenseCache {

    /** 持有许可缓存写锁的账套 */
    private static final Set<String> WRITE_LOCKED_ACCOUNTS = ConcurrentHashMap.newKeySet();

    /**
     * 释放当前账套的许可缓存写锁；未持有时什么也不做。
     */
    public static void releaseWriteLock() {
        WRITE_LOCKED_ACCOUNTS.remove(RequestContext.get().getAccountId());
    }
}
