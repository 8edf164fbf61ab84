// Stand-in for the host platform: public parameters of a form from the embedded H2 database.
package kd.bos.param.service;

import java.util.Map;

import kd.bos.servicehelper.parameter.HostParameters;

public class ParameterReaderServiceImpl implements IParameterReaderService {

    @Override
    public Map<String, Object> loadPublicParameterFromCache(String formId) {
        return HostParameters.publicParameters(formId);
    }
}
