// Stand-in for the host platform: a tenant as the data-centre lookups return it.
package kd.bos.tenant;

public class TenantInfo {

    private String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
