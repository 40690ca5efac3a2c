// Stand-in for the host platform: storage names of exported files.
package kd.bos.util;

public class FileNameUtils {
    /** tenant/account/app/name/fileName */
    public static String getExportFileName(String tenantId, String accountId, String appId, String name, String fileName) {
        return tenantId + "/" + accountId + "/" + appId + "/" + name + "/" + fileName;
    }
}
