/*
 * Supports API login with a cache-based wrong-password counter, a tenant switch for non-password
 * login, reading parameters from a JSON body, and JSON error output. Each key has two cache
 * entries: the failure count and the unlock time, both kept for LOCK_TIME_OUT seconds. lockUser
 * increments the count. lockUserAndWriteLockTime also stores the unlock time once the limit is
 * reached. Errors are written either through the platform response wrapper or as a map built here
 * in the open API format.
 */
package kd.bos.login.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.api.APIResponseDataWrapper;

/**
 * API 登录辅助：密码错误锁定、非密码登录开关、POST 参数读取、错误输出
 */
public class APIUtils {

    private static Log logger = LogFactory.getLog(APIUtils.class);

    /** 连续密码错误达到此次数后锁定账号 */
    public static final Integer MAX_ERROR_COUNT = 5;

    /** 错误次数与锁定的保留时间（秒） */
    public static final Integer LOCK_TIME_OUT = 1800;

    private static final String LOCK_USER = "lock_user";
    private static final String LOCK_USER_TIME = "lock_user_time";
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 记一次密码错误，返回是否已达到锁定次数
     */
    public static boolean lockUser(String key) {
        String times = CacheLoginData.getAttribute(LOCK_USER, key);
        int count = 1;
        // A missing or non-numeric count, or one longer than nine digits, restarts at 1; limiting
        // it to nine digits keeps parseInt from overflowing.
        if (StringUtils.isNotEmpty(times) && times.trim().matches("\\d{1,9}")) {
            count = Integer.parseInt(times.trim()) + 1;
        }
        // Every failure rewrites the entry with a full 1800 seconds, so the count expires only
        // after 30 minutes with no failures.
        CacheLoginData.setAttribute(LOCK_USER, key, String.valueOf(count), LOCK_TIME_OUT.intValue());
        // Example: the fifth failure in that window returns true, and so does every later one.
        return count >= MAX_ERROR_COUNT.intValue();
    }

    /**
     * 记一次密码错误；达到锁定次数时记下解锁时间（getLockTime 返回它）
     */
    public static boolean lockUserAndWriteLockTime(String key) {
        boolean locked = lockUser(key);
        if (locked) {
            // The unlock time is the server's local time plus 1800 seconds, and each further
            // failure while locked pushes it forward again.
            String unlockTime = LocalDateTime.now().plusSeconds(LOCK_TIME_OUT.longValue()).format(TIME_FORMAT);
            CacheLoginData.setAttribute(LOCK_USER_TIME, key, unlockTime, LOCK_TIME_OUT.intValue());
        }
        return locked;
    }

    /**
     * 解锁时间（yyyy-MM-dd HH:mm:ss），未锁定时为空
     */
    public static String getLockTime(String key) {
        return CacheLoginData.getAttribute(LOCK_USER_TIME, key);
    }

    /**
     * 当前累计的密码错误次数，没有记录时为空
     */
    public static String getLockTimes(String key) {
        return CacheLoginData.getAttribute(LOCK_USER, key);
    }

    /**
     * 是否允许 AppId/AppToken + 用户的非密码登录，租户参数 login.api.nonpassword.supported 为 false 时关闭
     */
    public static boolean isSupportNonPasswordUserLogin(String tenantId) {
        String value = SystemPropertyUtils.getProptyByTenant("login.api.nonpassword.supported", tenantId);
        // An absent value, or any value other than false (ignoring case and surrounding spaces),
        // leaves non-password login on.
        return value == null || !"false".equalsIgnoreCase(value.trim());
    }

    /**
     * 读取 JSON 请求体中的参数，取不到时读普通请求参数
     */
    public static String getParameter4Post(HttpServletRequest request, HttpServletResponse response, String name) {
        try {
            // Any error while reading or parsing the body is logged, and the plain request
            // parameter is used instead.
            String body = HttpUtils.getBody(request);
            if (StringUtils.isNotBlank(body)) {
                Map<?, ?> map = JSONUtils.cast(body, HashMap.class, true);
                if (map != null && map.get(name) != null) {
                    // Non-string JSON values come back in their String.valueOf form, such as 12 or
                    // true.
                    return String.valueOf(map.get(name));
                }
            }
        } catch (Exception e) {
            logger.info("read post parameter " + name + " failed: " + e.getMessage());
        }
        return request.getParameter(name);
    }

    /**
     * 按 API 默认格式输出错误
     */
    public static void outputErrorMessage(HttpServletResponse response, String errorCode, String message) {
        writeJson(response, APIResponseDataWrapper.instance.wrapError(errorCode, message));
    }

    public static void outputErrorMessage(HttpServletResponse response, String message) {
        // Uses "1" as the error code.
        outputErrorMessage(response, "1", message);
    }

    /**
     * 按开放 API 格式输出错误（与 LoginAPI 的 API 错误格式相同）
     */
    public static void outputAPIErrorMessage(HttpServletResponse response, String errorCode, String message) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("state", "error");
        result.put("status", false);
        result.put("errorCode", errorCode);
        result.put("errorMsg", message);
        result.put("message", message);
        // The code appears both at the top level and under errorDetail.code.
        Map<String, String> errorDetails = new HashMap<>(2);
        errorDetails.put("code", errorCode);
        result.put("errorDetail", errorDetails);
        writeJson(response, JSONUtils.toString(result));
    }

    private static void writeJson(HttpServletResponse response, String json) {
        try {
            // A failure while writing is only logged, so the response may be left partly written.
            response.setContentType("application/json;charset=UTF-8");
            OutputStream out = response.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            logger.error("write error response failed", e);
        }
    }
}
