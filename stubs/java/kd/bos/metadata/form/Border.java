// Stand-in for the host platform: the border of a control's style.
package kd.bos.metadata.form;

public class Border {
    private String bottom;

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}
