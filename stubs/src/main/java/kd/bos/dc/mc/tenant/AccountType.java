// Stand-in for the host platform: the user source types of a data center, by code.
package kd.bos.dc.mc.tenant;

public enum AccountType {

    YzjPublicCloud("0"), YzjPrivateCloud("1"), SelfCreate("2"), ThridParty("3");

    private final String code;

    AccountType(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }

    /** The type with this code, else the given default. */
    public static AccountType getTypeByString(String code, AccountType defaultType) {
        for (AccountType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return defaultType;
    }
}
