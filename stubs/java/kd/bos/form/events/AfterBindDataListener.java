// Stand-in for the host platform: hears that a control has bound its data.
package kd.bos.form.events;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent e);
}
