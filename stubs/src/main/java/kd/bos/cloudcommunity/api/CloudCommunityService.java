// Stand-in for the host platform: the cloud community service, which keeps the developers signed in from the community.
package kd.bos.cloudcommunity.api;

import java.util.Map;

public interface CloudCommunityService {

    void save(Map<String, Object> user);
}
