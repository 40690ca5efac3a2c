// Stand-in for the host platform: texts of login error codes.
package kd.bos.login.utils;

public class ErrorCodeUtils {
    public static String getDBIntralError() {
        return "database connection information not found";
    }
}
