// Stand-in for the host platform: licence facts; this host holds no licence (no product, no type, no mode).
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {

    /** No licence: null. */
    public static String getLicenseType() {
        return null;
    }

    /** No licence: mode 0 (none). */
    public static int getModeType() {
        return 0;
    }

    /** No licensed product: empty. */
    public static Map<String, String> getProductInfo() {
        return new HashMap<>();
    }

    public static List<Map<String, String>> getProductInfos() {
        return new ArrayList<>();
    }

    /** No licence: null. */
    public static String getPubTenantType() {
        return null;
    }
}
