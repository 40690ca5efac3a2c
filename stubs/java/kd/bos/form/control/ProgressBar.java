// Stand-in for the host platform: a progress bar; once started, each tick of the console host polls its listeners until stop().
package kd.bos.form.control;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.threads.ThreadPools;

public class ProgressBar extends Control {
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listen(ProgresssListener.class, listener);
    }

    public void start() {
        running = true;
        emit("progress " + key + " started");
    }

    public void stop() {
        running = false;
        emit("progress " + key + " stopped");
    }

    public int getPercent() {
        return percent;
    }

    /** One poll: background work started from the form has its turn first, then the listeners report. */
    public void tick() {
        if (!running) {
            return;
        }
        ThreadPools.awaitAll();
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(percent);
        for (ProgresssListener l : listeners(ProgresssListener.class)) {
            l.onProgress(e);
        }
        percent = e.getProgress();
        emit("progress " + key + " = " + percent);
    }
}
