// Stand-in for the host platform: a list column a plug-in supplies.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private LocaleString caption;
    private String className;
    private String fieldName;
    private String key;
    private String textAlign;
    private LocaleString width;
    private String parentViewKey;
    private String listFieldKey;
    private int seq;
    private int visible;
    private String order;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    private kd.bos.entity.Tips ctlTips;

    /** The field key of the column (its list field key). */
    public String getFieldKey() {
        return getListFieldKey();
    }

    public void setCtlTips(kd.bos.entity.Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    @Override
    public String toString() {
        return getListFieldKey() + (ctlTips == null ? "" : "(" + ctlTips + ")");
    }
}
