// Stand-in for the host platform: the base of an operation service plug-in.
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {
}
