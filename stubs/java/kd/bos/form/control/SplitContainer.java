// Stand-in for the host platform: a split container; it reports the sides it folds.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void changeFlexStatus(SplitDirection direction, boolean collapse) {
        emit(key + " " + direction + (collapse ? " collapsed" : " expanded"));
    }
}
