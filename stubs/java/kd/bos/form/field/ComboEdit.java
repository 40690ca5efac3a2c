// Stand-in for the host platform: a combo box field; it reports the items it is given.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
        StringBuilder names = new StringBuilder();
        items.forEach(i -> names.append(names.length() == 0 ? "" : ", ").append(i.getValue()).append("=").append(i.getCaption()));
        emit("combo " + key + " items: " + names);
    }
}
