// Stand-in for the host platform: the cloud community service (no implementation in this host, so the feature is off).
package kd.bos.cloudcommunity.api;

import java.util.Map;

public interface CloudCommunityService {

    void save(Map<String, Object> user);
}
