// Stand-in for the host platform: a combo box field; it prints the items it is given.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        StringBuilder sb = new StringBuilder();
        for (ComboItem item : items) {
            sb.append(sb.length() == 0 ? "" : ", ").append(item.getValue()).append('=').append(item.getCaption());
        }
        emit("combo " + key + " items: " + sb);
    }
}
