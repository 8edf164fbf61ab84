// Stand-in for the host platform: the licence service.
package kd.bos.license.api;

import java.util.List;
import java.util.Map;

public interface ILicenseService {

    List<Map<String, Object>> getLicenseExpireNotice();
}
