/*
 * Signs a request the OAuth 1.0 way and returns the Authorization header text.
 * generateAuthorizationHeader collects the protocol parameters in a sorted map and merges them
 * with the form parameters and the URL's query into one encoded, sorted list. It builds the base
 * string from the upper-cased method, normalizeUrl's form of the URL and that list. The HMAC-SHA1
 * result is added to the same map, which is then rendered as the header.
 */
package kd.bos.login.utils.oauth2;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.login.utils.OAuth2Encrypter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * OAuth 1.0 (RFC 5849) Authorization header signed with HMAC-SHA1. The signature base string is
 * METHOD&amp;url&amp;params, params being the oauth_* values, the url's query and the given form
 * parameters, percent-encoded and sorted; the key is consumerSecret&amp;tokenSecret.
 */
public class OAuth2EncrypterImpl implements OAuth2Encrypter {

    private static final String HMAC_SHA1 = "HMAC-SHA1";

    @Override
    public String generateAuthorizationHeader(String consumerKey, String consumerSecret, String signatureMethod,
            long timestamp, String nonce, float version, String token, String tokenSecret, String verifier,
            String url, Map<String, Object> params, String httpMethod) {
        // A null method means HMAC-SHA1; any other name, in any letter case, is refused.
        String method = signatureMethod == null ? HMAC_SHA1 : signatureMethod;
        if (!HMAC_SHA1.equalsIgnoreCase(method)) {
            throw new IllegalArgumentException("unsupported oauth_signature_method: " + method);
        }
        // A TreeMap keeps the header parameters in name order.
        Map<String, String> oauth = new TreeMap<>();
        oauth.put("oauth_consumer_key", consumerKey == null ? "" : consumerKey);
        // nonce must be non-null, since encode hands it to URLEncoder, which cannot take null.
        oauth.put("oauth_nonce", nonce);
        oauth.put("oauth_signature_method", HMAC_SHA1);
        oauth.put("oauth_timestamp", String.valueOf(timestamp));
        // The version is a float, so 1.0f is sent as "1.0".
        oauth.put("oauth_version", String.valueOf(version));
        // Token and verifier are left out entirely when null, not sent empty.
        if (token != null) {
            oauth.put("oauth_token", token);
        }
        if (verifier != null) {
            oauth.put("oauth_verifier", verifier);
        }
        URI uri = toUri(url);
        List<String[]> pairs = new ArrayList<>();
        // Names and values are encoded before sorting, so the order is that of the encoded text.
        oauth.forEach((k, v) -> pairs.add(new String[]{encode(k), encode(v)}));
        if (params != null) {
            params.forEach((k, v) -> pairs.add(new String[]{encode(k), encode(v == null ? "" : String.valueOf(v))}));
        }
        // Query pairs are decoded and then re-encoded, so they end up in the same encoding as the
        // other parameters.
        addQuery(uri.getRawQuery(), pairs);
        // Sorted by name, then by value for repeated names; duplicates are all kept.
        pairs.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
        StringJoiner normalized = new StringJoiner("&");
        pairs.forEach(p -> normalized.add(p[0] + "=" + p[1]));
        // httpMethod must be non-null; "post" becomes "POST&" + encoded URL + "&" + encoded
        // parameter string, so the "&" and "=" inside the parameter string end up as %26 and %3D.
        String baseString = httpMethod.toUpperCase(Locale.ENGLISH) + "&" + encode(normalizeUrl(uri)) + "&"
                + encode(normalized.toString());
        // The "&" is always present, so with no token secret the key is the encoded consumer
        // secret followed by "&".
        String key = encode(consumerSecret == null ? "" : consumerSecret) + "&"
                + encode(tokenSecret == null ? "" : tokenSecret);
        byte[] signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key.getBytes(StandardCharsets.UTF_8))
                .hmac(baseString.getBytes(StandardCharsets.UTF_8));
        // The signature joins the map only after signing, so it appears in the header but not in
        // the base string.
        oauth.put("oauth_signature", Base64.encodeBase64String(signature));

        StringBuilder header = new StringBuilder("OAuth ");
        oauth.forEach((k, v) -> header.append(encode(k)).append("=\"").append(encode(v)).append("\", "));
        // Drops the trailing ", " left by the last parameter.
        header.setLength(header.length() - 2);
        return header.toString();
    }

    private static URI toUri(String url) {
        try {
            // A malformed URL surfaces as IllegalArgumentException, with the parse error as its
            // cause.
            return new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("invalid url: " + url, e);
        }
    }

    /**
     * scheme://host[:port]/path, lower-case scheme and host, default ports left out.
     */
    private static String normalizeUrl(URI uri) {
        // The URL must be absolute, because getScheme and getHost are dereferenced directly.
        String scheme = uri.getScheme().toLowerCase(Locale.ENGLISH);
        int port = uri.getPort();
        boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80)
                || ("https".equals(scheme) && port == 443);
        // An empty path becomes "/", and the query and fragment are not part of the result.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ENGLISH) + (defaultPort ? "" : ":" + port) + path;
    }

    private static void addQuery(String rawQuery, List<String[]> pairs) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            // A pair without "=" gets an empty value; for example, "a=1&b" yields (a, 1) and (b,
            // "").
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.add(new String[]{encode(decode(name)), encode(decode(value))});
        }
    }

    /**
     * RFC 3986 percent-encoding: only A-Z a-z 0-9 - . _ ~ stay as they are.
     */
    private static String encode(String value) {
        try {
            // URLEncoder does form encoding, so the replacements turn its "+" for a space into
            // %20, encode "*" and restore "~"; for example, "a b*~" becomes "a%20b%2A~".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            // Form decoding also turns "+" into a space.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
