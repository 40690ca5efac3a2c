// Stand-in for the host platform: the request context (current user, account, tenant, language).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static volatile RequestContext global = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId = "1";
    private String accountId = "1";
    private String tenantId = "t1";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc != null ? rc : global;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** A new context for the current thread, copied from the current one. */
    public static RequestContext create() {
        RequestContext rc = get().copy();
        CURRENT.set(rc);
        return rc;
    }

    /** Used by the console host: the context every thread sees unless it made its own. */
    public static void setGlobal(RequestContext rc) {
        CURRENT.remove();
        global = rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.userId = userId;
        rc.accountId = accountId;
        rc.tenantId = tenantId;
        rc.lang = lang;
        return rc;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Lang getLang() {
        return lang;
    }
}
