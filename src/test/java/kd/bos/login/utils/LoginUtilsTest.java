package kd.bos.login.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.login.CacheLoginData;

class LoginUtilsTest {

    /** A request to http://127.0.0.1:8080/ierp/auth/login.do with the given parameters. */
    private static HttpServletRequest request(Map<String, String> params) {
        // Any method not in the switch returns null; a method with a primitive result, such as
        // getContentLength, would then throw NullPointerException.
        return (HttpServletRequest) Proxy.newProxyInstance(LoginUtilsTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getParameter":
                        return params.get((String) args[0]);
                    case "getRequestURI":
                        return "/ierp/auth/login.do";
                    case "getContextPath":
                        return "/ierp";
                    case "getServerName":
                        return "127.0.0.1";
                    case "getServerPort":
                        return 8080;
                    case "getScheme":
                        return "http";
                    case "getMethod":
                        return "POST";
                    default:
                        return null;
                }
            });
    }

    private static HttpServletResponse response(StringWriter body) {
        // PrintWriter over a Writer adds no buffer, so whatever the code under test writes is in
        // body without a flush.
        PrintWriter writer = new PrintWriter(body);
        return (HttpServletResponse) Proxy.newProxyInstance(LoginUtilsTest.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : null);
    }

    @Test
    void redirectMustStayInThisEnvironment() {
        HttpServletRequest req = request(new HashMap<>());
        // A relative path stays on this host and is accepted.
        assertTrue(LoginUtils.isSelfEnvironment("index.html?formId=pc_main_console", req));
        assertTrue(LoginUtils.isSelfEnvironment("http://127.0.0.1:8080/ierp/index.html", req));
        // Each of the following forms points at another host and is refused: a foreign host, a
        // protocol-relative URL, backslashes, a scheme without slashes, a host hidden after user
        // info with @, and a script scheme.
        assertFalse(LoginUtils.isSelfEnvironment("http://evil.example/index.html", req));
        assertFalse(LoginUtils.isSelfEnvironment("//evil.example/index.html", req));
        assertFalse(LoginUtils.isSelfEnvironment("\\\\evil.example/index.html", req));
        assertFalse(LoginUtils.isSelfEnvironment("https:evil.example", req));
        assertFalse(LoginUtils.isSelfEnvironment("http://127.0.0.1@evil.example/", req));
        assertFalse(LoginUtils.isSelfEnvironment("javascript:alert(1)", req));
        // isSelfEnvironmentNew accepts a path under the context /ierp and refuses one outside it.
        assertTrue(LoginUtils.isSelfEnvironmentNew("/ierp/index.html", req, null));
        assertFalse(LoginUtils.isSelfEnvironmentNew("/other/index.html", req, null));
        // login_safe_domains adds allowed domain suffixes: with the leading dot a subdomain
        // matches, while a host that merely contains the text does not. The finally block clears
        // the property so other tests see the default.
        System.setProperty("login_safe_domains", ".corp.example");
        try {
            assertTrue(LoginUtils.isSelfEnvironment("https://portal.corp.example/home", req));
            assertFalse(LoginUtils.isSelfEnvironment("https://corp.example.evil/home", req));
        } finally {
            System.clearProperty("login_safe_domains");
        }
    }

    @Test
    void captchaIsCheckedCaseInsensitivelyAndOnlyOnce() throws Exception {
        StringWriter body = new StringWriter();
        LoginUtils.getVerifyCode(request(new HashMap<>()), response(body));
        String token = JSONObject.parseObject(body.toString()).getString(LoginUtils.VERIFY_CODE_TOKEN_KEY);
        // The issued code is read back from the cache using the token taken from the JSON
        // response.
        String code = CacheLoginData.getAttribute(LoginUtils.VERIFY_CODE_TYPE, token);
        assertNotNull(code);

        Map<String, String> params = new HashMap<>();
        params.put(LoginUtils.VERIFY_CODE_TOKEN_KEY, token);
        // The lower-cased code still passes, so the comparison ignores case.
        params.put(LoginUtils.VERIFY_CODE_KEY, code.toLowerCase());
        assertNull(LoginUtils.checkVerifyCode(request(params), 0));
        assertNotNull(LoginUtils.checkVerifyCode(request(params), 0), "a used code must not pass again");

        // Puts a known code back under the same token so that the failure path can be driven.
        CacheLoginData.setAttribute(LoginUtils.VERIFY_CODE_TYPE, token, "AbCd", 60);
        params.put(LoginUtils.VERIFY_CODE_KEY, "xxxx");
        StringWriter failed = new StringWriter();
        assertFalse(LoginUtils.proveVerifyCode(request(params), response(failed), true, true, 60));
        JSONObject json = JSONObject.parseObject(failed.toString());
        assertFalse(json.getBooleanValue("success"));
        assertTrue(json.getBooleanValue("needVerifyCode"));
        params.put(LoginUtils.VERIFY_CODE_KEY, "abcd");
        assertNotNull(LoginUtils.checkVerifyCode(request(params), 0), "a wrong try spends the code");
    }

    @Test
    void passwordEncryptedWithTheIssuedKeyIsDecrypted() throws Exception {
        // A fresh access key on each run keeps a key pair cached by an earlier run out of play.
        String accessKey = "k" + System.nanoTime();
        String publicKey = LoginUtils.getPublicKeyByAccessKey(accessKey, "100001");
        // The issued public key arrives as Base64 of an X.509 encoding.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        String encrypted = Base64.encodeBase64String(cipher.doFinal("Secret#123".getBytes(StandardCharsets.UTF_8)));

        Map<String, String> params = new HashMap<>();
        params.put("password", encrypted);
        params.put("accessKey", accessKey);
        assertEquals("Secret#123", LoginUtils.getDecryptedPassword(request(params), "100001"));
        // An access key with no issued pair cannot decrypt, and a KDException is expected.
        params.put("accessKey", accessKey + "x");
        assertThrows(KDException.class, () -> LoginUtils.getDecryptedPassword(request(params), "100001"));
    }

    @Test
    void sourceTypesGrantPrivilege() {
        // The second argument lists allowed types separated by commas; "[2]" does not match 3, and
        // a null list grants the type here.
        assertTrue(LoginUtils.hasPrevilige("3", "2,3"));
        assertFalse(LoginUtils.hasPrevilige("3", "[2]"));
        assertTrue(LoginUtils.hasPrevilige("2", null));
    }
}
