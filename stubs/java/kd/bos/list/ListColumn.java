// Stand-in for the host platform: a column of a list made in code.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn {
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

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
