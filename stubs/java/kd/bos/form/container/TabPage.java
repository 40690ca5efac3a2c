// Stand-in for the host platform: one page of a tab control.
package kd.bos.form.container;

public class TabPage extends Container {

    public void setText(kd.bos.dataentity.entity.LocaleString text) {
        emit("tab page " + key + " text = " + text);
    }
}
