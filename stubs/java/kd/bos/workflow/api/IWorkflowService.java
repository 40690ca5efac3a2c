// Stand-in for the host platform: the workflow service.
package kd.bos.workflow.api;

public interface IWorkflowService {
    /** The number of enabled processes. */
    long getEnabledProcessCount();
}
