// Stand-in for the host platform: one transaction on the current thread's connection.
package kd.bos.db.tx;

import java.sql.Connection;

public class TXHandle implements AutoCloseable {
    private final Connection conn;
    private final TXHandle outer;
    private boolean rollback;

    TXHandle(Connection conn, TXHandle outer) {
        this.conn = conn;
        this.outer = outer;
    }

    public Connection connection() {
        return conn;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (conn == null || TX.current() != this) {
            return;
        }
        TX.pop(outer);
        if (outer != null && outer.conn == conn) {
            if (rollback) {
                outer.rollback = true;
            }
            return;
        }
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
            conn.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
