/*
 * Shows a progress bar that tracks license initialization and closes the form when initialization
 * finishes or when a fixed timeout runs out. registerListener wires the progress bar to this
 * plugin and wires a label to open a help page. afterBindData resets the bar to 0 and starts it,
 * after which onProgress is called repeatedly and reads the current value from
 * LicenseInitializeUtil. Two client callbacks share the name CLOSECALLBACK: one is scheduled ten
 * seconds after new data is created, the other one second after progress reaches 100.
 * clientCallBack closes the view on whichever fires first.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.license.util.LicenseInitializeUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.list.plugin.AbstractListPlugin;

public class LicenseSysErrorPlugin extends AbstractListPlugin implements ProgresssListener {

    private static final String PROGRESS_BAR_KEY = "progressbarap";
    private static final String LABEL_KEY = "labelap4";
    private static final String CLOSE_CALLBACK = "CLOSECALLBACK";
    private static final String TIE_OVER_CACHE_KEY = "TIE_OVER";
    /**
     * Delay in milliseconds: 10 * 1000 = 10000, so the form closes itself after ten seconds no
     * matter how far progress has got.
     */
    private static final int CLOSE_CALLBACK_DELAY = 10 * 1000;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl(PROGRESS_BAR_KEY);
        progressBar.addProgressListener(this);

        Label label = this.getControl(LABEL_KEY);
        label.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                ClickListener.super.click(evt);
                // The link is the configured ClubUrl base plus a fixed path and query, so changing
                // the configured base changes where the label leads.
                String baseUrl = LicenseUtil.getUrl("ClubUrl");
                String url = baseUrl + "/knowledge/653981330899841536?productLineId=29&isKnowledge=2";
                getView().openUrl(url);
            }
        });

    }


    @Override
    public void afterBindData(EventObject e) {

        IFormView view = this.getView();
        ProgressBar progressBar = view.getControl(PROGRESS_BAR_KEY);
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        // Percent is pushed to 0 on the client before start, so the bar does not begin from a
        // value left on the client.
        clientViewProxy.setFieldProperty(progressBar.getKey(), "percent", 0);
        progressBar.start();

        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        // This callback is scheduled unconditionally, so the form closes after ten seconds even if
        // initialization is still running.
        view.addClientCallBack(CLOSE_CALLBACK, CLOSE_CALLBACK_DELAY);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (CLOSE_CALLBACK.equals(e.getName())) {
            this.getView().close();
        }
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        IFormView view = this.getView();
        ProgressBar progressBar = view.getControl(PROGRESS_BAR_KEY);

        int initProgress = initProgress();

        // Values of 100 or more are reported as exactly 100, polling stops and a close callback
        // fires one second later. Lower values pass through unchanged: for example, 42 shows 42%.
        if (initProgress >= 100) {
            evt.setProgress(100);
            progressBar.stop();
            view.addClientCallBack(CLOSE_CALLBACK, 1 * 1000);
        } else {
            evt.setProgress(initProgress);
        }
    }

    private int initProgress() {
        return LicenseInitializeUtil.getInitProgress().getCurrentProgress();
    }

    private void checkTieOver(ProgressBar progressBar, int lastProgress) {
        IPageCache pageCache = this.getView().getPageCache();
        String cache = pageCache.get(TIE_OVER_CACHE_KEY);
        int count = 1;
        if (StringUtils.isBlank(cache)) {
            pageCache.put(TIE_OVER_CACHE_KEY, "1");
        } else {
            count = Integer.parseInt(cache);
            pageCache.put(TIE_OVER_CACHE_KEY, String.valueOf(count + 1));
        }
        if (count > lastProgress) {
            progressBar.stop();
            this.getView().close();
        }
    }

}
