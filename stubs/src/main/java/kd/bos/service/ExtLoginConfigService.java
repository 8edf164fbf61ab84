// Stand-in for the host platform: its service of login extension plug-ins, of which none is installed here.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

public class ExtLoginConfigService {

    public Map<String, Object> getLoginConfigServiceData(Object loginParams, String type) {
        return new HashMap<>();
    }

    public Map<String, Object> getExtData(String key, String type) {
        return new HashMap<>();
    }

    public Map<String, Object> afterLoginApps(Long userId, String appType, String entryRole) {
        return new HashMap<>();
    }

    public boolean hasLoginThirdAppPlugin() {
        return false;
    }
}
