// Stand-in for the host platform: LTPA token settings of a data center.
package kd.bos.dc.mc.tenant;

public class LptaParameter {

    private final String secret;
    private final String expiration;
    private final String isLMBCSEncode;

    public LptaParameter(String secret, String expiration, String isLMBCSEncode) {
        this.secret = secret;
        this.expiration = expiration;
        this.isLMBCSEncode = isLMBCSEncode;
    }

    public String getSecret() {
        return secret;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getIsLMBCSEncode() {
        return isLMBCSEncode;
    }
}
