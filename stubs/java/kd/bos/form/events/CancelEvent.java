// Stand-in for the host platform: an event that a plug-in may cancel, with a message.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEvent extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    public CancelEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
