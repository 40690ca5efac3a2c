// Stand-in for the host platform: an open form; it records what it is asked to show and the console host prints it.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {
    protected final Host host;
    protected final FormMeta meta;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    /** The classes of the plug-ins the metadata and the show parameter name. */
    private final List<String> pluginTypes = new ArrayList<>();
    protected final FormModel model;
    protected final PageCache pageCache;
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    /** key → visible / enabled, as last set. */
    protected final Map<String, Boolean> visible = new TreeMap<>();
    protected final Map<String, Boolean> enabled = new TreeMap<>();
    private boolean closed;
    private Object returnData;
    private String title;

    public FormView(Host host, FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.host = host;
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + host.nextPageNumber());
        }
        if (parent != null && parameter.getParentPageId() == null) {
            parameter.setParentPageId(parent.getPageId());
        }
        this.model = new FormModel(meta.entryOfField(), this::emit).withTypes(meta.types);
        meta.defaults.forEach((k, v) -> model.getDataEntity().set(k, v));
        this.pageCache = new PageCache(parameter.getPageId());
    }

    public void emit(String what) {
        host.emit("[" + parameter.getFormId() + "] " + what);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void addPlugin(String type) {
        pluginTypes.add(type);
        plugins.add(newPlugin(type));
    }

    private AbstractFormPlugin newPlugin(String type) {
        try {
            AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(type).getDeclaredConstructor().newInstance();
            p.setView(this);
            return p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new request (each user action): as on the platform, fresh plug-in instances are set up
     * again and keep their state only in the page cache, the model and the view; the controls keep
     * theirs but not the listeners of the last request.
     */
    public void newRequest() {
        controls.values().forEach(Control::clearListeners);
        plugins.replaceAll(p -> pluginTypes.contains(p.getClass().getName()) ? newPlugin(p.getClass().getName()) : p);
        setUp();
    }

    /** initialize, then registerListener, on each plug-in. */
    protected void setUp() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
    }

    public FormMeta getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnabledStates() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return meta.entity != null ? meta.entity : parameter.getFormId();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            try {
                String type = meta.controls.getOrDefault(key, Control.class.getName());
                c = (Control) Class.forName(type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        return type == kd.bos.form.IClientViewProxy.class ? (T) new ClientViewProxy(this) : null;
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
            emit((Boolean.TRUE.equals(value) ? "shown " : "hidden ") + key);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
            emit((Boolean.TRUE.equals(value) ? "enabled " : "disabled ") + key);
        }
    }

    public void showMessage(String message) {
        emit("message: " + message);
    }

    public void showErrorNotification(String message) {
        emit("error: " + message);
    }

    public void showSuccessNotification(String message) {
        emit("success: " + message);
    }

    public void showTipNotification(String message) {
        emit("tip: " + message);
    }

    public void showTipNotification(String message, Integer showTime) {
        // showTime is ignored in this stub; the platform keeps the tip on screen for that many
        // milliseconds.
        showTipNotification(message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options);
        host.askConfirm(this, listener);
    }

    public void showForm(FormShowParameter parameter) {
        host.open(parameter, this);
    }

    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            emit("close cancelled");
            return;
        }
        closed = true;
        host.closed(this);
    }

    public void updateView() {
        rebind();
    }

    /**
     * Empty in this stub, so nothing happens for the key; on the platform this sends that
     * control's current state to the client.
     */
    public void updateView(String key) {
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        emit("returns " + data);
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return host.findView(pageId);
    }

    public IFormView getMainView() {
        return host.mainView();
    }

    public void openUrl(String url) {
        // Only recorded in this stub; the platform opens the address in the user's browser.
        emit("opens url " + url);
    }

    public void setFormTitle(LocaleString title) {
        this.title = title.toString();
        emit("title = " + title);
    }

    /**
     * Empty in this stub; on the platform this sends the given view's pending client actions along
     * with this response.
     */
    public void sendFormAction(IFormView view) {
    }

    public void activate() {
        emit("activated");
    }

    /** The events of opening, in the platform's order, up to preOpenForm; false when a plug-in cancels it. */
    public boolean fireOpening() {
        setUp();
        kd.bos.form.events.PreOpenFormEventArgs args = new kd.bos.form.events.PreOpenFormEventArgs(this, parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(args);
        }
        if (args.isCancel()) {
            emit("not opened: " + args.getCancelMessage());
            return false;
        }
        return true;
    }

    /** The events after the form is on the stack: new data, then binding. */
    public void fireLoaded() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            if (!closed) {
                p.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin p : plugins) {
            if (!closed) {
                p.beforeBindData(e);
            }
        }
        if (!closed) {
            loadData();
        }
        for (AbstractFormPlugin p : plugins) {
            if (!closed) {
                p.afterBindData(e);
            }
        }
    }

    /** The data a form loads on opening, between beforeBindData and afterBindData: none by default. */
    protected void loadData() {
    }

    @Override
    public String toString() {
        return parameter.getFormId() + "@" + parameter.getPageId();
    }

    /** The client calls back after the delay: the console host's tick runs it when due, unless this view has closed. */
    public void addClientCallBack(String name, int milliseconds) {
        host.addClientCallBack(this, name, milliseconds);
    }

    /** A message box without a callback: it is only shown. */
    public void showConfirm(String message, MessageBoxOptions options) {
        emit("confirm (" + options + "): " + message);
    }

    /** updateView(): the data is bound again, so the plug-ins hear beforeBindData and afterBindData once more. */
    public void rebind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterBindData(e);
        }
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        metadata.forEach((k, v) -> emit("metadata " + key + "." + k + " = " + v));
    }
}
