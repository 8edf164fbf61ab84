/*
 * Builds callback messages the way the sending side does and feeds them to WXBizMsgCrypt: a framed
 * payload is encrypted with AES-CBC and signed with SHA-1 over sorted fields. DecryptMsg takes the
 * signature, timestamp, nonce and the XML post holding the Encrypt element. VerifyURL takes the
 * encrypted echo string directly. The helpers and the constructor must share key, token and
 * receiver id.
 */
package kd.bos.login.thirdauth.app.tencent.wechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

/**
 * 企业微信回调：按协议加密并签名的报文须能验签解密，篡改的签名或他人的 receiveId 须被拒绝。
 */
class WXBizMsgCryptTest {

    private static final String TOKEN = "QDG6eK";
    private static final String CORP_ID = "wx5823bf96d3bd56c7";
    private static final byte[] KEY = new byte[32];
    private static final String AES_KEY;

    static {
        for (int i = 0; i < KEY.length; i++) {
            KEY[i] = (byte) (i * 7 + 3);
        }
        // 32 bytes encode to 44 Base64 characters ending in one '=' pad; keeping 43 drops that pad
        // and gives the form passed to WXBizMsgCrypt.
        AES_KEY = Base64.encodeBase64String(KEY).substring(0, 43);
    }

    @Test
    void decryptsSignedMessage() throws Exception {
        String msg = "<xml><InfoType>suite_ticket</InfoType><Content>企业微信</Content></xml>";
        String encrypt = encrypt(msg, CORP_ID);
        String post = "<xml><ToUserName><![CDATA[" + CORP_ID + "]]></ToUserName><Encrypt><![CDATA[" + encrypt
                + "]]></Encrypt></xml>";
        WXBizMsgCrypt crypt = new WXBizMsgCrypt(TOKEN, AES_KEY, CORP_ID);

        assertEquals(msg, crypt.DecryptMsg(sign("1409659813", "1372623149", encrypt), "1409659813", "1372623149", post));
        // The signature is made with a different nonce from the one passed, so the two signatures
        // disagree.
        assertThrows(SignatureException.class,
                () -> crypt.DecryptMsg(sign("1409659813", "other", encrypt), "1409659813", "1372623149", post));
    }

    @Test
    void verifiesUrlEchoOnlyForOwnReceiver() throws Exception {
        String echo = encrypt("4930393243", CORP_ID);
        String signature = sign("1409659589", "263014780", echo);

        assertEquals("4930393243",
                new WXBizMsgCrypt(TOKEN, AES_KEY, CORP_ID).VerifyURL(signature, "1409659589", "263014780", echo));
        // Decryption works with the same key, but the receiver id inside the payload is not
        // another-corp, and the test expects a SignatureException.
        assertThrows(SignatureException.class, () -> new WXBizMsgCrypt(TOKEN, AES_KEY, "another-corp")
                .VerifyURL(signature, "1409659589", "263014780", echo));
    }

    private static String sign(String timestamp, String nonce, String encrypt) {
        String[] parts = {TOKEN, timestamp, nonce, encrypt};
        // The four fields are sorted as strings before joining, so the signature does not depend
        // on argument order.
        Arrays.sort(parts);
        return DigestUtils.sha1Hex(String.join("", parts));
    }

    private static String encrypt(String msg, String receiveId) throws Exception {
        byte[] body = msg.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("aBcDeFgHiJkLmNoP".getBytes(StandardCharsets.US_ASCII));
        // The frame is 16 leading bytes, then the body length as a 4-byte big-endian int, then the
        // body, then the receiver id.
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(body);
        out.write(receiveId.getBytes(StandardCharsets.UTF_8));
        // Pads to a multiple of 32 bytes, with each pad byte holding the pad count; a length
        // already on the boundary gets a full 32 bytes. For the echo, 16 + 4 + 10 + 18 = 48 bytes,
        // so pad is 16 and the ciphertext is 64 bytes.
        int pad = 32 - out.size() % 32;
        for (int i = 0; i < pad; i++) {
            out.write(pad);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // NoPadding is used because padding was added above; the IV is the first 16 key bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(KEY, 16)));
        return Base64.encodeBase64String(cipher.doFinal(out.toByteArray()));
    }
}
