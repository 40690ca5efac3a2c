// Stand-in for the host platform: follows a task in the background until it ends (the stand-in has no scheduler, so it ends at once).
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;

public class BackgroundTaskSubscriber implements Runnable {
    public BackgroundTaskSubscriber(RequestContext rc, JobFormInfo jobFormInfo, String taskId) {
    }

    @Override
    public void run() {
    }
}
