// Stand-in for the host platform: a form is about to close.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEvent {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
