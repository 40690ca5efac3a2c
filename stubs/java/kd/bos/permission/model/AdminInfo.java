// Stand-in for the host platform: an administrator record.
package kd.bos.permission.model;

public class AdminInfo {
    private Long userid;

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }
}
