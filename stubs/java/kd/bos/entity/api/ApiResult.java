// Stand-in for the host platform: the result of an API service call.
package kd.bos.entity.api;

public class ApiResult {
    private boolean success;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.message = message;
        return r;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", message=" + message + ", data=" + data + "}";
    }
}
