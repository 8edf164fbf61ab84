/*
 * Builds JS-API page signatures. It has a nonce generator backed by SecureRandom, and it takes a
 * SHA-1 over a fixed query-style string. sign URL-decodes the url first; shaSign uses the url as
 * given.
 */
package kd.bos.login.thirdauth.app.dingding;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * JS-API 页面签名：对 "jsapi_ticket=..&noncestr=..&timestamp=..&url=.." 做 SHA-1，输出小写十六进制。
 */
public class DDConfigSign {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 由字母和数字组成的随机串，用作签名的 noncestr。
     */
    public static String getRandomStr(int count) {
        // Start and end of 0 let the library use its default range, from which only letters and
        // digits are kept. Every call draws from the one shared SecureRandom.
        return RandomStringUtils.random(count, 0, 0, true, true, null, RANDOM);
    }

    /**
     * 钉钉签名：url 先做一次 URL 解码，与前端 location.href 的原文一致。
     */
    public static String sign(String ticket, String nonceStr, long timeStamp, String url) {
        return shaSign(ticket, nonceStr, timeStamp, decodeUrl(url));
    }

    /**
     * 按原样拼接 url 的签名（飞书等）。
     */
    public static String shaSign(String ticket, String nonceStr, long timeStamp, String url) {
        String plain = "jsapi_ticket=" + ticket + "&noncestr=" + nonceStr + "&timestamp=" + timeStamp
                + "&url=" + url;
        return DigestUtils.sha1Hex(plain.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeUrl(String url) {
        // A null url passes through unchanged, so the signed text ends with "url=null".
        if (url == null) {
            return null;
        }
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as a lone "%" makes URLDecoder throw
            // IllegalArgumentException. In that case the raw url is signed unchanged.
            return url;
        }
    }
}
