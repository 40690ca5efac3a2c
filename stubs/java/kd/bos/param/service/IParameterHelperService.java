// Stand-in for the host platform: parameter helpers.
package kd.bos.param.service;

public interface IParameterHelperService {
    /** The organization whose parameters count for the whole system. */
    long getParamRootOrgId();
}
