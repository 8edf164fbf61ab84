/*
 * String constants that name user fields: the KEY_USER_* group holds f-prefixed field names plus
 * two database keys, and the *_PROPERTY group holds property names without the prefix. Several
 * values repeat across or within groups, so two constants can address the same map entry.
 */
package kd.bos.login.user;

public final class UserKey {
	// 用户详细信息常量
	public static final String KEY_USER_SUCCESS = "success";
	/**
	 * Most values in this group carry the f prefix, which the *_PROPERTY values below drop.
	 */
	public static final String KEY_USER_ID= "fid";
	public static final String KEY_USER_OPENID = "fopenid";
	public static final String KEY_USER_UID = "fuid";
	public static final String KEY_USER_EID = "feid";
	public static final String KEY_USER_TRUENAME = "ftruename";
	public static final String KEY_USER_PHONE = "fphone";
	public static final String KEY_USER_AVATAR = "favatar";
	public static final String KEY_USER_ORGID = "forgid";
	/**
	 * These two keys name database connection settings, not user fields, even though they sit in
	 * this group.
	 */
	public static final String KEY_DB_DRIVER = "db_driver";
	public static final String KEY_DB_URL = "db_url";
	/**
	 * Same value as USER_USERTYPE_PROPERTY, and unlike its neighbours it has no f prefix.
	 */
	public static final String KEY_USER_TYPE = "userType";
	public static final String KEY_USER_ISACTIVED = "fisactived";
	public static final String KEY_USER_ISREGISTED = "fisregisted";
	public static final String KEY_USER_LASTLOGINIP = "flastloginip";
	public static final String KEY_USER_LASTLOGINTIME = "flastlogintime";
	public static final String KEY_USER_ENABLE = "fenable";
	/**
	 * Same value as KEY_USER_PHONE, so both constants read and write one entry.
	 */
	public static final String KEY_USER_MOBILE = "fphone";
	public static final String KEY_USER_EMAIL = "femail";
	public static final String KEY_USER_USERNAME = "fusername";
	public static final String KEY_USER_ISACCOUNT = "fisaccount";
	public static final String KEY_USER_PSWSTRATEGYID = "fpswstrategyid";
	public static final String KEY_USER_BIZPARTNERID = "fbizpartnerid";
	public static final String KEY_USER_ISFORBIDDEN = "fisforbidden";
	
	
	/**
	 * UserService reads USER_PHONE_PROPERTY and USER_USERNAME_PROPERTY from the map that
	 * LoginUserService.getUserInfo returns.
	 */
	public static final String USER_PHONE_PROPERTY = "phone";
	public static final String USER_EID_PROPERTY = "eid";
	public static final String USER_ID_PROPERTY = "id";
	/**
	 * Unlike the rest of this group it keeps the f prefix and equals KEY_USER_UID.
	 */
	public static final String USER_UID_PROPERTY = "fuid";
	public static final String USER_NAME_PROPERTY = "name";
	public static final String USER_USERTYPE_PROPERTY = "userType";
	public static final String USER_ISREGISTED_PROPERTY = "isregisted";
	public static final String USER_PSWSTRATEGY_PROPERTY = "pswstrategy";
	public static final String USER_ISACTIVED_PROPERTY = "isactived";
	public static final String USER_ENABLE_PROPERTY = "enable";
	public static final String USER_EMAIL_PROPERTY = "email";
	public static final String USER_USERNAME_PROPERTY = "username";
	public static final String USER_NUMBER_PROPERTY = "number";
	public static final String USER_USEROPENID_PROPERTY = "useropenid";
	public static final String USER_BIZPARTNERID_PROPERTY = "bizpartnerId";
	public static final String USER_DEFAULTORGID_PROPERTY = "defaultOrgId";
	
	

	/**
	 * Password and lock-state property names, kept apart from the profile properties above.
	 */
	public static final String USER_PASSWORD_PROPERTY = "password";
	public static final String USER_PSWHISSTR_PROPERTY = "pswhisstr";
	public static final String USER_ISFORBIDDEN_PROPERTY = "isforbidden";
	public static final String USER_PSWEFFECTIVEDATE_PROPERTY = "psweffectivedate";
	public static final String USER_ISLOCKED_PROPERTY = "islocked";
	public static final String USER_ERRCOUNT_PROPERTY = "errcount";
}
