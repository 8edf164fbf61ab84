/*
 * Contract for building the OAuth Authorization header of private-cloud API calls.
 */
package kd.bos.login.utils;

import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * 生成云之家私有云接口的 OAuth Authorization 请求头
 */
public interface OAuth2Encrypter {

    /**
     * Combines consumer, token and verifier credentials with the URL, parameters and HTTP method;
     * may fail on signing or URL parsing.
     */
    String generateAuthorizationHeader(String consumerKey, String consumerSecret, String signatureMethod,
            long timestamp, String nonce, float version, String token, String tokenSecret, String verifier,
            String url, Map<String, Object> params, String httpMethod) throws GeneralSecurityException, URISyntaxException;
}
