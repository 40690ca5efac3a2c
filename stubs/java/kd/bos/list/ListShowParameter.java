// Stand-in for the host platform: what a list (or a picker list) is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /** A picker that must return a selection; shown with the opened form. */
    public void setMustInput(boolean mustInput) {
        setCustomParam("mustinput", mustInput);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    private Object[] selectedRows;

    /** The rows ticked when the picker opens; shown with the opened form. */
    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
        setCustomParam("selectedrows", java.util.Arrays.asList(selectedRows));
    }

    /** The form id, or the entity's when none is set. */
    @Override
    public String getFormId() {
        return super.getFormId() != null ? super.getFormId() : billFormId;
    }
}
