// Stand-in for the host platform: a countdown; the console host's tick ends a started one.
package kd.bos.ext.form.control;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private int duration;
    private boolean running;

    public void setDuration(int seconds) {
        this.duration = seconds;
    }

    public void addCountDownListener(CountDownListener listener) {
        listen(CountDownListener.class, listener);
    }

    public void start() {
        running = true;
        emit("countdown " + key + " started (" + duration + " s)");
    }

    /** One tick of the console host: a running countdown ends. */
    public void tick() {
        if (!running) {
            return;
        }
        running = false;
        emit("countdown " + key + " ended");
        for (CountDownListener l : listeners(CountDownListener.class)) {
            l.onCountDownEnd(new CountDownEvent(this));
        }
    }
}
