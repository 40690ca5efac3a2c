// Stand-in for the host platform: a list column a plug-in supplies.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    private LocaleString caption;
    private String fieldName;
    private String key;
    private String listFieldKey;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /**
     * These setters, and the ones for text align, width, parent view key, seq, visible and order
     * below, keep nothing in this stub, unlike the platform's ListColumn, which stores each value
     * as a column property.
     */
    public void setClassName(String className) {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTextAlign(String textAlign) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setParentViewKey(String parentViewKey) {
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setSeq(int seq) {
    }

    public void setVisible(int visible) {
    }

    public void setOrder(String order) {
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
