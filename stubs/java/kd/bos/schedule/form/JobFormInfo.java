// Stand-in for the host platform: a job together with the form that shows its progress.
package kd.bos.schedule.form;

import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
    private JobInfo jobInfo;

    public JobInfo getJobInfo() {
        return jobInfo;
    }
}
