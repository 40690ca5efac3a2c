// Stand-in for the host platform: the development environment's kind (setting devportal.oem, default false).
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return Boolean.getBoolean("devportal.oem");
    }
}
