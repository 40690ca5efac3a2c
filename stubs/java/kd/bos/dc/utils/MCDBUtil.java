// Stand-in for the host platform: a direct JDBC connection to an account's database.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;

public class MCDBUtil {
    /** Opens the account's database (its schema is created on first use). */
    public static Connection getConnection(Account account, Properties info) throws Exception {
        RequestContext old = RequestContext.get();
        RequestContext rc = old.copy();
        rc.setAccountId(account.getAccountId());
        RequestContext.set(rc);
        try {
            return DB.open();
        } finally {
            RequestContext.set(old);
        }
    }
}
