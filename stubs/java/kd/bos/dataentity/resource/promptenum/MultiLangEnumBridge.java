// Stand-in for the host platform: a localized text with its resource id (the text is given back as is).
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String project) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
