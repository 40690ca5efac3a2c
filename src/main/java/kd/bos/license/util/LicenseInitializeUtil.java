/*
 * Asks the license server to re-run license initialization and tracks its progress per account. It
 * also checks two server-side results: whether the management center's license signature matches
 * the system database, and whether a scheme reset finished. INITING lets only one initialize run
 * per account at a time. PROGRESS holds one InitProgress per account, which callers poll through
 * getInitProgress. Both checks log any exception and return false.
 */
package kd.bos.license.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.licenseserver.LicenseServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可初始化：签名校验与初始化进度（按账套）
 */
public class LicenseInitializeUtil {

    private static final Log LOG = LogFactory.getLog(LicenseInitializeUtil.class);

    /**
     * Account id → progress; an entry is created on first access and kept afterwards.
     */
    private static final Map<String, InitProgress> PROGRESS = new ConcurrentHashMap<>();

    /**
     * Accounts with an initialize call running; add and remove are atomic.
     */
    private static final Set<String> INITING = ConcurrentHashMap.newKeySet();

    /**
     * 管理中心保存的许可签名与系统库中的签名一致；管理中心不可达或拒绝时视为不一致
     */
    public static boolean checkMCAndSysDbSign() {
        try {
            // Only Boolean.TRUE under match counts; a missing key or the string "true" gives
            // false.
            return Boolean.TRUE.equals(LicenseServer.call("checkLicenseSign", Collections.emptyMap()).get("match"));
        } catch (Exception e) {
            LOG.error("LicenseInitializeUtil.checkMCAndSysDbSign", e);
            return false;
        }
    }

    /**
     * 许可方案重置已完成；管理中心不可达或拒绝时视为未完成
     */
    public static boolean checkResetLicenseSchemeResult() {
        try {
            return Boolean.TRUE.equals(LicenseServer.call("resetLicenseSchemeResult", Collections.emptyMap()).get("success"));
        } catch (Exception e) {
            LOG.error("LicenseInitializeUtil.checkResetLicenseSchemeResult", e);
            return false;
        }
    }

    public static boolean isIniting() {
        return INITING.contains(account());
    }

    /**
     * 从许可服务器重新获取许可；失败时记录许可日志，进度结束于100
     */
    public static void initialize() {
        String account = account();
        // add returns false when the account is already initializing, so a second concurrent call
        // returns at once without touching progress.
        if (!INITING.add(account)) {
            return;
        }
        InitProgress progress = getInitProgress();
        try {
            // Progress is set to 10 before the server call and to 100 after it, whether it
            // succeeds or fails, so a poller stops at 100 either way; a failure can only be seen
            // in the license log.
            progress.setCurrentProgress(10);
            LicenseServer.call("initialize", Collections.emptyMap());
            progress.setCurrentProgress(100);
        } catch (Exception e) {
            LOG.error("LicenseInitializeUtil.initialize", e);
            LicenseServiceHelper.addLog(ResManager.loadKDString("许可初始化", "LicenseInitializeUtil_0", "bos-license-formplugin"),
                    ResManager.loadKDString("许可初始化失败：%s", "LicenseInitializeUtil_1", "bos-license-formplugin", e.getMessage()));
            progress.setCurrentProgress(100);
        } finally {
            // Done in finally, so a failure, including one while writing the log, does not leave
            // the account marked as initializing.
            INITING.remove(account);
        }
    }

    public static InitProgress getInitProgress() {
        return PROGRESS.computeIfAbsent(account(), k -> new InitProgress());
    }

    private static String account() {
        return RequestContext.get().getAccountId();
    }

    /**
     * 初始化进度（0..100）
     */
    public static class InitProgress {
        /**
         * volatile so a poll from another thread sees the latest value.
         */
        private volatile int currentProgress;

        public int getCurrentProgress() {
            return currentProgress;
        }

        public void setCurrentProgress(int currentProgress) {
            this.currentProgress = currentProgress;
        }
    }
}
