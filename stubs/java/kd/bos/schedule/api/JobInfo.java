// Stand-in for the host platform: a job to dispatch to the scheduler.
package kd.bos.schedule.api;

public class JobInfo {
    private String taskClassname;

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }
}
