// Stand-in for the host platform: the root org of parameters is org 1.
package kd.bos.param.service;

public class ParameterHelperServiceImpl implements IParameterHelperService {
    public long getParamRootOrgId() {
        return 1L;
    }
}
