// Stand-in for the host platform: the development-portal checks; an OEM environment is a setting (dev.oem), off by default.
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return Boolean.getBoolean("dev.oem");
    }
}
