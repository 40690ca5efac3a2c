// Stand-in for the host platform: an operation has run.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs extends EventObject {
    private final OperationResult result;

    public AfterDoOperationEventArgs(AbstractOperate source, OperationResult result) {
        super(source);
        this.result = result;
    }

    public String getOperateKey() {
        return ((AbstractOperate) getSource()).getOperateKey();
    }

    public OperationResult getOperationResult() {
        return result;
    }
}
