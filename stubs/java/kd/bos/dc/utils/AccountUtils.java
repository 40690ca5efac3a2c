// Stand-in for the host platform: the accounts of a tenant; the stand-in runs one account at a time, the current one.
package kd.bos.dc.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public static List<Account> getAllAccounts(String tenantId) {
        return Collections.singletonList(new Account(RequestContext.get().getAccountId()));
    }
}
