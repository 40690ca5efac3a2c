// Stand-in for the host platform: the parameter service; parameters belong to the root org 1.
package kd.bos.param.service;

public class ParameterHelperService implements IParameterHelperService {
    @Override
    public long getParamRootOrgId() {
        return 1L;
    }
}
