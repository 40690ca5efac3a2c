// Stand-in for the host platform: the platform's error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "下载失败：%s");
    public static final ErrorCode configNotFound = new ErrorCode("bos.configNotFound", "%s");
}
