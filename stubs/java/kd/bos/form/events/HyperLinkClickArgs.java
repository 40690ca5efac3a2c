// Stand-in for the host platform: a hyperlink click that a plug-in may cancel.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEvent {
    private final HyperLinkClickEvent event;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event.getSource());
        this.event = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }
}
