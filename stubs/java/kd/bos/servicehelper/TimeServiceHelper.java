// Stand-in for the host platform: time and the user's time zone (here the zone of this machine).
package kd.bos.servicehelper;

import java.util.Date;
import java.util.TimeZone;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static UserTimeZone getUserTimeZone() {
        return new UserTimeZone(TimeZone.getDefault());
    }

    /** The time zone set for the current user. */
    public static class UserTimeZone {
        private final TimeZone timeZone;

        public UserTimeZone(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        public TimeZone getTimeZone() {
            return timeZone;
        }
    }
}
