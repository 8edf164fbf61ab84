/*
 * Checks the SHA-1 and HMAC-SHA256 helpers against known digests, and checks the sorted key=value
 * text used as signing input.
 */
package kd.bos.login.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.login.model.KeyValuePair;

class SignUtilsTest {

    @Test
    void sha1MatchesPublishedVector() {
        // FIPS 180 test vector for "abc"
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHAUtils.sha("abc"));
        // Both SHA-1 helpers must produce the same hex string for the same text.
        assertEquals(SHAUtils.sha("jsapi_ticket=t&noncestr=n"), TransferUtil.sha1("jsapi_ticket=t&noncestr=n"));
    }

    /**
     * hmacSHA256 takes the message bytes first and the key bytes second.
     */
    @Test
    void hmacSha256MatchesRfc4231() {
        // RFC 4231 test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                ShaSignUtils.hmacSHA256("what do ya want for nothing?".getBytes(StandardCharsets.UTF_8),
                        "Jefe".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void signTextIsSortedByKey() {
        // The pairs come back sorted by key and joined as key=value with &, whatever order they
        // were given in.
        String text = KeyValueUtils.arrayAscToString(Arrays.asList(new KeyValuePair("timeStamp", "1700000000000"),
                new KeyValuePair("accountId", "100"), new KeyValuePair("tenantid", "demo")));
        assertEquals("accountId=100&tenantid=demo&timeStamp=1700000000000", text);
    }
}
