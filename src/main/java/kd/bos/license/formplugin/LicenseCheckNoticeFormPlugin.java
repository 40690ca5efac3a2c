/*
 * Fills the notice shown when a licence check fails. The title comes from the cancelmessage custom
 * parameter, or from a default no-licence text when that is blank. An optional messages list is
 * shown as numbered paragraphs in the message HTML control. Without messages, the label and HTML
 * control are hidden.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseCheckNoticeFormPlugin extends AbstractFormPlugin {

    private static Log LOG = LogFactory.getLog(LicenseCheckNoticeFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The check log id is written at debug level only when one was passed.
        if (parameter.getCustomParam("licchecklogid") != null) {
            LOG.debug("LicenseCheckNoticeFormPlugin#preOpenForm:licchecklogid={}", (String) parameter.getCustomParam("licchecklogid"));
        }
        String msg = parameter.getCustomParam("cancelmessage");
        if (StringUtils.isBlank(msg)) {
            msg = ResManager.loadKDString("没有许可，请联系管理员。", "LicenseCheckNoticeFormPlugin_0", "bos-license-formplugin", new Object[0]);
        }
        this.getModel().setValue("title", msg);

        List<String> messages = parameter.getCustomParam("messages");
        if (messages != null && messages.size() > 0) {
            Html html = this.getView().getControl("message");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < messages.size(); i++) {
                String message = messages.get(i);
                // Numbers start at 1, e.g. ["a","b"] gives "<p>1、a</p><p>2、b</p>".
                sb.append(String.format("<p>%s、%s</p>", i + 1, message));
            }
            html.setConent(sb.toString());
            // Returns early so the hiding below applies only when no messages were given.
            return;
        }
        this.getView().setVisible(false, "labelap", "message");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }
}
