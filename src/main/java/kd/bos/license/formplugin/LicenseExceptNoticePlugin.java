/*
 * Shows a licence exception notice whose title and HTML text come from a JSON object in the
 * curInfo custom parameter. The iknow button stays hidden while a five-second countdown runs. When
 * the countdown ends, onCountDownEnd hides it and shows the button, whose click closes the form.
 * If curInfo is missing or empty, or parses to a null or empty map, the form closes at once and
 * the countdown never starts.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class LicenseExceptNoticePlugin extends AbstractFormPlugin implements CountDownListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        CountDown counterAP = this.getView().getControl("countdownap");
        // The duration and hidden button are set before the early returns, so they apply even when
        // the form then closes.
        counterAP.setDuration(5);
        this.getView().setVisible(false, "iknow");

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String curInfo = showParameter.getCustomParam("curInfo");
        if (StringUtils.isEmpty(curInfo)) {
            this.getView().close();
            return;
        }
        // Only the keys title and text are read; a missing key leaves that control set to null.
        Map<String, String> info = SerializationUtils.fromJsonString(curInfo, Map.class);
        if (info == null || info.isEmpty()) {
            this.getView().close();
            return;
        }
        String title = info.get("title");
        String text = info.get("text");
        Label label = this.getControl("title");
        label.setText(title);
        Html html = this.getView().getControl("message");
        html.setConent(text);
        // The countdown starts only after the title and text are in place.
        counterAP.start();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the button click and the countdown end must be registered for click and
        // onCountDownEnd to be called.
        Button button = this.getView().getControl("iknow");
        button.addClickListener(this);
        CountDown control = this.getView().getControl("countdownap");
        control.addCountDownListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("iknow".equalsIgnoreCase(((Button) evt.getSource()).getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        CountDownListener.super.onCountDownEnd(evt);
        // Swaps the countdown for the button, so the notice can only be dismissed after five
        // seconds.
        this.getView().setVisible(false, "countdownap");
        this.getView().setVisible(true, "iknow");
    }
}
