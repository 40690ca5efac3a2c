// Stand-in for the host platform: what a one-off download URL of an attachment is made for.
package kd.bos.attachment;

public class DisposableUrlParam {
    private String path;
    private String entityNum;
    private String pkId;
    private String permItem;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getPermItem() {
        return permItem;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }
}
