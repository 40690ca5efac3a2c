// Stand-in for the host platform: one operation-log entry.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDesc;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opKey, MultiLangEnumBridge name) {
        this.opName = name.loadKDString();
    }

    public void setOpDesc(MultiLangEnumBridge desc, String[] args) {
        this.opDesc = String.format(desc.loadKDString(), (Object[]) args);
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public String getOpDesc() {
        return opDesc;
    }
}
