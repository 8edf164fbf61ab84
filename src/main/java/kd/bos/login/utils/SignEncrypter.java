/*
 * Contract for signing an app callback from its key, user and ids.
 */
package kd.bos.login.utils;

import java.util.List;

/**
 * 云之家应用回调签名
 */
public interface SignEncrypter {

    String genSign(String signKey, String openId, String sourceType, List<String> idList);
}
