// Stand-in for the host platform: parameter helpers.
package kd.bos.param.service;

public interface IParameterHelperService {
    long getParamRootOrgId();
}
