// Stand-in for the host platform: an operation is about to run.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends CancelEvent {
    private final ListSelectedRowCollection selected;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection selected) {
        super(source);
        this.selected = selected;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return selected;
    }
}
