/*
 * Resolves a user's password strategy row and applies it at login and password change: strength
 * checks, reuse of recent passwords, expiry and expiry warnings, and locking after repeated
 * failures. Every strategy lookup goes through getPasswordStrategyByUserId, which takes the
 * strategy id from the user map or the user row and then reads that strategy or the default one.
 * isLocked is meant to run before the password is checked, because it also releases locks whose
 * time has passed. handleAfterLogon runs afterwards and copies the cached web wrong-password count
 * into ferrcount, fislocked and flockdate. The user row and the StrategeUtils counter are the
 * state these methods share.
 */
package kd.bos.login.user;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.PswService;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 密码策略（表 t_sec_pswstrategy，用户的 fpswstrategyid 指向其一，未指定时用 fisdefault = '1' 的默认策略）：
 * 密码强度、历史密码、有效期与到期提示、连续输错锁定、显示验证码的错误次数、登录方式。
 * 输错次数按客户端计在缓存中（StrategeUtils），同时记到用户的 ferrcount，达到 flockcount 时锁定账号 flockminutes 分钟
 * （0 表示直到重置密码或管理员解锁）。策略 Map 的键为小写列名，值按列类型（floginoptions 等为字符串）。
 */
public class PswStrategyService {
    private static Log logger = LogFactory.getLog(PswStrategyService.class);
    private static final String BOS_LOGIN = "bos-login";
    private static final String SUCCESS = "success";
    private static final String MSG = "msg";
    /**
     * Lock state and wrong-password counters are always read and cleared for the web client,
     * whatever client the login came from.
     */
    private static final String WEB = LoginClientEnum.WEB.toString();

    /**
     * The default row also matches the OR, so two rows can come back when the user has their own
     * strategy. The ORDER BY puts the exact id first. An id with no row of its own falls back to
     * the default row.
     */
    private static final String STRATEGY_SQL = "select * from t_sec_pswstrategy s where s.fid = ? or s.fisdefault = '1'"
            + " order by case when s.fid = ? then 0 else 1 end";
    /**
     * The aliases are the lowercase keys that isLocked, isPassExpired, checkPasswordWarning and
     * the history check read, so renaming one here breaks those lookups.
     */
    private static final String LOCK_INFO_SQL = "select fislocked islocked, ferrcount errcount, flockdate lockdate,"
            + " fpswstrategyid pswstrategyid, fpsweffectivedate psweffectivedate, fpswhisstr pswhisstr from t_sec_user_u where fid = ?";

    /**
     * Uses the strategy id in the map when there is one. Otherwise it looks for the user id under
     * userId, then fid, then userid, and reads the strategy id from that user's row. A null map,
     * or a map with none of these keys, gives id 0, which resolves to the default strategy.
     */
    public static Map<String, Object> getPasswordStrategyByUserId(Account account, Map<String, ?> userMap) {
        Object strategyId = userMap == null ? null : userMap.get(UserKey.KEY_USER_PSWSTRATEGYID);
        if (strategyId == null && userMap != null) {
            Object userId = userMap.get("userId") != null ? userMap.get("userId")
                    : (userMap.get("fid") != null ? userMap.get("fid") : userMap.get("userid"));
            if (userId != null) {
                // Long.valueOf on the string form accepts both numeric and string ids; text that
                // is not a number throws NumberFormatException.
                return getPasswordStrategyByUserId(account, Long.valueOf(userId.toString()));
            }
        }
        return getStrategy(account, strategyId == null ? 0L : Long.parseLong(strategyId.toString()));
    }

    public static Map<String, Object> getPasswordStrategyByUserId(Account account, Long userId) {
        // The column comes back as a Number. A missing user row or a null column gives id 0, which
        // selects the default strategy.
        Object strategyId = getLockedUserInfo(account, userId).get("pswstrategyid");
        return getStrategy(account, strategyId == null ? 0L : ((Number) strategyId).longValue());
    }

    /** 输错几次后登录页要求图形验证码，0 为不要求。 */
    public static int getVercodectrl(Account account, long userId) {
        return intOf(getPasswordStrategyByUserId(account, userId), "fvercodectrl");
    }

    public static int getVercodectrl(Account account, Map<String, Object> userMap) {
        return intOf(getPasswordStrategyByUserId(account, userMap), "fvercodectrl");
    }

    /** 用户的锁定信息：islocked、errcount、lockdate，以及 pswstrategyid、psweffectivedate、pswhisstr；用户不存在时为空 Map。 */
    public static Map<String, Object> getLockedUserInfo(Account account, long userId) {
        return LoginUserService.queryRow(account, LOCK_INFO_SQL, userId);
    }

    /** 返回 isLocked 与 message；锁定时间已过的账号在此解锁。 */
    public static Map<String, Object> isLocked(Account account, Map<String, Object> strategy, long userId) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("isLocked", false);
        result.put("message", "");
        Map<String, Object> info = getLockedUserInfo(account, userId);
        // Anything other than the string "1" counts as unlocked, including a user with no row.
        if (!"1".equals(info.get("islocked"))) {
            return result;
        }
        int lockMinutes = intOf(strategy, "flockminutes");
        // A lock time of zero or less, or a missing lock date, keeps the account locked until
        // someone explicitly clears it.
        if (lockMinutes <= 0 || info.get("lockdate") == null) {
            result.put("isLocked", true);
            result.put("message", ResManager.loadKDString("账号已锁定，请联系管理员解锁或重置密码。", "PswStrategyService_0", BOS_LOGIN, new Object[0]));
            return result;
        }
        // Example: locked at 10:00 with flockminutes 30 gives an unlock time of 10:30. A check at
        // 10:30 or later resets the lock and reports the account as unlocked.
        long unlockTime = ((Timestamp) info.get("lockdate")).getTime() + TimeUnit.MINUTES.toMillis(lockMinutes);
        if (unlockTime <= System.currentTimeMillis()) {
            // Clears both the user row and the cached web counter, so counting starts over after
            // the lock expires.
            resetLock(account, userId);
            return result;
        }
        result.put("isLocked", true);
        result.put("message", String.format(ResManager.loadKDString("账号已锁定，请到%s之后再重新登录。", "PswStrategyService_1", BOS_LOGIN, new Object[0]),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new java.util.Date(unlockTime))));
        return result;
    }

    public static String handleAfterLogon(Account account, Long userId, boolean success, String ip) {
        // The user name appears only in the log line, so this overload passes null.
        return handleAfterLogon(account, userId, success, ip, null);
    }

    /**
     * 登录之后：成功时清零输错次数、解锁并记下登录 IP；失败时（调用方已经把缓存中的输错次数加一）把次数记到用户上，
     * 达到策略的锁定次数时锁定账号。返回给用户的提示，成功时为空串。
     */
    public static String handleAfterLogon(Account account, Long userId, boolean success, String ip, String userName) {
        if (success) {
            // Clears the lock state before recording the login IP and time.
            resetLock(account, userId);
            LoginUserService.execute(account, "update t_sec_user_u set flastloginip = ?, flastlogintime = ? where fid = ?",
                    ip, new Timestamp(System.currentTimeMillis()), userId);
            return "";
        }
        // Reads the web counter without changing it; calling this before the current failure has
        // been counted would record one failure too few.
        int times = StrategeUtils.getPasswordWrongTimes(account, String.valueOf(userId), WEB);
        int lockCount = intOf(getPasswordStrategyByUserId(account, userId), "flockcount");
        // Example: with flockcount 5, the fifth failure gives times 5, so lock is true. With
        // flockcount 0 the account is never locked.
        boolean lock = lockCount > 0 && times >= lockCount;
        // The row is rewritten on every failure, so fislocked is set to '0' and flockdate to null
        // whenever the count is still below the limit.
        LoginUserService.execute(account, "update t_sec_user_u set ferrcount = ?, fislocked = ?, flockdate = ? where fid = ?",
                times, lock ? "1" : "0", lock ? new Timestamp(System.currentTimeMillis()) : null, userId);
        logger.info(String.format("user %s (%s) password error %s time(s) from %s, locked: %s", userName, userId, times, ip, lock));
        String msg = ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN, new Object[0]);
        if (lock) {
            return msg + ResManager.loadKDString("连续输错次数已达上限，账号已锁定。", "PswStrategyService_2", BOS_LOGIN, new Object[0]);
        }
        if (lockCount > 0) {
            // Example: flockcount 5 and times 3 give a message saying 3 failures so far and 2 more
            // before the lock.
            return msg + String.format(ResManager.loadKDString("已连续输错%1$s次，再输错%2$s次账号将被锁定。", "PswStrategyService_3", BOS_LOGIN, new Object[0]),
                    times, lockCount - times);
        }
        return msg + String.format(ResManager.loadKDString("已连续输错%s次。", "PswStrategyService_4", BOS_LOGIN, new Object[0]), times);
    }

    /**
     * Zero valid days means passwords never expire. Otherwise a password is expired from effective
     * date plus fvaliddays onward. Example: a password effective on day 0 with 90 valid days
     * counts as expired from day 90 on.
     */
    public static Boolean isPassExpired(Account account, long userId) {
        Map<String, Object> info = getLockedUserInfo(account, userId);
        int validDays = intOf(getPasswordStrategyByUserId(account, userId), "fvaliddays");
        Object effectiveDate = info.get("psweffectivedate");
        return validDays > 0 && effectiveDate != null
                && ((Timestamp) effectiveDate).getTime() + TimeUnit.DAYS.toMillis(validDays) <= System.currentTimeMillis();
    }

    /** 登录时按用户的密码策略校验当前密码强度；结果带上策略各项（如 fneedverifycode）。 */
    public static Map<String, Object> verifyPSWStrategy(Account account, Map<String, ?> userMap, String password) {
        return withStrength(getPasswordStrategyByUserId(account, userMap), password);
    }

    public static Map<String, Object> verifyPSWStrategy(Account account, Long userId, String password) {
        return withStrength(getPasswordStrategyByUserId(account, userId), password);
    }

    /** 修改密码时：强度规则加上不得与最近 fhistorycount 次密码相同；pswhisstr 为空时取用户记录上的历史。 */
    public static Map<String, Object> verifyPwdByStrategy(Account account, long userId, String password, String pswhisstr) {
        Map<String, Object> strategy = getPasswordStrategyByUserId(account, userId);
        Map<String, Object> result = withStrength(strategy, password);
        // History is checked only after the strength check passes, so a weak password gets the
        // strength message instead.
        if (!(Boolean) result.get(SUCCESS)) {
            return result;
        }
        // A non-null pswhisstr, even an empty one, replaces the stored history; only null triggers
        // the lookup.
        String history = pswhisstr != null ? pswhisstr : (String) getLockedUserInfo(account, userId).get("pswhisstr");
        int historyCount = intOf(strategy, "fhistorycount");
        if (historyCount > 0 && kd.bos.util.StringUtils.isNotEmpty(history)) {
            // The history is a comma-separated list checked with checkPasswordWithSalt. Only the
            // last fhistorycount entries are compared. Example: 5 entries with fhistorycount 3
            // start at index 2.
            String[] entries = history.split(",");
            String salt = LoginUtils.getCorrectUserIDSalt(String.valueOf(userId));
            for (int i = Math.max(0, entries.length - historyCount); i < entries.length; i++) {
                if (kd.bos.util.StringUtils.isNotEmpty(entries[i].trim())
                        && PasswordEncryptUtil.checkPasswordWithSalt(salt, password, entries[i].trim())) {
                    // This failure map carries only success and msg, without the strategy fields
                    // that withStrength copies in.
                    return failure(String.format(ResManager.loadKDString("新密码不能与最近%s次使用过的密码相同。", "PswStrategyService_5", BOS_LOGIN, new Object[0]), historyCount));
                }
            }
        }
        return result;
    }

    /** 二开的密码校验（PswService 的实现，按 ServiceLoader 注册），第一个不通过的结果即返回。 */
    public static Map<String, Object> customVerifyPassword(String password) {
        for (PswService service : ServiceLoader.load(PswService.class)) {
            // Each implementation gets null for the first two arguments, so only the password
            // reaches it.
            Map<String, Object> result = service.verifyStrategy(null, null, password);
            // A null result, or one whose success is not FALSE, counts as passing and moves on to
            // the next implementation.
            if (result != null && Boolean.FALSE.equals(result.get(SUCCESS))) {
                return result;
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put(SUCCESS, true);
        return result;
    }

    /**
     * 密码将在 fwarndays 天内到期时返回 errorcode 305 与提示，并缓存待继续登录的信息（与 LoginAction.loginByPasswordWarning 读取的格式相同）；
     * 否则 errorcode 为 "0"。
     */
    public static Map<String, Object> checkPasswordWarning(HttpServletRequest request, HttpServletResponse response, Account account,
            String userId, UserAuthResult uar, String randomCode) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("errorcode", "0");
        Map<String, Object> strategy = getPasswordStrategyByUserId(account, Long.valueOf(userId));
        int validDays = intOf(strategy, "fvaliddays");
        int warnDays = intOf(strategy, "fwarndays");
        Object effectiveDate = getLockedUserInfo(account, Long.parseLong(userId)).get("psweffectivedate");
        // fvaliddays and fwarndays must both be positive and the user must have an effective date;
        // otherwise no warning is given.
        if (validDays <= 0 || warnDays <= 0 || effectiveDate == null) {
            return result;
        }
        // toDays truncates toward zero. Example: 90 valid days, 7 warn days and an effective date
        // 84.5 days ago leave 5 days 12 hours, reported as 5, which triggers the warning. A
        // password that has already expired gives a negative value and no warning.
        long daysLeft = TimeUnit.MILLISECONDS.toDays(((Timestamp) effectiveDate).getTime() + TimeUnit.DAYS.toMillis(validDays) - System.currentTimeMillis());
        if (daysLeft < 0 || daysLeft > warnDays) {
            return result;
        }
        String userName = request.getParameter(Constants.LOGIN_USER_KEY);
        // The key combines the account id and the login name. The value joins name, user, user
        // type, user id and random code with commas, and lasts 300 seconds.
        CacheLoginData.setAttribute("passwordWarning", account.getAccountId() + "-" + userName,
                userName + "," + uar.getUser() + "," + uar.getUserType().toString() + "," + userId + "," + randomCode, 300);
        result.put("errorcode", "305");
        result.put("randomCode", randomCode);
        result.put("needverifycode", strategy.get("fneedverifycode"));
        result.put("message", String.format(ResManager.loadKDString("您的密码将在%s天后过期，请及时修改密码。", "PswStrategyService_6", BOS_LOGIN, new Object[0]), daysLeft));
        return result;
    }

    /** 没有默认密码策略时插入一条：至少 8 位、3 种字符，连续输错 5 次锁定 30 分钟，输错 3 次要求验证码。 */
    public static void insertDefaultPSW(Account account) {
        // Selecting from dual under NOT EXISTS makes repeated calls insert nothing once a default
        // exists. The new id is the largest existing id plus one, or 1 in an empty table.
        // fvaliddays is 0, so this default never expires passwords and fwarndays has no effect.
        LoginUserService.execute(account, "insert into t_sec_pswstrategy (fid, fnumber, fname, fisdefault, fminlength, fmaxlength,"
                + " fcharkinds, fhistorycount, fvaliddays, fwarndays, flockcount, flockminutes, fvercodectrl, floginoptions, fneedverifycode)"
                + " select (select coalesce(max(fid), 0) + 1 from t_sec_pswstrategy), 'default', ?, '1', 8, 20, 3, 3, 0, 7, 5, 30, 3, '1', '1' from dual"
                + " where not exists (select 1 from t_sec_pswstrategy where fisdefault = '1')",
                ResManager.loadKDString("默认密码策略", "PswStrategyService_7", BOS_LOGIN, new Object[0]));
    }

    /** 按策略检查密码长度与字符种类（数字、小写字母、大写字母、其他符号），不通过时返回提示，通过时返回 null。 */
    static String checkStrength(Map<String, Object> strategy, String password) {
        if (kd.bos.util.StringUtils.isEmpty(password)) {
            return ResManager.loadKDString("密码不能为空。", "PswStrategyService_8", BOS_LOGIN, new Object[0]);
        }
        int minLength = intOf(strategy, "fminlength");
        int maxLength = intOf(strategy, "fmaxlength");
        // A missing fminlength reads as 0, leaving only the empty check.
        if (password.length() < minLength) {
            return String.format(ResManager.loadKDString("密码长度不能少于%s位。", "PswStrategyService_9", BOS_LOGIN, new Object[0]), minLength);
        }
        // A missing or zero fmaxlength means no upper limit.
        if (maxLength > 0 && password.length() > maxLength) {
            return String.format(ResManager.loadKDString("密码长度不能超过%s位。", "PswStrategyService_10", BOS_LOGIN, new Object[0]), maxLength);
        }
        // Counts which of the four classes appear at least once. Anything outside ASCII digits and
        // letters counts as a symbol, including spaces and non-Latin letters. Example: Abc12345
        // has digits, lowercase and uppercase letters, so kinds is 3.
        int kinds = (password.matches(".*[0-9].*") ? 1 : 0) + (password.matches(".*[a-z].*") ? 1 : 0)
                + (password.matches(".*[A-Z].*") ? 1 : 0) + (password.matches(".*[^0-9a-zA-Z].*") ? 1 : 0);
        int charKinds = intOf(strategy, "fcharkinds");
        if (kinds < charKinds) {
            return String.format(ResManager.loadKDString("密码至少需要包含数字、小写字母、大写字母、特殊符号中的%s种。", "PswStrategyService_11", BOS_LOGIN, new Object[0]), charKinds);
        }
        return null;
    }

    private static Map<String, Object> withStrength(Map<String, Object> strategy, String password) {
        // Copies the strategy so the result carries its fields next to success and msg without
        // changing the looked-up map.
        Map<String, Object> result = new HashMap<>(strategy);
        String msg = checkStrength(strategy, password);
        result.put(SUCCESS, msg == null);
        if (msg != null) {
            result.put(MSG, msg);
        }
        return result;
    }

    private static Map<String, Object> failure(String msg) {
        Map<String, Object> result = new HashMap<>(4);
        result.put(SUCCESS, false);
        result.put(MSG, msg);
        return result;
    }

    private static void resetLock(Account account, long userId) {
        // Clears the lock in both places it is kept: the user row and the cached web counter.
        LoginUserService.execute(account, "update t_sec_user_u set ferrcount = 0, fislocked = '0', flockdate = null where fid = ?", userId);
        StrategeUtils.clearPasswordWrongTimes(account, String.valueOf(userId), WEB);
    }

    private static Map<String, Object> getStrategy(Account account, long strategyId) {
        // The id is bound twice, once for the WHERE clause and once for the ORDER BY.
        return LoginUserService.queryRow(account, STRATEGY_SQL, strategyId, strategyId);
    }

    static int intOf(Map<String, Object> map, String key) {
        // A null map or a missing key reads as 0. Values are parsed from their trimmed text, so
        // text that is not an integer throws NumberFormatException.
        Object value = map == null ? null : map.get(key);
        return value == null ? 0 : Integer.parseInt(value.toString().trim());
    }
}
