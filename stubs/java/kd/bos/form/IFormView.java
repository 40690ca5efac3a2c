// Stand-in for the host platform: an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer showTime);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void close();

    void updateView();

    void updateView(String key);

    void returnDataToParent(Object data);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getMainView();

    void openUrl(String url);

    void setFormTitle(LocaleString title);

    void sendFormAction(IFormView view);

    void activate();

    void addClientCallBack(String name, int milliseconds);

    void showConfirm(String message, MessageBoxOptions options);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    /**
     * The show time is ignored in this stub, unlike the platform, which keeps the notification up
     * for that time.
     */
    default void showSuccessNotification(String message, int showTime) {
        showSuccessNotification(message);
    }


    /**
     * The show time is ignored here too, as in the int overload.
     */
    default void showSuccessNotification(String message, Integer showTime) {
        showSuccessNotification(message);
    }
}
