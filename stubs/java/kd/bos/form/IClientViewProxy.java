// Stand-in for the host platform: what is sent to the client of a view.
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);

    void addAction(String actionName, Object param);
}
