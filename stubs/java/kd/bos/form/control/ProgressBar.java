// Stand-in for the host platform: a progress bar; while started, each tick of the console host polls its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        running = true;
        emit("progress " + key + " started");
    }

    public void stop() {
        running = false;
        emit("progress " + key + " stopped");
    }

    /** One tick of the console host: a started bar asks its listeners for the percent and shows it. */
    public void tick() {
        if (!running) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(progressListeners)) {
            l.onProgress(evt);
        }
        emit("progress " + key + " = " + evt.getProgress());
    }
}
