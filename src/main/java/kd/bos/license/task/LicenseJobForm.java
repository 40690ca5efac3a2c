/*
 * Opens the scheduler job form sch_clientjobinfo as a modal dialog that runs a background job and
 * shows its progress.
 */
package kd.bos.license.task;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;

/**
 * 后台任务进度界面
 */
public class LicenseJobForm {
    /**
     * 打开任务进度界面执行任务，关闭时回调
     */
    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sch_clientjobinfo");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The job goes to the form as JSON under the custom parameter taskinfo; the callback runs
        // when the modal closes.
        parameter.setCustomParam("taskinfo", SerializationUtils.toJsonString(jobInfo));
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
