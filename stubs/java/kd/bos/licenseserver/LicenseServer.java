// Stand-in for the remote licence server: every call of the module to the server goes through here, and it always refuses.
package kd.bos.licenseserver;

import java.util.Map;

import kd.bos.exception.KDBizException;

public class LicenseServer {
    public static final String REFUSAL = "The licence server refused the request.";

    private LicenseServer() {
    }

    /** Sends a request to the licence server; the stand-in refuses every one. */
    public static Map<String, Object> call(String api, Map<String, Object> params) {
        throw new KDBizException(REFUSAL);
    }
}
