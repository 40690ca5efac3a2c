// Stand-in for the host platform: the state of a scheduled task.
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private int progress;
    private boolean taskEnd;

    public String getId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }
}
