// Stand-in for the host platform: a failed database call.
package kd.bos.db;

public class KDSqlException extends RuntimeException {
    public KDSqlException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
