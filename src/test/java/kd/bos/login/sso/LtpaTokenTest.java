/*
 * Builds real tokens by reaching LtpaTokenManager's private static config map and private generate
 * method through reflection. The tokens are parsed with decodeToken and the LtpaToken constructor,
 * then checked with isValid against the tenant secret. Every generate call rewrites the same
 * tenant entry in the shared static map, so the tests do not depend on their order.
 */
package kd.bos.login.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

/**
 * Tokens come from LtpaTokenManager's own generator (per-tenant secret put in its config cache) and
 * are checked the way LtpaTokenManager.verifyToken checks them.
 */
class LtpaTokenTest {
    private static final String TENANT = "ltpa-test";
    private static final String SECRET = Base64.encodeBase64String("domino-shared-secret".getBytes(StandardCharsets.UTF_8));
    private static final long MINUTE = 60_000L;

    @SuppressWarnings("unchecked")
    private static String generate(String user, long fromOffset, long toOffset, boolean lmbcs) throws Exception {
        // config is static, hence field.get(null); it maps a tenant id to a settings map, and
        // domino.secret in that map holds the secret read by the generator.
        Field field = LtpaTokenManager.class.getDeclaredField("config");
        field.setAccessible(true);
        Map<String, String> tenantConfig = new HashMap<>();
        tenantConfig.put("domino.secret", SECRET);
        ((Map<String, Map<String, String>>) field.get(null)).put(TENANT, tenantConfig);
        Method generate = LtpaTokenManager.class.getDeclaredMethod("generate", String.class, String.class,
                Date.class, Date.class, boolean.class);
        generate.setAccessible(true);
        long now = System.currentTimeMillis();
        // The method is static, so the receiver is null. Validity bounds are offsets from the
        // current time: -MINUTE and 30 * MINUTE give a window from one minute ago to thirty
        // minutes ahead.
        return (String) generate.invoke(null, TENANT, user, new Date(now + fromOffset), new Date(now + toOffset), lmbcs);
    }

    private static LtpaToken parse(String token) {
        return new LtpaToken(LtpaToken.decodeToken(token));
    }

    @Test
    void tokenBuiltWithTheKeyVerifiesAndNamesTheUser() throws Exception {
        String token = generate("13800000001", -MINUTE, 30 * MINUTE, false);
        assertTrue(parse(token).isValid(SECRET));
        assertEquals("13800000001", parse(token).getUsername());
        // as it arrives URL-encoded from a query string, decoded once more inside the manager
        String encoded = URLEncoder.encode(token, "UTF-8");
        assertTrue(parse(LtpaToken.decodeToken(encoded)).isValid(SECRET));

        // The last argument true selects LMBCS name encoding, which the test uses for the
        // non-ASCII user name.
        String chinese = generate("张三", -MINUTE, 30 * MINUTE, true);
        assertTrue(parse(chinese).isValid(SECRET));
        assertEquals("张三", parse(chinese).getUsername());
    }

    @Test
    void otherKeyOrTamperedTokenFails() throws Exception {
        String token = generate("13800000001", -MINUTE, 30 * MINUTE, false);
        assertFalse(parse(token).isValid(Base64.encodeBase64String("another-secret".getBytes(StandardCharsets.UTF_8))));

        byte[] bytes = Base64.decodeBase64(token);
        bytes[20] = (byte) '9'; // first byte of the user name
        LtpaToken tampered = parse(Base64.encodeBase64String(bytes));
        // Changing one byte alters the parsed name while the signature still covers the old
        // content, so isValid fails.
        assertEquals("93800000001", tampered.getUsername());
        assertFalse(tampered.isValid(SECRET));
        // Input that is not a token yields an invalid LtpaToken rather than an exception.
        assertFalse(parse("not-a-token").isValid(SECRET));
    }

    @Test
    void expiredOrNotYetValidTokenFails() throws Exception {
        // One window ended a minute ago and the other opens in ten minutes. Neither contains the
        // current time, so each fails on time alone.
        assertFalse(parse(generate("13800000001", -60 * MINUTE, -MINUTE, false)).isValid(SECRET));
        assertFalse(parse(generate("13800000001", 10 * MINUTE, 40 * MINUTE, false)).isValid(SECRET));
    }
}
