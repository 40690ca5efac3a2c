// Stand-in for the host platform: a hyperlink click that a plug-in may cancel (the default action is to open the row).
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

    public String getFieldName() {
        return event.getFieldName();
    }

    public int getRowIndex() {
        return event.getRowIndex();
    }
}
