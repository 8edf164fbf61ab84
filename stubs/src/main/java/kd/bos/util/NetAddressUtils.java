// Stand-in for the host platform: the client address of a request, honouring proxy headers.
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class NetAddressUtils {

    public static String getRemoteHost(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (isUnknown(ip)) {
            ip = request.getHeader("X-Real-IP");
        }
        if (isUnknown(ip)) {
            ip = request.getRemoteAddr();
        }
        // X-Forwarded-For may list several hops; the first one is the client
        return ip != null && ip.contains(",") ? ip.substring(0, ip.indexOf(',')).trim() : ip;
    }

    private static boolean isUnknown(String ip) {
        return ip == null || ip.trim().isEmpty() || "unknown".equalsIgnoreCase(ip.trim());
    }
}
