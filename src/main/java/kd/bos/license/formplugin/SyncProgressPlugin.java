/*
 * Drives a progress dialog that syncs registered users with the license server and then shows the
 * upload, download and update results. afterBindData hides every result control and starts the
 * progress bar, and the bar's listener then polls on each tick. Each tick reads a JSON progress
 * record from LicenseCache, picks one of four phases (syncing, downloading, updating, finished),
 * sets which labels and error texts show, and reports a percentage. The schedule task id comes
 * from the show parameters or the page cache, and the job is dispatched the first time an id is
 * needed. The page cache also holds a stall counter that reveals a retry button, and closing early
 * hands the task to background tracking.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
* <p>功能说明：同步注册用户至授权服务器，并接收最终上传结果等信息</p>
*/
public class SyncProgressPlugin extends AbstractFormPlugin
{
    //日志器
    private static Log log = LogFactory.getLog(SyncProgressPlugin.class);
    /**
     * Fallback text for error1, error2 and error3 whenever no specific message is available.
     */
    private String taskFailedMsg = ResManager.loadKDString("任务失败，请查看日志。", "SyncProgressPlugin_6", "bos-license-formplugin", new Object[0]);
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every result label, error text, the retry button and the message start hidden; the first
        // progress tick decides which of them appear.
        getView().setVisible(false, new String[]{"uploadsuccess"});
        getView().setVisible(false, new String[]{"uploadfail"});
        getView().setVisible(false, new String[]{"downloadsuccess"});
        getView().setVisible(false, new String[]{"downloadfail"});
        getView().setVisible(false, new String[]{"updatesuccess"});
        getView().setVisible(false, new String[]{"updatefail"});

        getView().setVisible(false, new String[]{"error1"});
        getView().setVisible(false, new String[]{"error2"});
        getView().setVisible(false, new String[]{"error3"});
        getView().setVisible(false, new String[]{"btnretry"});

        getView().setVisible(false, new String[]{"message"});

        //启动进度条
        ProgressBar progressBar = this.getControl("progressbarap");
        // Starting the bar is what makes the listener's onProgress fire; without it the dialog
        // never polls and never updates.
        progressBar.start();
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are routed to click.
        addClickListeners(new String[]{"btnretry"});
        addClickListeners(new String[]{"btnclose"});

        ProgressBar progressBar = this.getControl("progressbarap");
        // All display updates happen in this callback, once per poll, until the finished phase
        // stops the bar.
        progressBar.addProgressListener(new ProgresssListener() {
            @Override
            public void onProgress(ProgressEvent progress) {
                // This call may dispatch the scheduled job the first time, when no task id is
                // stored yet.
                String taskID = getTaskId();
                if (StringUtils.isNotBlank(taskID)) {
                    //查询任务进度
                    ScheduleServiceHelper.queryTask(taskID).getProgress();
                }
                // The progress record is a JSON string kept in LicenseCache; while it is null
                // nothing has been published yet, so this tick leaves the display unchanged.
                String progressContent = LicenseCache.getUploadRegUserProgress();
                if(progressContent == null)
                {
                    return;
                }

                SyncLicenseProgressInfo info = SerializationUtils.fromJsonString(progressContent, SyncLicenseProgressInfo.class);

                Map<String, Object> map = new HashMap<String, Object>();
                // Once the record is no longer in the sync phase, the close button's label is
                // replaced with localized close text.
                if(!info.isInSync())//同步注册用户已经结束，改变关闭按钮的显示
                {
                    map.put("text", new LocaleString(ResManager.loadKDString("关闭", "SyncProgressPlugin_0", "bos-license-formplugin", new Object[0])));
                    SyncProgressPlugin.this.getView().updateControlMetadata("btnclose", map);
                }

                int hasSyncNum = info.getHasSyncNum();
                int syncTotal = info.getSyncTotal();

                boolean showErr = false;
                // A total of -1 marks a failed upload; zeroing both counts forces 0% and sets
                // showErr, which later drives error1 and uploadfail.
                if(syncTotal == -1)//已经出错
                {
                    hasSyncNum = 0;
                    syncTotal = 0;
                    showErr = true;
                    SyncProgressPlugin.this.getModel().setValue("error1", taskFailedMsg);
                }

                //同步比例
                int percent = 0;
                // Both guards avoid dividing by zero; for example, 30 synced out of 120 gives
                // 30*100/120 = 25%.
                if(syncTotal != 0  && hasSyncNum != 0)
                {
                   percent = hasSyncNum * 100 / syncTotal;
                }
                SyncProgressPlugin.this.getModel().setValue("percent", percent + "%");

                //任务进度
                int displayPer = 0;
                if (syncTotal != 0) {
                    // The upload phase fills 0–80 of the overall bar; 30 of 120 gives 80*30/120 =
                    // 20, and multiplying first keeps integer precision.
                    displayPer = (80 * hasSyncNum / syncTotal);
                }
                // The phase flags are tested in order (sync, download, update), and the first true
                // flag wins; if none is true the sync is treated as finished.
                if(info.isInSync())//正在同步数据
                {
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"uploadsuccess"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"uploadfail"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"downloadsuccess"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"downloadfail"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"updatesuccess"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"updatefail"});

                    SyncProgressPlugin.this.getView().setVisible(showErr, new String[]{"error1"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"error2"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"error3"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"btnretry"});
                }
                else if(info.isInDownload())//正在下载
                {
                    SyncProgressPlugin.this.getView().setVisible(!showErr, new String[]{"uploadsuccess"});
                    SyncProgressPlugin.this.getView().setVisible(showErr, new String[]{"uploadfail"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"downloadsuccess"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"downloadfail"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"updatesuccess"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"updatefail"});

                    //上传总任务出错且没有提示信息，提示任务失败，查看错误日志
                    SyncProgressPlugin.this.getView().setVisible(showErr, new String[]{"error1"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"error2"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"error3"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"btnretry"});

                    // The download phase pins the overall progress at 80 whatever the counts say.
                    displayPer = 80;
                }
                else if(info.isInUpdate())//正在更新，上传和下载已结束
                {
                    // Past the upload phase, the upload outcome is final and showErr alone chooses
                    // success or failure.
                    SyncProgressPlugin.this.getView().setVisible(!showErr, new String[]{"uploadsuccess"});
                    SyncProgressPlugin.this.getView().setVisible(showErr, new String[]{"uploadfail"});

                    // In the update phase the download has already ended, so its outcome and
                    // message are shown.
                    if(info.isDownloadSuccess())//下载成功
                    {
                        SyncProgressPlugin.this.getView().setVisible(true, new String[]{"downloadsuccess"});
                        SyncProgressPlugin.this.getView().setVisible(false, new String[]{"downloadfail"});
                        SyncProgressPlugin.this.getView().setVisible(false, new String[]{"error2"});
                    }
                    else
                    {
                        SyncProgressPlugin.this.getView().setVisible(false, new String[]{"downloadsuccess"});
                        SyncProgressPlugin.this.getView().setVisible(true, new String[]{"downloadfail"});
                        SyncProgressPlugin.this.getView().setVisible(true, new String[]{"error2"});
                        // The server's download message is preferred; a blank one falls back to
                        // the generic failure text.
                        String content = info.getDownloadMsg();
                        if(StringUtils.isNotBlank(content))
                        {
                            SyncProgressPlugin.this.getModel().setValue("error2", content);
                        }
                        else
                        {
                            SyncProgressPlugin.this.getModel().setValue("error2", taskFailedMsg);
                        }
                    }
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"updatesuccess"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"updatefail"});

                    //上传总任务出错且没有提示信息，提示任务失败，查看错误日志
                    SyncProgressPlugin.this.getView().setVisible(showErr, new String[]{"error1"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"error3"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"btnretry"});

                    // The update phase pins the overall progress at 90.
                    displayPer = 90;
                }
                else//同步结束，显示所有结果
                {
                    SyncProgressPlugin.this.getView().setVisible(!showErr, new String[]{"uploadsuccess"});
                    SyncProgressPlugin.this.getView().setVisible(showErr, new String[]{"uploadfail"});

                    if(info.isDownloadSuccess())//下载成功
                    {
                        SyncProgressPlugin.this.getView().setVisible(true, new String[]{"downloadsuccess"});
                        SyncProgressPlugin.this.getView().setVisible(false, new String[]{"downloadfail"});
                        SyncProgressPlugin.this.getView().setVisible(false, new String[]{"error2"});
                    }
                    else
                    {
                        SyncProgressPlugin.this.getView().setVisible(false, new String[]{"downloadsuccess"});
                        SyncProgressPlugin.this.getView().setVisible(true, new String[]{"downloadfail"});
                        SyncProgressPlugin.this.getView().setVisible(true, new String[]{"error2"});
                        String content = info.getDownloadMsg();
                        if(StringUtils.isNotBlank(content))
                        {
                            SyncProgressPlugin.this.getModel().setValue("error2", content);
                        }
                        else
                        {
                            SyncProgressPlugin.this.getModel().setValue("error2", taskFailedMsg);
                        }
                    }
                    if(info.isUpdateSuccess())//更新成功
                    {
                        SyncProgressPlugin.this.getView().setVisible(true, new String[]{"updatesuccess"});
                        SyncProgressPlugin.this.getView().setVisible(false, new String[]{"updatefail"});
                        SyncProgressPlugin.this.getView().setVisible(false, new String[]{"error3"});

                        // 启用法人分配且分配数据校验不通过时显示提示
                        if(UserLicenseGroupUtil.isEnableLegalPersonAssign()){
                            // The message is shown only when legal-person assignment is enabled
                            // and its data check fails.
                            if(!UserLicenseGroupUtil.checkLegalPersonAssignData()){
                                SyncProgressPlugin.this.getView().setVisible(true, new String[]{"message"});
                            }
                        }


                    }
                    else
                    {
                        SyncProgressPlugin.this.getView().setVisible(false, new String[]{"updatesuccess"});
                        SyncProgressPlugin.this.getView().setVisible(true, new String[]{"updatefail"});
                        SyncProgressPlugin.this.getView().setVisible(true, new String[]{"error3"});
                        String content = info.getUpdateMsg();
                        if(StringUtils.isNotBlank(content))
                        {
                            SyncProgressPlugin.this.getModel().setValue("error3", content);
                        }
                        else
                        {
                            SyncProgressPlugin.this.getModel().setValue("error3", taskFailedMsg);
                        }
                    }

                    //上传总任务出错且没有提示信息，提示任务失败，查看错误日志
                    SyncProgressPlugin.this.getView().setVisible(showErr, new String[]{"error1"});
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"btnretry"});

                    // The finished phase reports 100 and stops the bar, which ends further
                    // onProgress polling.
                    displayPer = 100;
                    progressBar.stop();
                    //返回同步任务的结果
                    if (StringUtils.isNotBlank(taskID)) {
                        // The final TaskInfo is packaged by packageReturnResult and handed to the
                        // parent form.
                        returnTaskResult(ScheduleServiceHelper.queryTask(taskID));
                    }

                    // Once the final state is displayed, two empty strings are passed to
                    // setUploadRegUserMsg.
                    LicenseServiceUtil.setUploadRegUserMsg("", "");
                }

                int retryCount = 0;
                String pageKey = "percentTotal";
                // Stall detection keeps "<displayPer>_per_<count>" in the page cache; the count
                // carries on only while displayPer is unchanged and otherwise restarts from 0.
                String cacheValum = SyncProgressPlugin.this.getPageCache().get(pageKey);
                if (StringUtils.isNotBlank(cacheValum)) {
                    String[] splits = cacheValum.split("_per_");
                    if (splits != null && splits.length > 0) {
                        if (splits[0] != null && splits[0].equals(displayPer + "")) {
                            retryCount = Integer.parseInt(splits[1]);
                        }
                    }
                }

                retryCount++;
                int retryValue = 40;
                // With the cache at "80_per_40" and displayPer still 80, the count becomes 41 and
                // retry is shown; the cache is not rewritten, so every later tick at 80 keeps
                // showing retry.
                if (retryCount > retryValue) {
                    SyncProgressPlugin.this.getView().setVisible(true, new String[]{"btnretry"});
                } else {
                    SyncProgressPlugin.this.getView().setVisible(false, new String[]{"btnretry"});
                    SyncProgressPlugin.this.getPageCache().put(pageKey, displayPer + "_per_" + retryCount);
                }

                //任务进度
                progress.setProgress(displayPer);
                // syncpercent holds the overall phase-weighted progress, while percent holds only
                // the upload ratio.
                SyncProgressPlugin.this.getModel().setValue("syncpercent", displayPer + "%");

            }
        });
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if(source instanceof Button)
        {
            Button btn = (Button)source;
            String key = btn.getKey();
                // Retry runs syncUserGroup once on a pool thread that carries the request context;
                // the click returns at once and the progress bar keeps polling.
                if("btnretry".equals(key))//开始同步
                {
                    ThreadPools.executeOnceIncludeRequestContext("synUserGroup", new Runnable() {
                        @Override
                        public void run() {
                            LicenseServiceHelper.syncUserGroup();
                        }
                    });
                }
                else if("btnclose".equals(key))//关闭按钮
                {
                    //上传注册用户进度条
                    ProgressBar control = this.getControl("progressbarap");
                    // Below 100% the task is still running, so the dialog closes and tracking
                    // moves to the background; at 100% the parent is refreshed instead.
                    if(null != control && control.getPercent()< 100){
                        closeAndTrackTask();
                    } else {
                        IFormView parentView = this.getView().getParentView();
                        if(null != parentView) {
                            parentView.updateView();
                            // The form action is sent so that the parent's refresh reaches its
                            // client view.
                            getView().sendFormAction(parentView);
                        }
                    }
                }
        }
    }

    /**
     * 返回任务调度的最终结果
     * @param taskInfo 任务调度对象
     */
    private void returnTaskResult(TaskInfo taskInfo) {
        Map<String, String> map = packageReturnResult(taskInfo);
        // packageReturnResult returns null for a null TaskInfo, and then nothing goes back to the
        // parent.
        if (map != null) {
            this.getView().returnDataToParent(map);
        }
    }

    /**
     * 封装返回值
     */
    public static Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        // The map carries the TaskInfo as JSON under "taskinfo" and its end flag as "true" or
        // "false" under "taskend".
        if (taskInfo == null) {
            return null;
        }
        Map<String, String> dataMap = new HashMap<>();

        if (taskInfo != null) {
            dataMap.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            dataMap.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
        }
        return dataMap;
    }

    /**
     * The id is looked up first in the show parameters and then in the page cache; if it is still
     * blank and sch_clientjobinfo is present, the job is dispatched. The method returns an empty
     * string when no id or job info exists.
     */
    private String getTaskId()
    {
        String taskID = "";
        if (getView().getFormShowParameter().getCustomParams().containsKey("taskid")) {
            taskID = this.getView().getFormShowParameter().getCustomParam("taskid");
        } else {
            taskID = getPageCache().get("taskid");
        }

        if (StringUtils.isBlank(taskID)) {
            JobFormInfo jobFormInfo = getClientJobInfo();
            if (null != jobFormInfo) {
                taskID = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
                // The new id is stored in both places so that later polls reuse it instead of
                // dispatching again.
                getView().getFormShowParameter().getCustomParams().put("taskid",taskID);
                getPageCache().put("taskid", taskID);
            }
        }
        return taskID;
    }

    /**
     * Returns null when the parameter is blank; otherwise the JSON is deserialized anew on every
     * call.
     */
    private JobFormInfo getClientJobInfo(){
        String clientJobInfoStr = getView().getFormShowParameter().getCustomParam("sch_clientjobinfo");
        if (StringUtils.isBlank(clientJobInfoStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(clientJobInfoStr, JobFormInfo.class);
    }

    //关闭并跟踪任务
    private void closeAndTrackTask(){
        // This unlinks the task from this progress page before closing; getTaskId runs before
        // close, so it may still dispatch the job.
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");//清除任务关联的进度条页面
        this.getView().close();
        String taskID = this.getTaskId();
        if(!StringUtils.isBlank(taskID)){
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskID);
            // A background monitor is registered only when TaskClientProxy does not already track
            // this task, which keeps repeated closes from adding duplicate monitors.
            boolean exists = TaskClientProxy.isExistTask(taskID);
            if (!exists) {
                TaskClientProxy.addTask(this.getView(), getClientJobInfo(), taskInfo);
                ThreadPools.executeOnce("BOSSchedule-task-background-monitor", new BackgroundTaskSubscriber(RequestContext.get(), getClientJobInfo(), taskID));
            }
        }
    }
}
