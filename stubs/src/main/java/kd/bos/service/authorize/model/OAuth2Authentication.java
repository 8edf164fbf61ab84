// Stand-in for the host platform: an access token presented for an account.
package kd.bos.service.authorize.model;

public class OAuth2Authentication {

    private final String accountId;
    private final AccessTokenInfo token;

    public OAuth2Authentication(String accountId, AccessTokenInfo token) {
        this.accountId = accountId;
        this.token = token;
    }

    public String getAccountId() {
        return accountId;
    }

    public AccessTokenInfo getToken() {
        return token;
    }
}
