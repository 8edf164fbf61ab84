/*
 * Maps the string codes "0" to "4" of the account systems to constants; toString returns the code,
 * and both lookups compare it with the input and fall back to a default when nothing matches.
 */
package kd.bos.login.emun;

/** 
 * @description 用户体系

 */
public enum AccountType {
	/**公有云*/
	YzjPublicCloud("0"),
	
	/**私有云*/
	YzjPrivateCloud("1"),
	
	/**自建*/
	SelfCreate("2"),
	
	/**第三方帐号*/
	ThridParty("3"),
	
	/**LDAP帐号*/
	LDAP("4");

	String code;

	AccountType(String code) {
		this.code = code;
	}

	public String toString() {
		return code;
	}
	
	/**
	 * An unknown or null code gives SelfCreate; e.g. "4" gives LDAP, "9" gives SelfCreate.
	 */
	public static AccountType getTypeByString(String type){
		AccountType defaultType = SelfCreate;
		AccountType[] types = AccountType.values();
		for (AccountType accountType : types) {
			if (accountType.toString().equals(type)) {
				defaultType = accountType;
				break;
			}
		}

		return defaultType;
	}
	/**
	 * Same lookup, but the caller chooses the fallback.
	 */
	public static AccountType getTypeByString(String type,AccountType defaultType){
		AccountType defaultType_ = defaultType;
		AccountType[] types = AccountType.values();
		for (AccountType accountType : types) {
			if (accountType.toString().equals(type)) {
				defaultType_ = accountType;
				break;
			}
		}

		return defaultType_;
	}
}
