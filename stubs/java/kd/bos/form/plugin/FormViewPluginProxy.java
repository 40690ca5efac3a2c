// Stand-in for the host platform: passes view events on to the plug-ins of a form.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {
    protected final List<AbstractFormPlugin> plugins;

    public FormViewPluginProxy(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }
}
