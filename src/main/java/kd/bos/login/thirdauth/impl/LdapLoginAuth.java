/*
 * Implements LoginUserAuth by checking a password against a directory. userAuthrize rejects blank
 * input, reads ldap_url, and builds a JNDI environment whose principal comes from getPrincipal. It
 * then opens and immediately closes an InitialDirContext. An AuthenticationException means the
 * credentials were refused; any other NamingException means the server could not be used. On
 * success the result carries the trimmed account and a user type inferred from its form, which the
 * caller uses to find the system user.
 */
package kd.bos.login.thirdauth.impl;

import java.text.MessageFormat;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.ValidationUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * LDAP（AD 域）账号密码校验：以用户身份向数据中心通用参数 ldap_url 指定的目录服务做一次简单绑定，
 * 绑定成功即密码正确。绑定名按以下顺序确定：
 * ldap_user_dn（DN 模板，{0} 为账号）；否则 ldap_domain（AD 域，绑定 账号@域）；否则账号原文。
 */
public class LdapLoginAuth implements LoginUserAuth {

    private static Log logger = LogFactory.getLog(LdapLoginAuth.class);

    private static final String BOS_LOGIN = "bos-login";
    private static final String LDAP_URL = "ldap_url";
    private static final String LDAP_DOMAIN = "ldap_domain";
    private static final String LDAP_USER_DN = "ldap_user_dn";
    /**
     * JNDI LDAP provider properties are given as strings. The same value, in milliseconds, bounds
     * both connect and read.
     */
    private static final String TIMEOUT_MILLIS = "5000";

    @Override
    public UserAuthResult userAuthrize(UserAccount user, Account dataCenter) {
        UserAuthResult uar = new UserAuthResult();
        uar.setSucess(false);
        String account = user.getAccount();
        String password = user.getPassword();
        // 空密码在 LDAP 中是匿名绑定，会“成功”，必须先拒绝
        if (StringUtils.isBlank(account) || StringUtils.isEmpty(password)) {
            // The password is checked only with isEmpty and is never trimmed, so a password made
            // of spaces is sent to the server as typed.
            uar.setErrDesc(ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN, new Object[0]));
            return uar;
        }
        String url = ParametersUtils.getCommonParameters(dataCenter, LDAP_URL);
        if (StringUtils.isBlank(url)) {
            uar.setErrDesc(ResManager.loadKDString("未配置AD域服务器地址，请联系管理员。", "LdapLoginAuth_0", BOS_LOGIN,
                    new Object[0]));
            return uar;
        }
        Hashtable<String, String> env = new Hashtable<>(8);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url.trim());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // The principal uses the trimmed account, while log lines below print the account as
        // typed.
        env.put(Context.SECURITY_PRINCIPAL, getPrincipal(dataCenter, account.trim()));
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put("com.sun.jndi.ldap.connect.timeout", TIMEOUT_MILLIS);
        env.put("com.sun.jndi.ldap.read.timeout", TIMEOUT_MILLIS);
        try {
            // Only the bind matters, so the context is closed at once. Reaching the next statement
            // means the directory accepted the credentials.
            new InitialDirContext(env).close();
        } catch (AuthenticationException e) {
            logger.info("ldap bind refused for account: " + account);
            uar.setErrDesc(ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN, new Object[0]));
            return uar;
        } catch (NamingException e) {
            logger.error("ldap bind failed", e);
            uar.setErrDesc(ResManager.loadKDString("AD域服务器连接失败，请联系管理员。", "LdapLoginAuth_1", BOS_LOGIN,
                    new Object[0]));
            return uar;
        }
        // 目录认证通过后按输入的账号形式查找系统用户
        if (ValidationUtils.isPhone(account)) {
            // The type is chosen in a fixed order: phone, then email, then username. The checks
            // run on the untrimmed account.
            uar.setUserType(UserProperType.Mobile);
        } else if (ValidationUtils.isEmail(account)) {
            uar.setUserType(UserProperType.Email);
        } else {
            uar.setUserType(UserProperType.UserName);
        }
        uar.setUser(account.trim());
        uar.setSucess(true);
        return uar;
    }

    private String getPrincipal(Account dataCenter, String account) {
        String dnPattern = ParametersUtils.getCommonParameters(dataCenter, LDAP_USER_DN);
        if (StringUtils.isNotBlank(dnPattern)) {
            // MessageFormat treats single quotes as escapes, so quotes in the template are doubled
            // to stay literal. Rdn.escapeValue keeps characters such as commas from changing the
            // DN. For example, template cn={0},ou=users with account a,b gives cn=a\,b,ou=users.
            return MessageFormat.format(dnPattern.trim().replace("'", "''"), Rdn.escapeValue(account));
        }
        String domain = ParametersUtils.getCommonParameters(dataCenter, LDAP_DOMAIN);
        if (StringUtils.isNotBlank(domain) && account.indexOf('@') < 0 && account.indexOf('\\') < 0) {
            return account + "@" + domain.trim();
        }
        return account;
    }
}
