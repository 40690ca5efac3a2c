// Stand-in for the host platform: the runtime metadata of an application.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final LocaleString name;
    private final String homeNum;

    public AppInfo(LocaleString name, String homeNum) {
        this.name = name;
        this.homeNum = homeNum;
    }

    public LocaleString getName() {
        return name;
    }

    public String getHomeNum() {
        return homeNum;
    }
}
