// Stand-in for the host platform: the open-API authentication types (OpenApiAuth=2 signature digest, 3 JWT).
package kd.bos.service.authorize.model;

public enum AuthTypeEnum {

    AUTH_DIGEST("2"), AUTH_JWT("3");

    private final String id;

    AuthTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static boolean isValid(String id) {
        for (AuthTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
