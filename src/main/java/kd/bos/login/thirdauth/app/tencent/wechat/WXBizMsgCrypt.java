/*
 * Checks and decrypts WeCom callback payloads. An instance holds the token, the decoded AES key
 * and the expected receiveId. VerifyURL and DecryptMsg both check the SHA-1 signature over the
 * ciphertext before decrypting. DecryptMsg first extracts the ciphertext from the Encrypt element
 * through XMLParse. Every failure is a GeneralSecurityException; signature and receiveId
 * mismatches use the SignatureException subclass.
 */
package kd.bos.login.thirdauth.app.tencent.wechat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 企业微信回调消息的验签与解密。
 * <p>签名：token、timestamp、nonce、密文四个串按字典序排序后拼接，取 SHA-1 小写十六进制。
 * 密文：Base64(AES-256-CBC(random(16) + 消息长度(4字节网络序) + 消息 + receiveId))，
 * 密钥为 Base64(EncodingAESKey + "=")，IV 取密钥前 16 字节，按 32 字节块做 PKCS#7 补位。</p>
 */
public class WXBizMsgCrypt {

    /**
     * This limits valid padding counts to 1 through 32.
     */
    private static final int BLOCK_SIZE = 32;

    private final String token;

    private final byte[] aesKey;

    private final String receiveId;

    /**
     * @param token 回调配置的 Token
     * @param encodingAesKey 回调配置的 EncodingAESKey（43 位）
     * @param receiveId 企业 ID 或套件 ID；为空时不校验密文中的 receiveId
     */
    public WXBizMsgCrypt(String token, String encodingAesKey, String receiveId) throws InvalidKeyException {
        // 43 Base64 characters plus the appended "=" make 44, which decode to exactly 32 bytes,
        // giving a 256-bit AES key.
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new InvalidKeyException("EncodingAESKey must be 43 characters");
        }
        this.token = token;
        this.aesKey = Base64.decodeBase64(encodingAesKey + "=");
        this.receiveId = receiveId;
    }

    /**
     * 校验回调地址：验签后返回 echostr 解密得到的明文，由回调接口原样输出。
     */
    public String VerifyURL(String msgSignature, String timeStamp, String nonce, String echoStr)
            throws GeneralSecurityException {
        checkSignature(msgSignature, timeStamp, nonce, echoStr);
        return decrypt(echoStr);
    }

    /**
     * 解密推送消息：取报文中 Encrypt 元素的密文，验签后返回明文 XML。
     */
    public String DecryptMsg(String msgSignature, String timeStamp, String nonce, String postData)
            throws GeneralSecurityException {
        String encrypt;
        try {
            Element root = XMLParse.getDocumentElement(postData);
            NodeList nodes = root.getElementsByTagName("Encrypt");
            if (nodes.getLength() == 0) {
                // Thrown inside the try but rethrown unchanged by the first catch, so it is not
                // rewrapped as "invalid message xml".
                throw new GeneralSecurityException("Encrypt element missing");
            }
            // Only the first Encrypt element is used.
            encrypt = nodes.item(0).getTextContent();
        } catch (GeneralSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new GeneralSecurityException("invalid message xml", e);
        }
        // The signature covers the ciphertext text as received, so a tampered payload is rejected
        // before any decryption runs.
        checkSignature(msgSignature, timeStamp, nonce, encrypt);
        return decrypt(encrypt);
    }

    private void checkSignature(String msgSignature, String timeStamp, String nonce, String encrypt)
            throws SignatureException {
        // Nulls become empty strings so that sort and join never see null. Sorting with
        // String.compareTo makes the digest independent of argument order.
        String[] parts = {nvl(token), nvl(timeStamp), nvl(nonce), nvl(encrypt)};
        Arrays.sort(parts);
        String expected = DigestUtils.sha1Hex(String.join("", parts).getBytes(StandardCharsets.UTF_8));
        // MessageDigest.isEqual does not stop at the first differing byte. The expected value is
        // lowercase hex, so an uppercase signature fails.
        if (msgSignature == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                msgSignature.getBytes(StandardCharsets.UTF_8))) {
            throw new SignatureException("msg_signature mismatch");
        }
    }

    private String decrypt(String encrypted) throws GeneralSecurityException {
        byte[] plain;
        try {
            // NoPadding is used because padding is stripped by hand with the 32-byte block rule,
            // which the JCE's 16-byte PKCS5 padding would not accept.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
            // Base64 decoding errors and wrong-length input surface here and are wrapped with the
            // cipher errors.
            plain = cipher.doFinal(Base64.decodeBase64(encrypted));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new GeneralSecurityException("decrypt failed", e);
        }
        // The last byte, read unsigned, is the pad count. For example, with a 64-byte plaintext
        // ending in 12, content is bytes 16 to 51, which is 36 bytes.
        int pad = plain.length == 0 ? 0 : plain[plain.length - 1] & 0xff;
        // Requiring at least 20 + pad bytes guarantees the 16 random bytes and the 4-byte length
        // survive the copy below.
        if (pad < 1 || pad > BLOCK_SIZE || plain.length < 20 + pad) {
            throw new GeneralSecurityException("bad padding");
        }
        byte[] content = Arrays.copyOfRange(plain, 16, plain.length - pad);
        // ByteBuffer reads big-endian by default, which is network byte order.
        int msgLen = ByteBuffer.wrap(content, 0, 4).getInt();
        // This check keeps both reads below inside content. For example, with 36 content bytes and
        // msgLen 20, msg is bytes 4 to 23 and receiveId is the remaining 12 bytes.
        if (msgLen < 0 || msgLen > content.length - 4) {
            throw new GeneralSecurityException("bad message length");
        }
        String msg = new String(content, 4, msgLen, StandardCharsets.UTF_8);
        String fromReceiveId = new String(content, 4 + msgLen, content.length - 4 - msgLen, StandardCharsets.UTF_8);
        if (receiveId != null && !receiveId.isEmpty() && !receiveId.equals(fromReceiveId)) {
            throw new SignatureException("receiveId mismatch");
        }
        return msg;
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }
}
