// Stand-in for the host platform: a container of controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    /** Controls made at run time (label and flex-panel metadata) are added and printed. */
    public void addControls(java.util.List<java.util.Map<String, Object>> items) {
        for (java.util.Map<String, Object> item : items) {
            print(item, "");
        }
    }

    @SuppressWarnings("unchecked")
    private void print(java.util.Map<String, Object> item, String indent) {
        Object name = item.get("name");
        emit("added to " + key + ": " + indent + item.get("type") + " " + item.get("key")
                + (name == null ? "" : " = " + name.toString().trim()));
        Object children = item.get("items");
        if (children instanceof java.util.List) {
            for (Object child : (java.util.List<Object>) children) {
                print((java.util.Map<String, Object>) child, indent + "  ");
            }
        }
    }
}
