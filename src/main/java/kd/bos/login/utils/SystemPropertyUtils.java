/*
 * Reads JVM system properties with an optional per-tenant override: the property tenantId_key wins
 * when it is set and non-empty, otherwise plain key is used.
 */
package kd.bos.login.utils;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SystemPropertyUtils {

  @SdkInternal
  public static Integer getInteger(String tenantId, String key, Integer defaultValue) {
    Integer returnValue = defaultValue;

    String keyValue = getProptyByTenant(key, tenantId);

    // Falls back to defaultValue when the value is empty or fails isNumericString, e.g. "30" gives
    // 30.
    if (kd.bos.util.StringUtils.isNotEmpty(keyValue) && kd.bos.util.StringUtils.isNumericString(keyValue)) {
      returnValue = Integer.parseInt(keyValue);
    }
    return returnValue;
  }

  @SdkInternal
  public static String getProptyByTenant(String key, String tenantId) {
    if (kd.bos.util.StringUtils.isNotEmpty(tenantId)) {
      String pValue = System.getProperty(tenantId + "_" + key);
      if (kd.bos.util.StringUtils.isEmpty(pValue)) {
        pValue = System.getProperty(key);
      }
      return pValue;
    } else {
      return System.getProperty(key);
    }
  }
}
