// Stand-in for the host platform: a job to dispatch to the scheduler.
package kd.bos.schedule.api;

public class JobInfo {
    private String taskClassname;

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    private String appId;

    private JobType jobType;

    private String name;

    private String id;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
