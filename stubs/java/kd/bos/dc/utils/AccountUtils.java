// Stand-in for the host platform: the accounts of a tenant, read from the platform table t_dc_account.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;

public class AccountUtils {
    /** The tenant's accounts; with no row in t_dc_account, the current account alone. */
    public static List<Account> getAllAccounts(String tenantId) {
        List<Account> accounts = DB.query(DBRoute.base, "select faccountid from t_dc_account where ftenantid = ? order by faccountid",
                new Object[] {tenantId}, rs -> {
                    List<Account> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new Account(rs.getString(1), tenantId));
                    }
                    return list;
                });
        if (accounts.isEmpty()) {
            accounts.add(new Account(RequestContext.get().getAccountId(), tenantId));
        }
        return accounts;
    }

    /** The connection data of an account's database. */
    public static java.util.Properties getTenantDBInfo(Account account) {
        java.util.Properties p = new java.util.Properties();
        p.setProperty("url", DB.url(account.getAccountId()));
        return p;
    }
}
