// Stand-in for the host platform: parameter helpers; the root organization is 1.
package kd.bos.param.service.impl;

import kd.bos.param.service.IParameterHelperService;

public class ParameterHelperServiceImpl implements IParameterHelperService {
    @Override
    public long getParamRootOrgId() {
        return 1L;
    }
}
