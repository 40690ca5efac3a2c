// Stand-in for the host platform: the tooltip of a control.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds the tooltip settings only to print them; toString gives trigger, type and the set flags,
 * then the content.
 */
public class Tips {
    private boolean showIcon;
    private String triggerType;
    private String type;
    private boolean link;
    private boolean isConfirm;
    private LocaleString content;

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "(" + triggerType + ", " + type + (showIcon ? ", icon" : "") + (link ? ", link" : "")
                + (isConfirm ? ", confirm" : "") + ") " + content;
    }
}
