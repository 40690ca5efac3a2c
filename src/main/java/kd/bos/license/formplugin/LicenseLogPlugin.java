/*
 * Rejects license log list queries whose operation-time filter spans more than three months.
 * setFilter runs the check on the list's filters and throws a business exception with a localized
 * message when it fails, so the filter step is aborted.
 */
package kd.bos.license.formplugin;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class LicenseLogPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        // The message fills %d with 3, matching maxMonths in isTimeRangeValid.
        if (!isTimeRangeValid(e.getQFilters())) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("操作时间查询范围不能超过%d个月。", "LogBillListPlugin_13",
                            "bos-form-business", new Object[0]), 3));
        }
    }
    
    private boolean isTimeRangeValid(List<QFilter> filters) {
        int maxMonths = 3;
        boolean valid = true;
        // With no filters there is no range to check, so the query passes.
        if (null == filters || filters.isEmpty()) {
            return valid;
        }
        String timeProperty = "optime";
        for (QFilter f : filters) {
            if (!timeProperty.equals(f.getProperty())) {
                continue;
            }
            
            final String fs = f.toString();
            List<?> nestedFilters = f.getNests(true);
            // Only optime filters that carry nested filters are parsed for a range.
            if (null == nestedFilters || nestedFilters.isEmpty()) {
                continue;
            }
            
            String startTimeStr = null;
            String endTimeStr = null;
            // the first and second quoted values in the filter text are the start and end times
            String leftString = fs.substring(fs.indexOf('\'') + 1);
            // The start time lies between the first and second quote; the next two indexOf steps
            // skip past its closing quote and the opening quote of the end value.
            startTimeStr = leftString.substring(0, leftString.indexOf('\''));
            leftString = leftString.substring(leftString.indexOf('\'') + 1);
            leftString = leftString.substring(leftString.indexOf('\'') + 1);
            endTimeStr = leftString.substring(0, leftString.indexOf('\''));
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                LocalDateTime startTime = LocalDateTime.parse(startTimeStr, formatter);
                LocalDateTime endTime = LocalDateTime.parse(endTimeStr, formatter);
                // Months are approximated as 31 days, so the limit is 93 whole days: a 93-day span
                // passes and a 94-day span fails. Each optime filter reassigns valid, so the last
                // one parsed decides the result.
                long daysDiff = ChronoUnit.DAYS.between(startTime, endTime);
                if (daysDiff > maxMonths * 31) {
                    valid = false;
                } else {
                    valid = true;
                }
            } catch (Exception e) {
                return valid;
            }
        }
        
        return valid;
    }
}
