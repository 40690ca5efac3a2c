// Stand-in for the host platform: the metadata of a flex panel made at run time, with its child labels.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;

public class FlexPanelAp {
    private final Map<String, Object> control = new LinkedHashMap<>();
    private final List<LabelAp> items = new ArrayList<>();

    public FlexPanelAp() {
        control.put("type", "flexpanel");
    }

    public void setKey(String key) {
        control.put("key", key);
    }

    public void setHeight(LocaleString height) {
        control.put("height", height.toString());
    }

    public void setWidth(LocaleString width) {
        control.put("width", width.toString());
    }

    public void setDirection(String direction) {
        control.put("direction", direction);
    }

    public void setJustifyContent(String justifyContent) {
        control.put("justifyContent", justifyContent);
    }

    public void setWrap(boolean wrap) {
        control.put("wrap", wrap);
    }

    public void setStyle(Style style) {
        control.put("style", style);
    }

    public List<LabelAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>(control);
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(i -> children.add(i.createControl()));
        map.put("items", children);
        return map;
    }
}
