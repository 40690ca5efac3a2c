// Stand-in for the host platform: the tenant's data centres, read from t_mc_account of the current account's database.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AccountUtils {
    /** The current account first, then the other accounts listed in t_mc_account for the tenant. */
    public static List<Account> getAllAccounts(String tenantId) {
        String current = RequestContext.get().getAccountId();
        List<Account> list = new ArrayList<>();
        list.add(new Account(current, tenantId));
        DB.query(DBRoute.base, "select faccountid from t_mc_account where ftenantid = ? order by faccountid",
                new Object[] {tenantId}, rs -> {
                    while (rs.next()) {
                        if (!current.equals(rs.getString(1))) {
                            list.add(new Account(rs.getString(1), tenantId));
                        }
                    }
                    return null;
                });
        return list;
    }

    /** The connection data of an account's database. */
    public static Properties getTenantDBInfo(Account account) {
        Properties p = new Properties();
        p.setProperty("url", DB.url(account.getAccountId()));
        return p;
    }
}
