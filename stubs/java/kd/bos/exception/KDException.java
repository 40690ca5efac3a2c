// Stand-in for the host platform: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode code, Object... args) {
        super(args.length > 0 ? String.format(code.getMessage(), args) : code.getMessage());
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(args.length > 0 ? String.format(code.getMessage(), args) : code.getMessage(), cause);
    }

    protected KDException(String message) {
        super(message);
    }
}
