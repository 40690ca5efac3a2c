// Stand-in for the host platform: an administrator.
package kd.bos.permission.model;

public class AdminInfo {
    private Long userid;
    private String adminType;

    public AdminInfo() {
    }

    public AdminInfo(Long userid, String adminType) {
        this.userid = userid;
        this.adminType = adminType;
    }

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

    public String getAdminType() {
        return adminType;
    }
}
