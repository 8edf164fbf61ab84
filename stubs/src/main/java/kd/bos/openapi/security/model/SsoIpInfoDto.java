// Stand-in for the host platform: a trusted address (host or host:port) of a third-party app, for SSO redirects.
package kd.bos.openapi.security.model;

public class SsoIpInfoDto {

    private final String domainIp;

    public SsoIpInfoDto(String domainIp) {
        this.domainIp = domainIp;
    }

    public String getDomainIp() {
        return domainIp;
    }
}
