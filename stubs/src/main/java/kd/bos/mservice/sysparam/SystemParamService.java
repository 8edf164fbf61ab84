// Stand-in for the host platform: the system parameter service.
package kd.bos.mservice.sysparam;

public interface SystemParamService {

    Object loadPublicParameterFromCache(String key);
}
