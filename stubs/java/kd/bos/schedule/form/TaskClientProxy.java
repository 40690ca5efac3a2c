// Stand-in for the host platform: the tasks the client tracks in the background.
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Map<String, TaskInfo> TASKS = Collections.synchronizedMap(new HashMap<>());

    /** Nothing reads a task's progress page here, so the link is not kept. */
    public static void setProgressPageId(String taskId, String pageId) {
    }

    public static boolean isExistTask(String taskId) {
        return TASKS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        if (taskInfo != null) {
            TASKS.put(taskInfo.getId(), taskInfo);
        }
    }
}
