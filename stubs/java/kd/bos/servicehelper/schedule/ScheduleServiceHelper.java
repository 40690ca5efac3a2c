// Stand-in for the host platform: the scheduler; the stand-in has none, so no task exists and none can be dispatched.
package kd.bos.servicehelper.schedule;

import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        return null;
    }

    public static String dispatch(JobInfo jobInfo) {
        throw new KDBizException("The stand-in has no scheduler.");
    }
}
