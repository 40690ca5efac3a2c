// Stand-in for the host platform: the runtime metadata of an application menu.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {
    private final LocaleString name;
    private final String formId;
    private final String paramType;
    private final String params;

    public AppMenuInfo(LocaleString name, String formId, String paramType, String params) {
        this.name = name;
        this.formId = formId;
        this.paramType = paramType;
        this.params = params;
    }

    public LocaleString getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }

    public String getParamType() {
        return paramType;
    }

    public String getParams() {
        return params;
    }
}
