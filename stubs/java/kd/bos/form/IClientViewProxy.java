// Stand-in for the host platform: sends property changes to the client of a view.
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);

    /** A client action, such as "download" with a URL. */
    void addAction(String action, Object param);
}
