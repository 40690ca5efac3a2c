// Stand-in for the host platform: what a form is opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String appId;
    private String pageId;
    private String parentPageId;
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /**
     * Ignored in this stub; the platform uses it to show or hide the opened form's title bar.
     */
    public void setShowTitle(boolean showTitle) {
    }

    /**
     * Ignored here; on the platform it decides whether the opened form has a close button.
     */
    public void setShowClose(boolean showClose) {
    }

    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    /**
     * Ignored here; the platform opens the form in the given status.
     */
    public void setStatus(kd.bos.bill.OperationStatus status) {
    }

    /** A plug-in class the opened form gets besides those of its metadata. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    /** The metadata's plug-ins followed by the custom ones. */
    public java.util.List<String> withCustPlugins(java.util.List<String> plugins) {
        java.util.List<String> all = new java.util.ArrayList<>(plugins);
        all.addAll(custPlugins);
        return all;
    }

    private String serviceAppId;

    public String getServiceAppId() {
        return serviceAppId;
    }
}
