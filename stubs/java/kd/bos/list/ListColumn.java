// Stand-in for the host platform: a field column of a list.
package kd.bos.list;

import kd.bos.entity.Tips;

public class ListColumn implements IListColumn {
    private String listFieldKey;
    private Tips ctlTips;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldKey() {
        return listFieldKey;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    @Override
    public String toString() {
        return listFieldKey + (ctlTips == null ? "" : "(" + ctlTips + ")");
    }
}
