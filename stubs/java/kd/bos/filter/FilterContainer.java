// Stand-in for the host platform: the filter panel of a list.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    public void hideTips() {
        emit("filter " + key + " tips hidden");
    }
}
