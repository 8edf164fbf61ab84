package kd.bos.login.sso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * LTPA token (Domino single sign-on). Base64 of: header 00 01 02 03, creation and expiry as 8
 * upper-case hex digits of epoch seconds, the user name bytes, and a 20-byte SHA-1 digest of all
 * the bytes before it followed by the Base64-decoded shared secret.
 */
public class LtpaToken {
    private static Log logger = LogFactory.getLog(LtpaToken.class);
    private static final byte[] HEADER = {0, 1, 2, 3};
    private static final int DATE_LENGTH = 8;
    private static final int DIGEST_LENGTH = 20;
    private static final int FIXED_LENGTH = HEADER.length + DATE_LENGTH * 2 + DIGEST_LENGTH;

    private byte[] header;
    private byte[] creation;
    private byte[] expires;
    private byte[] user;
    private byte[] digest;
    private String rawToken;

    public LtpaToken() {
    }

    /**
     * Parses an encoded token; a token that is not Base64 of the layout above leaves every part
     * empty, so it never validates.
     */
    public LtpaToken(String token) {
        this.rawToken = token;
        byte[] decoded = token == null ? new byte[0] : Base64.decodeBase64(token);
        if (decoded.length < FIXED_LENGTH) {
            logger.info("LTPA token is too short to parse");
            return;
        }
        int pos = 0;
        header = Arrays.copyOfRange(decoded, pos, pos += HEADER.length);
        creation = Arrays.copyOfRange(decoded, pos, pos += DATE_LENGTH);
        expires = Arrays.copyOfRange(decoded, pos, pos += DATE_LENGTH);
        user = Arrays.copyOfRange(decoded, pos, decoded.length - DIGEST_LENGTH);
        digest = Arrays.copyOfRange(decoded, decoded.length - DIGEST_LENGTH, decoded.length);
    }

    /**
     * Undoes URL encoding of a token taken from a cookie or query string ("%2B" or a "+" turned
     * into a space); a token already plain comes back unchanged, so this may run more than once.
     */
    public static String decodeToken(String token) {
        if (token == null) {
            return null;
        }
        String result = StringUtils.strip(token.trim(), "\"");
        if (result.indexOf('%') >= 0) {
            try {
                result = URLDecoder.decode(result, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                logger.info("LTPA token is not URL encoded: " + e.getMessage());
            }
        }
        return result.replace(' ', '+');
    }

    /**
     * True when the digest matches the secret (Base64) and now lies between creation and expiry.
     */
    public boolean isValid(String secret) {
        if (StringUtils.isBlank(secret) || digest == null || !Arrays.equals(HEADER, header)) {
            return false;
        }
        MessageDigest md = getMessageDigest();
        md.update(header);
        md.update(creation);
        md.update(expires);
        md.update(user);
        byte[] expected = md.digest(Base64.decodeBase64(secret));
        if (!MessageDigest.isEqual(expected, digest)) {
            logger.info("LTPA token digest does not match");
            return false;
        }
        long now = System.currentTimeMillis();
        Long from = toMillis(creation);
        Long to = toMillis(expires);
        if (from == null || to == null || now < from || now > to) {
            logger.info("LTPA token is out of its valid time");
            return false;
        }
        return true;
    }

    /**
     * The user name: UTF-8 when the bytes are UTF-8, otherwise LMBCS local-group text; null for an
     * unparsed token.
     */
    public String getUsername() {
        if (user == null) {
            return null;
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(user)).toString();
        } catch (CharacterCodingException e) {
            return new String(user, Charset.forName("GBK"));
        }
    }

    public MessageDigest getMessageDigest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Long toMillis(byte[] hexSeconds) {
        try {
            return Long.parseLong(new String(hexSeconds, StandardCharsets.US_ASCII), 16) * 1000L;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public byte[] getHeader() {
        return header;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public byte[] getCreation() {
        return creation;
    }

    public void setCreation(byte[] creation) {
        this.creation = creation;
    }

    public byte[] getExpires() {
        return expires;
    }

    public void setExpires(byte[] expires) {
        this.expires = expires;
    }

    public byte[] getUser() {
        return user;
    }

    public void setUser(byte[] user) {
        this.user = user;
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    /**
     * The encoded token as it was given to the parsing constructor.
     */
    @Override
    public String toString() {
        return rawToken;
    }
}
