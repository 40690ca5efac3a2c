/*
 * Runs one SQL query on the base route for a given account and tenant and turns each row into a
 * small map of the chosen property column, the user id and the bitmap index, returned as a
 * single-entry map keyed by the account id. It is built to run as one of several parallel tasks
 * that share a CountDownLatch, and every path counts the latch down exactly once so that a waiting
 * caller is released even on bad input or failure.
 */
package kd.bos.license.formplugin.bitMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;

class QueryUserIndex implements Callable {
    /** 日志 */
    private static Log LOG = LogFactory.getLog(QueryUserIndex.class);
    /**
     * The account and tenant must be non-blank, and the SQL and latch non-null, or call() returns
     * an empty map without querying.
     */
    private String accountId;
    private String tenantId;
    /**
     * Name of the result column read as the "character" value of each row.
     */
    private String property;
    private SqlBuilder sql;
    private CountDownLatch countDownLatch;

    public QueryUserIndex(String accountId, String tenantId, SqlBuilder sql, String property,
            CountDownLatch countDownLatch) {
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.sql = sql;
        this.property = property;
        this.countDownLatch = countDownLatch;
    }

    @Override
    public Object call() throws Exception {
        // The thread life cycle begins here; the finally block ends it once the query has run,
        // whether or not it succeeded.
        ThreadLifeCycleManager.start();
        // Any missing input skips the query, but the latch is still counted down so the waiter
        // does not block forever.
        if (StringUtils.isBlank(accountId) || StringUtils.isBlank(tenantId) || sql == null || countDownLatch == null) {
            LOG.warn("ExextueSql Uninitialized");
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
            return Collections.emptyMap();
        }
        Map<String, List<Map<String, Object>>> result;
        try {
            result = new HashMap<>(1);
            List<Map<String, Object>> list = new ArrayList<>();
            // A request context is built for the target account and tenant with user id "-1"
            // before the query runs.
            RequestContext requestContext = RequestContext.create();
            requestContext.setAccountId(accountId);
            requestContext.setTenantId(tenantId);
            requestContext.setUserId("-1");
            // The SQL must select the property column plus "userId" and "fbitmapindex", because
            // each row is read by those names.
            DB.query(DBRoute.base, sql, rs -> {
                while (rs.next()) {
                    Map<String, Object> map = new HashMap<>(3);
                    String character = rs.getString(property);
                    Long userId = rs.getLong("userId");
                    Integer bitMapiIdex = rs.getInt("fbitmapindex");
                    map.put("character", character);
                    map.put("userId", userId);
                    map.put("bitMapiIdex", bitMapiIdex);
                    list.add(map);
                }
                return null;
            });
            // An empty result set still yields an entry for the account, holding an empty list.
            result.put(accountId, list);
            LOG.info("ExextueSql: accountId:{},tenantId:{},sql:{},result:{}", accountId, tenantId, sql, result);
        } catch (Exception e) {
            LOG.warn("ExextueSql error.", e);
            // The original exception is only logged; callers receive a generic business exception,
            // and the finally block still releases the latch.
            throw new KDBizException(new ErrorCode("0", "ExextueSql.call error."));
        } finally {
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
            ThreadLifeCycleManager.end();
        }
        return result;
    }

}
