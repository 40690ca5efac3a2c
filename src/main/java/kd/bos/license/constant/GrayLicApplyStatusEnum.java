/*
 * Maps gray license apply states to their stored codes; toString returns the code, not the
 * constant name, so Success concatenated into text gives "10".
 */
package kd.bos.license.constant;

/**
 * 灰度特性的许可申请状态，toString为t_lic_grayfeature.fstatus中保存的编码
 */
public enum GrayLicApplyStatusEnum {
    /** 未申请或无有效灰度许可 */
    NotApplied("0"),
    /** 灰度许可有效 */
    Success("10"),
    /** 灰度许可已到期 */
    Expired("11");

    private final String code;

    GrayLicApplyStatusEnum(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
