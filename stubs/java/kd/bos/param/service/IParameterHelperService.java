// Stand-in for the host platform: the parameter service.
package kd.bos.param.service;

public interface IParameterHelperService {
    long getParamRootOrgId();
}
