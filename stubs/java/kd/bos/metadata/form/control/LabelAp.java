// Stand-in for the host platform: the metadata of a label made at run time; createControl gives what a container adds.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class LabelAp {
    private final Map<String, Object> control = new LinkedHashMap<>();

    public LabelAp() {
        control.put("type", "label");
    }

    public void setKey(String key) {
        control.put("key", key);
    }

    public void setName(LocaleString name) {
        control.put("name", name == null ? null : name.toString());
    }

    public void setFontWeight(String fontWeight) {
        control.put("fontWeight", fontWeight);
    }

    public void setWidth(LocaleString width) {
        control.put("width", width.toString());
    }

    public void setHeight(LocaleString height) {
        control.put("height", height.toString());
    }

    public void setForeColor(String foreColor) {
        control.put("foreColor", foreColor);
    }

    public void setFontSize(int fontSize) {
        control.put("fontSize", fontSize);
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(control);
    }
}
