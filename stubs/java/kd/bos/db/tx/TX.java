// Stand-in for the host platform: transactions over the account database.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        return required("tx");
    }

    public static TXHandle required(String name) {
        TXHandle outer = CURRENT.get();
        TXHandle h = outer != null ? new TXHandle(outer.connection(), outer) : begin(null);
        CURRENT.set(h);
        return h;
    }

    public static TXHandle requiresNew(String name) {
        TXHandle h = begin(CURRENT.get());
        CURRENT.set(h);
        return h;
    }

    private static TXHandle begin(TXHandle outer) {
        try {
            Connection c = DB.open();
            c.setAutoCommit(false);
            return new TXHandle(c, outer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static TXHandle current() {
        return CURRENT.get();
    }

    public static void pop(TXHandle outer) {
        if (outer == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(outer);
        }
    }
}
