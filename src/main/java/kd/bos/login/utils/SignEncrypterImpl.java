package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Signature of a Yunzhijia app callback: lower-case hex HMAC-SHA256, keyed with the app sign key
 * (yzj_app_sign_key), over "openId={openId}&sourceType={sourceType}&ids={id1,id2,...}" with the
 * ids in the order sent.
 */
public class SignEncrypterImpl implements SignEncrypter {

    @Override
    public String genSign(String signKey, String openId, String sourceType, List<String> idList) {
        if (StringUtils.isEmpty(signKey)) {
            throw new IllegalArgumentException("sign key is empty");
        }
        StringBuilder content = new StringBuilder("openId=").append(openId == null ? "" : openId)
                .append("&sourceType=").append(sourceType == null ? "" : sourceType)
                .append("&ids=");
        if (idList != null) {
            content.append(String.join(",", idList));
        }
        return ShaSignUtils.hmacSHA256(content.toString().getBytes(StandardCharsets.UTF_8),
                signKey.getBytes(StandardCharsets.UTF_8));
    }
}
