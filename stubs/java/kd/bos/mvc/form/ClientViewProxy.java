// Stand-in for the host platform: the client of a view; it reports the properties sent to it.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    public void setFieldProperty(String key, String property, Object value) {
        view.emit("client " + key + "." + property + " = " + value);
    }

    public void addAction(String actionName, Object param) {
        view.emit("client action " + actionName + ": " + param);
    }
}
