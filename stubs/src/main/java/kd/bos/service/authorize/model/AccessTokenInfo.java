// Stand-in for the host platform: an open-API access token (token, type, expiry in epoch millis).
package kd.bos.service.authorize.model;

public class AccessTokenInfo {

    private String token;
    private String tokenType;
    private long expires;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }
}
