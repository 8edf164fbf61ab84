/*
 * Fetches a developer's profile: loads the endpoint from a classpath properties file, calls it
 * through the HTTP helper with the bearer token and maps the data object into UserData. A missing
 * data object or uid gives null rather than an exception. Transport errors and non-2xx statuses
 * propagate as IOException.
 */
package kd.bos.login.cloudcommunity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 用云社区访问令牌取开发者用户信息。接口地址取自 cloud_developer.properties 的 user_info_url，
 * 响应形如 {"data":{"uid":..,"nickname":..,"mobile":..,"email":..,"avatar":..}}。
 */
class CloudDeveloperUserFetch {

    private static Log logger = LogFactory.getLog(CloudDeveloperUserFetch.class);

    private static final String CONFIG_FILE = "cloud_developer.properties";

    private CloudDeveloperUserFetch() {
    }

    public static UserData getUserInfo(String accessToken) throws IOException {
        // The properties file is read again on every call, before the request is sent.
        String body = CloudDeveloperHttpService.sendGetRequest(getUserInfoUrl(), accessToken);
        JSONObject json = JSONObject.parseObject(body);
        JSONObject data = json == null ? null : json.getJSONObject("data");
        // uid is the only required field; any other field may be absent and then stays null in the
        // result.
        if (data == null || data.getLong("uid") == null) {
            logger.info("CloudDeveloperUserFetch-Message: user info has no data/uid");
            return null;
        }
        UserData user = new UserData();
        // getLongValue can't meet a missing uid here, because the null case returned above.
        user.uid = data.getLongValue("uid");
        user.nickname = data.getString("nickname");
        user.mobile = data.getString("mobile");
        user.email = data.getString("email");
        user.avatar = data.getString("avatar");
        return user;
    }

    private static String getUserInfoUrl() throws IOException {
        Properties props = new Properties();
        try (InputStream in = CloudDeveloperUserFetch.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in == null) {
                // getResourceAsStream returns null for a missing resource, so that case becomes an
                // IOException here instead of a failure inside load.
                throw new IOException("Config file not found: " + CONFIG_FILE);
            }
            props.load(in);
        }
        // Null when the key is missing from the file.
        return props.getProperty("user_info_url");
    }

    /**
     * The fields are written only by getUserInfo, through the enclosing class's access to private
     * members; there are no setters.
     */
    public static class UserData {
        private long uid;
        private String nickname;
        private String mobile;
        private String email;
        private String avatar;

        public long getUid() {
            return uid;
        }

        /**
         * 交给云社区服务保存的用户数据
         */
        public Map<String, Object> convertCommunityUser() {
            // Keys match the field names in the response's data object.
            Map<String, Object> user = new HashMap<>(8);
            user.put("uid", uid);
            user.put("nickname", nickname);
            user.put("mobile", mobile);
            user.put("email", email);
            user.put("avatar", avatar);
            return user;
        }

        @Override
        public String toString() {
            // 只记录 uid 和昵称，手机号、邮箱不进日志
            return "UserData{uid=" + uid + ", nickname=" + nickname + "}";
        }
    }
}
