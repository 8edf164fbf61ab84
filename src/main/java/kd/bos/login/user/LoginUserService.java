/*
 * Every user lookup goes through findUser. It appends a WHERE fragment to one fixed select that
 * joins t_sec_user and t_sec_user_u and takes the lowest position department as forgid. It binds
 * the same value to every placeholder and maps the first row into a string map. lookup strips the
 * password hash, while prove uses the hash for its check and then drops it from its result.
 * Updates go through execute. queryRow and execute open a connection from the account's tenant
 * database info, close it in finally, and wrap any failure in a KDException. getUserList alone
 * queries bos_user through the ORM.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.AdminUtils;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 业务用户（t_sec_user 与登录信息 t_sec_user_u，实体 bos_user）的查询、密码校验与登录信息更新，直接按账套数据库 JDBC 访问，
 * 与管控中心的 MCLoginUserService 同一形式。
 * 按登录名（手机、邮箱、用户名）查找只返回已启用的用户；按 id、openid、云之家 uid、工号查找不区分启用状态，由调用方检查 fenable。
 * 查不到时返回空 Map（不是 null），找到时 success 为 "1"。姓名不分语言存放，lang 参数不影响结果。
 */
public class LoginUserService {
    private static Log logger = LogFactory.getLog(LoginUserService.class);

    private static final String USER_SELECT = "select u.fid, u.fnumber, u.ftruename, s.fusername, u.fphone, u.femail, u.fenable,"
            + " u.fuid, u.fopenid, u.fusertype, s.fisactived, s.fisforbidden, s.fpswstrategyid, u.fbizpartnerid, s.fpassword,"
            + " s.flastloginip, s.flastlogintime,"
            + " (select min(p.fdptid) from t_sec_userposition p where p.fid = u.fid) forgid"
            + " from t_sec_user u left join t_sec_user_u s on s.fid = u.fid where ";
    private static final String ENABLED = " and u.fenable = '1'";
    private static final String PHONE = "u.fphone = ?";
    private static final String EMAIL = "u.femail = ?";
    private static final String USERNAME = "s.fusername = ?";
    /**
     * The parentheses make the appended ENABLED condition restrict all three alternatives. Without
     * them, it would bind only to the username test.
     */
    private static final String LOGIN_NAME = "(u.fphone = ? or u.femail = ? or s.fusername = ?)";
    private static final String DEFAULT_PROPERTIES = "id,number,name,truename,username,phone,email,enable,isforbidden,isactived,userType,pswhisstr";

    public static Map<String, String> getErpUserInfo(Account account, long yzjUid, String lang) {
        // The uid is converted to text, so the fuid column is compared against a string parameter.
        return lookup(account, "u.fuid = ?", String.valueOf(yzjUid), false);
    }

    public static Map<String, String> getErpUserInfo(Account account, String openId, String lang) {
        return lookup(account, "u.fopenid = ?", openId, false);
    }

    public static Map<String, String> getErpUserInfoByUserId(Account account, String userId, String lang) {
        return lookup(account, "u.fid = ?", userId, false);
    }

    public static Map<String, String> getErpUserInfoByNumber(Account account, String number, String lang) {
        return lookup(account, "u.fnumber = ?", number, false);
    }

    /** 管理员（AdminUtils 名单）以用户名代替手机号，如短信登录时输入 administrator。 */
    public static Map<String, String> getErpUserInfoByPhone(Account account, String phone, String lang) {
        // When the input is on the admin list, the username column is searched instead. The
        // enabled-only filter still applies.
        return lookup(account, AdminUtils.getAdminList().contains(phone) ? USERNAME : PHONE, phone, true);
    }

    public static Map<String, String> getErpUserInfoByEmail(Account account, String email, String lang) {
        return lookup(account, EMAIL, email, true);
    }

    public static Map<String, String> getErpUserInfoByUserName(Account account, String userName, String lang) {
        return lookup(account, USERNAME, userName, true);
    }

    public static boolean isValidUserInfo(Map<String, String> userInfo) {
        // Requires both success "1" and a non-empty id, so the empty map from a failed lookup is
        // invalid.
        return userInfo != null && "1".equals(userInfo.get(UserKey.KEY_USER_SUCCESS))
                && kd.bos.util.StringUtils.isNotEmpty(userInfo.get(UserKey.KEY_USER_ID));
    }

    public static Map<String, String> proveErpUserPassword(Account account, String phone, String password) {
        // findUser is called directly so the stored hash is still present for prove. Because the
        // lookup is enabled-only, a disabled user also ends with success "0".
        return prove(findUser(account, PHONE, phone, true), password);
    }

    public static Map<String, String> proveErpUserPasswordByEmail(Account account, String email, String password) {
        return prove(findUser(account, EMAIL, email, true), password);
    }

    public static Map<String, String> proveErpUserPasswordByUserName(Account account, String userName, String password) {
        return prove(findUser(account, USERNAME, userName, true), password);
    }

    /**
     * 密码以 PasswordEncryptUtil.getEncryptePasswordWithSalt(明文, LoginUtils.getCorrectUserIDSalt(fid)) 的形式存于 fpassword，
     * 与重置密码（ResetPasswordAction）写入的形式相同。未找到、被禁用或密码不符时 success 均为 "0"。
     */
    private static Map<String, String> prove(Map<String, String> userInfo, String password) {
        // The copy lets the hash be removed from the returned map while the checks still read
        // userInfo. findUser never returns null, so an empty map simply fails isValidUserInfo.
        Map<String, String> result = new HashMap<>(userInfo);
        String stored = result.remove(UserKey.USER_PASSWORD_PROPERTY);
        boolean ok = isValidUserInfo(userInfo) && password != null && stored != null
                && !"1".equals(userInfo.get(UserKey.KEY_USER_ISFORBIDDEN))
                && PasswordEncryptUtil.checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(userInfo.get(UserKey.KEY_USER_ID)), password, stored);
        result.put(UserKey.KEY_USER_SUCCESS, ok ? "1" : "0");
        return result;
    }

    /**
     * 激活、找回密码时按手机号或邮箱取用户（不区分启用状态），键为属性名（username、truename、usertype、isactived…）；
     * 查不到返回 null。
     */
    public static Map<String, String> getUserInfo(Account account, String phoneOrEmail) {
        // Both placeholders get the same value. If one user has it as a phone number and another
        // as an email, only the first row returned is used.
        Map<String, String> user = lookup(account, "(u.fphone = ? or u.femail = ?)", phoneOrEmail, false);
        if (user.isEmpty()) {
            return null;
        }
        Map<String, String> result = new HashMap<>(16);
        result.put("success", "1");
        result.put("fid", user.get("fid"));
        result.put("id", user.get("fid"));
        result.put("username", user.get("fusername"));
        result.put("truename", user.get("ftruename"));
        result.put("usertype", user.get(UserKey.KEY_USER_TYPE));
        result.put("isactived", user.get("fisactived"));
        result.put("phone", user.get("fphone"));
        result.put("email", user.get("femail"));
        return result;
    }

    /** 按手机号、邮箱或用户名判断用户是否存在（不区分启用状态）。 */
    public static boolean checkUserExisting(String tenantId, String accountId, String userName) {
        // The account is resolved from the ids here, unlike the other methods, which receive an
        // Account.
        Account account = AccountUtils.getCorrectAccount(accountId, tenantId);
        return !lookup(account, LOGIN_NAME, userName, false).isEmpty();
    }

    /** 名称按调用处保留：存在该手机号/邮箱/用户名的用户但已被禁用时返回 true。 */
    public static boolean checkUserEnable(Account account, String userName) {
        Map<String, String> user = lookup(account, LOGIN_NAME, userName, false);
        // Returns false both when no user exists and when the user is enabled.
        return !user.isEmpty() && !"1".equals(user.get(UserKey.KEY_USER_ENABLE));
    }

    /** 返回用户类型编码（fusertype，"1" 为职员），用户不存在时为 null。 */
    public static String checkUserType(Account account, String userName) {
        // The lookup is enabled-only, so a disabled user yields null just as a missing one does.
        return lookup(account, LOGIN_NAME, userName, true).get(UserKey.KEY_USER_TYPE);
    }

    public static DynamicObject[] getUserList(String value, UserProperType type, boolean includeDisabled) {
        return getUserList(value, type, DEFAULT_PROPERTIES, includeDisabled);
    }

    /**
     * 按当前请求上下文的账套查询 bos_user；includeDisabled 为 false 时只取已启用的用户。无匹配时返回 null。
     */
    public static DynamicObject[] getUserList(String value, UserProperType type, String selectProperties, boolean includeDisabled) {
        QFilter filter;
        switch (type) {
            case Mobile:
                filter = new QFilter("phone", "=", value);
                break;
            case Email:
                filter = new QFilter("email", "=", value);
                break;
            case UserName:
                filter = new QFilter("username", "=", value);
                break;
            case WorkerNumber:
                filter = new QFilter("number", "=", value);
                break;
            case UserId:
                // A non-numeric value makes Long.valueOf throw NumberFormatException.
                filter = new QFilter("id", "=", Long.valueOf(value));
                break;
            // Any other type gives null, the same as no match. A null type makes the switch throw
            // NullPointerException.
            default:
                return null;
        }
        QFilter[] filters = includeDisabled ? new QFilter[] {filter} : new QFilter[] {filter, new QFilter("enable", "=", "1")};
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", selectProperties, filters);
        return users == null || users.length == 0 ? null : users;
    }

    public static void updateErpUserInfoByEmail(Account account, String email, String uid) {
        // Every row with that email is updated, not just one.
        execute(account, "update t_sec_user set fuid = ? where femail = ?", uid, email);
    }

    public static void updateErpUserInfoByPhone(Account account, String phone, String uid) {
        execute(account, "update t_sec_user set fuid = ? where fphone = ?", uid, phone);
    }

    public static void updateUserLoginIpByUserId(HttpServletRequest request, Account account, long userId) {
        // The time is taken from this server's clock and bound as a Timestamp.
        execute(account, "update t_sec_user_u set flastloginip = ?, flastlogintime = ? where fid = ?",
                NetAddressUtils.getRemoteHost(request), new Timestamp(System.currentTimeMillis()), userId);
    }

    /** 用户信息不带密码。 */
    private static Map<String, String> lookup(Account account, String where, String value, boolean enabledOnly) {
        Map<String, String> user = findUser(account, where, value, enabledOnly);
        // Removing the hash here keeps it out of every public lookup result.
        user.remove(UserKey.USER_PASSWORD_PROPERTY);
        return user;
    }

    /** 每个 "?" 都绑定同一个 value；enabledOnly 时附加启用条件。只取第一行。 */
    private static Map<String, String> findUser(Account account, String where, String value, boolean enabledOnly) {
        Map<String, String> user = new HashMap<>(32);
        // A null or empty value returns the empty map without querying, so callers see it as "not
        // found".
        if (kd.bos.util.StringUtils.isEmpty(value)) {
            return user;
        }
        // Counts the "?" characters in the fragment. For example, LOGIN_NAME has three, so the
        // value is bound three times. ENABLED has no placeholders, so counting only the fragment
        // is enough.
        int count = where.length() - where.replace("?", "").length();
        Map<String, Object> row = queryRow(account, USER_SELECT + where + (enabledOnly ? ENABLED : ""),
                Collections.nCopies(count, value).toArray());
        if (!row.isEmpty()) {
            // Only non-null columns are copied, so a missing key means the column was NULL.
            for (String column : new String[] {"fid", "fnumber", "ftruename", "fusername", "fphone", "femail", "fenable",
                    "fuid", "fopenid", "fisactived", "fisforbidden", "fpswstrategyid", "fbizpartnerid", "flastloginip",
                    "flastlogintime"}) {
                if (row.get(column) != null) {
                    user.put(column, row.get(column).toString());
                }
            }
            user.put(UserKey.USER_PASSWORD_PROPERTY, (String) row.get("fpassword"));
            user.put("userid", user.get("fid"));
            user.put(UserKey.KEY_USER_TYPE, row.get("fusertype") == null ? null : row.get("fusertype").toString());
            // A user with no position rows gets forgid "0" rather than a missing key.
            user.put(UserKey.KEY_USER_ORGID, row.get("forgid") == null ? "0" : row.get("forgid").toString());
            user.put(UserKey.KEY_USER_SUCCESS, "1");
        }
        return user;
    }

    /** 第一行，键为小写列名；无结果时为空 Map。 */
    static Map<String, Object> queryRow(Account account, String sql, Object... params) {
        // Labels are lowercased with Locale.ENGLISH so keys like fid match regardless of database
        // case or the default locale.
        Map<String, Object> row = new HashMap<>(32);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection(account);
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            // Only the first row is read, and any others are ignored.
            if (rs.next()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ENGLISH), rs.getObject(i));
                }
            }
        } catch (Exception e) {
            // Any exception, including the KDException from getConnection, is rewrapped as
            // sQLConnection.
            throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        } finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return row;
    }

    static void execute(Account account, String sql, Object... params) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection(account);
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            // Unlike queryRow, execute logs the failure before rethrowing it.
            logger.error(e);
            throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        } finally {
            SQLUtils.cleanup(stmt, conn);
        }
    }

    static Connection getConnection(Account account) throws Exception {
        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
        // This configNotFound exception is raised inside the callers' try blocks, so it reaches
        // their callers rewrapped as sQLConnection.
        if (dataBaseProperties == null) {
            throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
        }
        return MCDBUtil.getConnection(account, dataBaseProperties);
    }
}
