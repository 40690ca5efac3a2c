// Stand-in for the host platform: a date range field (start and end date); it reports its bounds.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {
    public void setMinDate(Date date) {
        emit("date range " + key + " min = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
    }

    public void setMaxDate(Date date) {
        emit("date range " + key + " max = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
    }
}
