// Stand-in for the host platform: date formatting.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    /** Formats the date with the first pattern given ("yyyy-MM-dd HH:mm:ss" when none). */
    public static String formatDate(Date date, Object[] patterns) {
        return formatDate(date, patterns != null && patterns.length > 0 ? patterns[0].toString() : "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
