/*
 * Builds the gray license apply URL from the configured operations platform address.
 */
package kd.bos.license.util;

/**
 * 许可运营平台地址
 */
public class LicensePoApiUtil {

    /** 运营平台地址的配置项 */
    public static final String PO_URL = "license.po.url";

    private static final String APPLY_GRAY_LIC_PATH = "/graylicense/apply";

    /**
     * 灰度许可申请页面地址：配置的运营平台地址加申请路径
     */
    public static String getApplyGrayLicUrl() {
        // With the property unset, the result is just the path "/graylicense/apply".
        return System.getProperty(PO_URL, "") + APPLY_GRAY_LIC_PATH;
    }
}
