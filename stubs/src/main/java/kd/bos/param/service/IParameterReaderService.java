// Stand-in for the host platform: reads public parameters of a parameter form.
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {

    Map<String, Object> loadPublicParameterFromCache(String formId);
}
