package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 许可预置数据
 */
public class LicenseDefauleDataUtil {

    /**
     * 灰度控制预置信息文件，与LicenseGrayServiceHelper同包
     */
    public static final List<String> grayControlFileList = new ArrayList<>(Arrays.asList("graycontrol_preset.sql"));
}
