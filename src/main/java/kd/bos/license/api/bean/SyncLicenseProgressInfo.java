package kd.bos.license.api.bean;

/**
 * 同步许可进度
 */
public class SyncLicenseProgressInfo {
    private boolean inSync;
    private int hasSyncNum;
    private int syncTotal;
    private boolean inDownload;
    private boolean inUpdate;
    private boolean downloadSuccess;
    private String downloadMsg;
    private boolean updateSuccess;
    private String updateMsg;

    public boolean isInSync() {
        return inSync;
    }

    public void setInSync(boolean inSync) {
        this.inSync = inSync;
    }

    public int getHasSyncNum() {
        return hasSyncNum;
    }

    public void setHasSyncNum(int hasSyncNum) {
        this.hasSyncNum = hasSyncNum;
    }

    public int getSyncTotal() {
        return syncTotal;
    }

    public void setSyncTotal(int syncTotal) {
        this.syncTotal = syncTotal;
    }

    public boolean isInDownload() {
        return inDownload;
    }

    public void setInDownload(boolean inDownload) {
        this.inDownload = inDownload;
    }

    public boolean isInUpdate() {
        return inUpdate;
    }

    public void setInUpdate(boolean inUpdate) {
        this.inUpdate = inUpdate;
    }

    public boolean isDownloadSuccess() {
        return downloadSuccess;
    }

    public void setDownloadSuccess(boolean downloadSuccess) {
        this.downloadSuccess = downloadSuccess;
    }

    public String getDownloadMsg() {
        return downloadMsg;
    }

    public void setDownloadMsg(String downloadMsg) {
        this.downloadMsg = downloadMsg;
    }

    public boolean isUpdateSuccess() {
        return updateSuccess;
    }

    public void setUpdateSuccess(boolean updateSuccess) {
        this.updateSuccess = updateSuccess;
    }

    public String getUpdateMsg() {
        return updateMsg;
    }

    public void setUpdateMsg(String updateMsg) {
        this.updateMsg = updateMsg;
    }
}
