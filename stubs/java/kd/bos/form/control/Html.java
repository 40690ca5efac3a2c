// Stand-in for the host platform: an HTML control (the platform spells its setter setConent).
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
        emit("html " + key + " = " + content);
    }
}
