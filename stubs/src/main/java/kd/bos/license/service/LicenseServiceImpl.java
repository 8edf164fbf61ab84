// Stand-in for the host platform: the licence service; this host holds no licence, so there is nothing to warn about.
package kd.bos.license.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.ILicenseService;

public class LicenseServiceImpl implements ILicenseService {

    /** Licences that are about to expire: none, as no licence is held. */
    @Override
    public List<Map<String, Object>> getLicenseExpireNotice() {
        return new ArrayList<>();
    }
}
