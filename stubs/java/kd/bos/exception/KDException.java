// Stand-in for the host platform: the platform's runtime exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode code, Object... args) {
        super(message(code, args));
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(message(code, args), cause);
    }

    protected KDException(String message) {
        super(message);
    }

    /** The code's message, formatted with the arguments when there are any. */
    private static String message(ErrorCode code, Object... args) {
        return args.length > 0 ? String.format(code.getMessage(), args) : code.getMessage();
    }
}
