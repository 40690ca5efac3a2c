// Stand-in for the host platform: common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode configNotFound = new ErrorCode("configNotFound", "%s");
}
