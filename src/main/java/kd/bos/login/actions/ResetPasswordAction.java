package kd.bos.login.actions;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.service.LicenseServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.VerifyCode;
import kd.bos.login.actions.dto.ActiveUserService;
import kd.bos.login.actions.dto.MsgChannel;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.Language;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.service.dto.LoginUserDTO;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.LicenseService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PrivacyPolicyService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.user.SmsService;
import kd.bos.login.util.GlobalDeployUtils;
import kd.bos.login.utils.AdminUtils;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MessageUtils;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.login.utils.TransferUtil;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.login.utils.account.LoginAccount;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.utils.log.AppLogParams;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.login.utils.sms.LoginMessageUtils;
import kd.bos.login.utils.sms.SMSSender;
import kd.bos.login.utils.sms.impl.KDSMSSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * 类名 : ResetPasswordAction.
 * 描述 : 忘记密码、账号激活处理类.
 * 
 **/
public class ResetPasswordAction {


    /**
     * 
     * randomCode.
     **/
    private static final String RANDOM_CODE = "randomCode";
    /**
     * 
     * msg.
     **/
    private static final String MSG = "msg";
    /**
     * 
     * passwordWarning.
     **/
    private static final String PASSWORD_WARNING = "passwordWarning";
    /**
     * 
     * overTime.
     **/
    private static final String OVER_TIME = "overTime";
    /**
     * 
     * findPswByEmail_.
     **/
    private static final String FIND_PSW_BY_EMAIL_KEY = "findPswByEmail_";
    /**
     * 
     * description_cn.
     **/
    private static final String DESCRIPTION_CN = "description_cn";
    /**
     * 
     * errcode.
     **/
    private static final String ERRCODE = "errcode";
    /**
     * 
     * &signiture=.
     **/
    private static final String SIGNITURE_STR = "&signiture=";
    /**
     * 
     * &timestamp=.
     **/
    private static final String TIMESTAMP_STR = "&timestamp=";
    /**
     * 
     * &prod_inst_code=.
     **/
    private static final String PROD_INST_CODE_STR = "&prod_inst_code=";
    /**
     * * UTF-8.
     *
     **/
    private static final String UTF_8 = "UTF-8";
    /**
     * 
     * ?client_id=.
     **/
    private static final String CLIENT_ID2 = "?client_id=";
    /**
     * * &uid=.
     *
     **/
    private static final String UID_STR = "&uid=";
    /**
     * 
     * prod_inst_code.
     **/
    private static final String PROD_INST_CODE = "prod_inst_code";
    /**
     * * number.
     *
     **/
    private static final String NUMBER = "number";
    /**
     * * errorTime.
     *
     **/
    private static final String ERROR_TIME = "errorTime";
    /**
     * * pCode.
     *
     **/
    private static final String P_CODE = "pCode";
    /**
     * * error.
     *
     **/
    private static final String ERROR = "error";
    /**
     * * ResetPasswordAction_7.
     *
     **/
    private static final String RESET_PASSWORD_ACTION_7 = "ResetPasswordAction_7";
    /**
     * * accountId.
     *
     **/
    private static final String ACCOUNT_ID = "accountId";
    /**
     * * totalTime.
     *
     **/
    private static final String TOTAL_TIME = "totalTime";
    /**
     * * eMail.
     *
     **/
    private static final String E_MAIL = "eMail";
    /**
     * * level.
     *
     **/
    private static final String LEVEL = "level";
    /**
     * * success.
     *
     **/
    private static final String SUCCESS = "success";
    /**
     * * bos-login.
     *
     **/
    private static final String BOS_LOGIN = "bos-login";
    /**
     * * vCodeTime.
     *
     **/
    private static final String V_CODE_TIME = "vCodeTime";
    /**
     * * vCode.
     *
     **/
    private static final String V_CODE = "vCode";
    /**
     * refreshCode.
     *
     **/
    private static final String REFRESH_CODE = "refreshCode";
    /**
     * 
     * email.
     **/
    private static final String EMAIL = "email";
    /**
     * * logger.
     *
     **/
    private static Log logger = LogFactory.getLog(ResetPasswordAction.class);

    /**
     * Public parameter and field names; PHONE is both the name of the phone request parameter and
     * the map key under which the user lookups below store a phone or email value.
     */
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String PHONE = "phone";
    public static final String SMSCODE = "smscode";
    public static final String CONTENT = "content";
    public static final String SIGNATURE = "signature";
    public static final String COUNTRY_CODE = "country_code";
    private static final int HTTP_STATUS_OK = 200;
    /**
     * 图形验证码有效期（秒）.
     **/
    private static final int VERIFYCODE_TIMEOUT = 60;
    /**
     * 验证结果有效期（秒）.
     **/
    private static final int VERIFYCODE_LONGTIME = 300;

    /**
     * 
     * 获取图形验证码.
     * @param request  http请求
     * @param response  http响应
     * @throws IOException IOException
     **/
    public void getVerifyCode(HttpServletRequest request,
                              HttpServletResponse response) throws IOException {
        try {
            // The login language is set before any resource string is loaded, so the system-error
            // text in the catch block also comes out in the requester's language.
            Lang lang = LoginLangUtils.getLoginLanguage(request);
            LoginLangUtils.setLang(lang);
            VerifyCode vc = new VerifyCode();
            BufferedImage bim = vc.getImage();
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // The picture is encoded as JPEG into memory and then as Base64, so it travels inside
            // the JSON reply as a data URI instead of needing a separate image response.
            ImageIO.write(bim, "JPEG", out);

            String content = Base64.encodeBase64String(out.toByteArray());
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/json;charset=UTF-8");
            String verifycode = vc.getText();
            // A fresh UUID names this challenge; the client must send it back with its answer to
            // verifyCode, and again as vCode or token to verifyPhone, verifyEmail,
            // getCloudPhoneCode or activeUser.
            String vCodeToken = java.util.UUID.randomUUID().toString();
            String phone = request.getParameter("phone");
            // The expected text is cached for 60 seconds under the phone parameter plus the token.
            // The key is built from the phone parameter, so the email and activation flows, which
            // later look up email or account plus token, need the client to send that same value
            // in the phone parameter here.
            CacheLoginData.setAttribute(RESETPWD, phone + vCodeToken, verifycode,
                    VERIFYCODE_TIMEOUT);
            Map<String, String> map = new HashMap<>();
            map.put("content", "data:image/jpeg;base64," + content);
            map.put(V_CODE, vCodeToken);
            // vCodeTime is given to the client in milliseconds: 60 seconds times 1000 gives 60000.
            map.put(V_CODE_TIME, String.valueOf(VERIFYCODE_TIMEOUT * 1000));
            DLock.create(vCodeToken);
            ActionUtil.writeResponseJson(response, JSONUtils.toString(map));
        } catch (Exception e) {
            logger.error("getVerifyCode", e);
            // Any failure while drawing or encoding the image is logged and answered with code 1
            // and the generic system-error text, rather than being propagated to the servlet
            // layer.
            String resp = LoginUtils.getLoginResponse("1", ResManager.loadKDString("系统错误，请联系系统管理员。",
                    "LoginAction_0",
                    BOS_LOGIN, new Object[0]));
            ActionUtil.writeResponseJson(response, resp);
        }

    }

    /**
     * 
     * 校验图形验证码.
     * @param request  http请求
     * @param response  http响应
     * @throws IOException IOException
     **/
    public void verifyCode(HttpServletRequest request,
                           HttpServletResponse response) throws IOException {
        Lang lang = LoginLangUtils.getLoginLanguage(request);
        LoginLangUtils.setLang(lang);
        String token = request.getParameter("token");
        String vCode = request.getParameter(V_CODE);
        String phone = request.getParameter("phone");
        // A null result means getVerifyCode never issued this phone and token pair, or its
        // 60-second lifetime has run out; the client is told to refresh the picture.
        String vCodeCache = CacheLoginData.getAttribute(RESETPWD, phone + token);
        Map<String, Object> mpData = new HashMap<>();

        if (vCodeCache == null) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG, ResManager.loadKDString("验证码超时，请刷新后重新输入。",
                    "ResetPasswordAction_1",
                    BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(response, result);
            return;
        }
        // The comparison ignores case, so an answer typed as AB3D matches an image reading aB3d.
        boolean isSame = vCodeCache.equalsIgnoreCase(vCode);
        if (isSame) {
            // The cached image text is overwritten by the outcome for 300 seconds: true on a
            // match, verifyCodeFalse otherwise. verifyPhone and verifyEmail accept only true, and
            // a repeated call to verifyCode with the same token compares against this outcome
            // string instead of the image text.
            CacheLoginData.setAttribute(RESETPWD, phone + token, "true", VERIFYCODE_LONGTIME);
            mpData.put(SUCCESS, true);
        } else {
            CacheLoginData.setAttribute(RESETPWD, phone + token, "verifyCodeFalse",
                    VERIFYCODE_LONGTIME);
            mpData.put(SUCCESS, false);
            mpData.put(MSG, ResManager.loadKDString("输入图形验证码错误，请重新输入。",
                    "ResetPasswordAction_2",
                    BOS_LOGIN, new Object[0]));
        }
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 
     * 验证手机号并发送短信验证码.
     * @param servletRequest  http请求
     * @param servletResponse  http响应
     * @throws IOException IOException
     **/
    public void verifyPhone(HttpServletRequest servletRequest,
                            HttpServletResponse servletResponse) throws IOException {
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        String phone = servletRequest.getParameter("phone");
        // The tenant account resolved from the request supplies the SMS timeout here and the
        // account id used in the lock name further down.
        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty()).getAccount();
        // msgTimeout is in seconds; it is the resend interval shown to the client and the lifetime
        // of the per-phone throttle entry written after a successful send.
        int msgTimeout = LoginMessageUtils.getMsgTimeout(currentCenter);
        Map<String, Object> mpData = new HashMap<>(8);

        // 判断图片验证码
        String vCodeToken = servletRequest.getParameter(V_CODE);
        // The image check must have succeeded in verifyCode within the last 300 seconds. Any other
        // value, including verifyCodeFalse or an expired entry, makes the client refresh the
        // picture through the refreshCode flag.
        String vCodeTokenValue = CacheLoginData.getAttribute(RESETPWD,
                phone + vCodeToken);
        if (!"true".equals(vCodeTokenValue)) {
            mpData.put(SUCCESS, false);
            mpData.put(REFRESH_CODE, true);
            mpData.put(LEVEL, 2);
            mpData.put(MSG, ResManager.loadKDString("图片验证码失效，请重新输入。",
                    "ResetPasswordAction_4",
                    BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        // 判断手机号是否存在以及验证码是否在有效期内
        if (!ValidationUtils.isPhone(phone) && !AdminUtils.getAdminList().contains(phone)) {
            mpData.put(SUCCESS, false);
            mpData.put(LEVEL, 2);
            mpData.put("customMsg", true);
            mpData.put(MSG, ResManager.loadKDString("手机号格式不正确。",
                    "ResetPasswordAction_81",
                    BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        } else {
            // 判断是否存在有效验证码
            mpData = getCheckSendResult(phone, mpData, msgTimeout);
            if (mpData != null && "false".equals(String.valueOf(mpData.get(SUCCESS)))) {
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
        }

        //发送短信
        DLock lock = null;
        Map<String, Object> map = null;
        try {
            // The lock name joins the account id and the phone, so concurrent requests for one
            // phone in one tenant run one at a time through prepareAndSendMsg, which repeats the
            // throttle check; tryLock waits up to 3000 ms.
            lock = DLock.create(currentCenter.getAccountId() + phone);
            if (lock.tryLock(3000)) {
                // When the lock is not obtained in time, prepareAndSendMsg is not called and map
                // stays null; setMapTime skips a null map.
                map = prepareAndSendMsg(servletRequest, servletResponse, phone, mpData);
            }
        } catch (Exception ex) {
            logger.error("resetPassword异常", ex);
            //抛异常清除缓存，防止验证码校验失败
            CacheLoginData.remove(RESETPWD, phone + vCodeToken);
            return;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        // setMapTime adds the countdown to successful replies that lack one, for example the admin
        // reply for an account without a bound phone.
        setMapTime(map, msgTimeout);
        // The image token is removed after each attempt that reaches this point, so one captcha
        // answer allows one send request.
        CacheLoginData.remove(RESETPWD, phone + vCodeToken);
        String result = JSONUtils.toString(map);
        ActionUtil.writeResponseJson(servletResponse, result);

    }

    /**
     * 
     * setMapTime.
     * @param map  map
     * @param msgTimeout  msgTimeout
     **/
    private void setMapTime (Map<String, Object> map, int msgTimeout) {
        // Only a map whose success value is Boolean true and which has no vCodeTime yet gets one;
        // a msgTimeout of 60 becomes 60000 ms.
        if ( null != map) {
            boolean timeFlag = null != map.get(SUCCESS)
                    && (Boolean)map.get(SUCCESS) && null == map.get(V_CODE_TIME);
            if (timeFlag) {
                map.put(V_CODE_TIME, msgTimeout * 1000);
            }
        }
    }

    /**
     * 
     * 验证邮箱并发送重置密码邮件.
     * @param servletRequest  http请求
     * @param servletResponse  http响应
     * @throws IOException IOException
     **/
    public void verifyEmail(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty()).getAccount();
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        Map<String, Object> mpData = new HashMap<>();
        String email = servletRequest.getParameter(EMAIL);
        String vCodeToken = servletRequest.getParameter(V_CODE);
        // The same resetpwd namespace that getVerifyCode and verifyCode write, keyed by email plus
        // token, so those calls must have received the email as their phone parameter.
        String vCodeTokenValue = CacheLoginData.getAttribute("resetpwd", email + vCodeToken);
        // Admin names skip the email format check below, and whether the requester is an admin is
        // recorded in the audit entry.
        boolean isAdmin = AdminUtils.getAdminList().contains(email);

        // 管理员不校验邮箱格式
        if (!ValidationUtils.isEmail(email) && !isAdmin) {
            mpData.put(SUCCESS, false);
            // Outside a global deployment the reply also carries level 2 and customMsg, matching
            // the phone-format error in verifyPhone.
            boolean isGlobalDeploy = GlobalDeployUtils.isGlobalDeploy(RevProxyUtil.getTenantId(servletRequest));
            if (!isGlobalDeploy) {
                mpData.put(LEVEL, 2);
                mpData.put("customMsg", true);
            }
            mpData.put(MSG, ResManager.loadKDString("邮箱格式错误。",
                    "ResetPasswordAction_94",
                    BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        } else if (!"true".equals(vCodeTokenValue)) {
            mpData.put(SUCCESS, false);
            mpData.put(REFRESH_CODE, true);
            mpData.put(LEVEL, 2);
            mpData.put(MSG, ResManager.loadKDString("图片验证码失效，请重新输入。",
                    "ResetPasswordAction_4",
                    BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        // 校验通过，将图片验证码置为无效
        CacheLoginData.setAttribute(RESETPWD, email + vCodeToken, "", 0);

        //check if the email address has been sent within 5 minutes
        String attribute = CacheLoginData.getAttribute(RESETPWD, email);
        if (attribute != null && attribute.trim().length() != 0) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG, ResManager.loadKDString("邮件已发送，有效期5分钟。",
                    "ResetPasswordAction_5",
                    BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }
        //10 limit per user per day 
        String total = CacheLoginData.getAttribute(RESETPWD, email + TOTAL_TIME);
        int totalCount = 0;
        if (total != null) {
            totalCount = Integer.parseInt(total);
            if (totalCount >= 10) {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ResManager.loadKDString("今日邮箱发送次数已达10次上限。",
                        "ResetPasswordAction_6",
                        BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
        }
        // The incremented count is only stored after a send that reached a real user, so failed
        // sends and unknown addresses do not use up the daily quota.
        totalCount = totalCount + 1;
        Map<String, Object> map = sendEmail(servletRequest, currentCenter, email);
        AppLogParams appLogParams = LoginLogUtils.initParams(servletRequest, currentCenter, email, EMAIL);
        appLogParams.setOpName(ResManager.loadKDString("找回密码", "ResetPasswordAction_89", BOS_LOGIN, new Object[0]));
        // A success with user equal to 0 means no enabled account owns the address. The audit
        // entry records a failure, but the client still gets the generic sent message, and neither
        // the throttle entry nor the counter is written.
        if (map.get(SUCCESS) instanceof Boolean && (Boolean) map.get(SUCCESS)) {
            if ("0".equals(map.get("user"))) {
                appLogParams.setResult(false);
            } else {
                //set the sending mail times hashed onto the password reset key per user
                CacheLoginData.setAttribute(RESETPWD, email + TOTAL_TIME, String.valueOf(totalCount), getSecondsNextDay());
                // The throttle entry lasts 300 seconds, matching the five minutes quoted in the
                // rejection message above.
                CacheLoginData.setAttribute(RESETPWD, email, "send", VERIFYCODE_LONGTIME);
            }
            mpData.put(SUCCESS, true);
            mpData.put(MSG, ResManager.loadKDString("邮件已发送!",
                    "ResetPasswordAction_8",
                    BOS_LOGIN, new Object[0]));
        } else {
            appLogParams.setResult(false);
            mpData.put(SUCCESS, false);
            mpData.put(MSG, map.get(MSG));
        }
        appLogParams.setAdmin(isAdmin);
        LoginLogUtils.addAppLog(appLogParams);
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, result);
    }

    /**
     *
     * 获取从现在到次日0点0分的秒数.
     *
     **/
    public int getSecondsNextDay() {
        // Delegates to LoginUtils; both daily counters in this class, for email sends and for SMS
        // sends, use this value as their cache lifetime, so they reset at midnight.
        return LoginUtils.getSecondsNextDay();
    }

    /**
     * 
     * 检查用户输入手机号并发送验证码.
     * @param servletRequest  http请求
     * @param servletResponse  http响应
     * @param phone 手机号
     * @param mpData 响应返回信息
     * @throws IOException IOException
     **/
    private Map<String, Object> prepareAndSendMsg(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String phone, Map<String, Object> mpData) throws IOException {
        // The account is resolved again from the request instead of being passed in by
        // verifyPhone.
        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty()).getAccount();
        // 判断是否存在有效验证码
        int msgTimeout = LoginMessageUtils.getMsgTimeout(currentCenter);
        // The throttle is checked again here, inside the lock taken by verifyPhone, so a request
        // that waited on the lock sees a send made by the request ahead of it.
        mpData = getCheckSendResult(phone, mpData, msgTimeout);
        if (mpData != null && "false".equals(String.valueOf(mpData.get(SUCCESS)))) {
            return mpData;
        }

        // 判断用户是否存在，是否被禁用
        boolean isAdmin = AdminUtils.getAdminList().contains(phone);
        if (!isAdmin) {
            // checkUserStatus returns success false in two cases: every user with this mobile is
            // disabled, or no user has the mobile at all, which it marks with a PHONE entry.
            mpData = checkUserStatus(phone, mpData);
            if (mpData.get(SUCCESS) != null && !(Boolean) mpData.get(SUCCESS)) {
                // For a phone with no user the reply is turned into a success with a countdown and
                // no SMS is sent, so it has the same shape as a real send; verifyPhoneCode later
                // reports a wrong code through the _sendStatus entry.
                if (mpData.get(PHONE) != null) {
                    mpData.put(SUCCESS, true);
                    mpData.put(V_CODE_TIME, msgTimeout * 1000);
                    mpData.remove(PHONE);
                }
                return mpData;
            }
        }

        // 生成6位数验证码，并将验证码保存到缓存里
        SecureRandom random = new SecureRandom();
        // nextInt(1000000) yields 0 to 999999; prefixing five zeros and keeping the last six
        // characters pads it, so 42 becomes 0000042 and then 000042.
        int pCode = random.nextInt(1000000);
        String pCodeStr = "00000" + pCode;
        pCodeStr = pCodeStr.substring(pCodeStr.length() - 6);
        //不允许有连续2个相同的数字
        pCodeStr = modifyPhoneCode(pCodeStr);
        // The code itself stays valid for 300 seconds under phone plus pCode, independent of
        // msgTimeout, which only governs the resend throttle.
        CacheLoginData.setAttribute("resetpwd", phone + P_CODE, pCodeStr, VERIFYCODE_LONGTIME);

        //发送短信
        String message = String.format(ResManager.loadKDString("验证码：%1s，来自手机找回密码，5分钟内有效。",
                "ResetPasswordAction_11", BOS_LOGIN, new Object[0]), pCodeStr);
        // A blank or unparsable SMS configuration yields null, and the localized fallback
        // signature below is used.
        String signature = parseSmsConfig(SmsService.getSmsConfig(currentCenter));
        if (StringUtils.isBlank(signature)) {
            signature = ResManager.loadKDString("示例云平台", "ResetPasswordAction_12", BOS_LOGIN, new Object[0]);
        }
        String countryCode = "86";//国家代码默认中国
        boolean sendMessage = false;
        // The daily SMS counter key adds the tenant id to phone plus totalTime, so the same phone
        // is counted per tenant and apart from the email counter.
        String total = CacheLoginData.getAttribute(RESETPWD, phone + TOTAL_TIME + RevProxyUtil.getTenantId(servletRequest));
        int totalCount = 0;
        if (total != null) {
            totalCount = Integer.parseInt(total);
            // At 10 sends a fresh map replaces the caller's, dropping any keys it held, and the
            // SMS-limit error is returned without sending.
            if (totalCount >= 10) {
                mpData = new HashMap<>(4);
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ErrorCodeUtils.getSMSOverTimesError());
                return mpData;
            }
        }
        totalCount = totalCount + 1;
        if (isAdmin) {
            // For an admin the phone parameter holds the user name; the SMS goes to the phone
            // stored on that user, while the cache keys stay keyed by the name.
            String adminPhone = getAdminPhone(currentCenter, phone);
            if (StringUtils.isEmpty(adminPhone)) {
                // An admin without a bound phone gets success true with an explanatory message;
                // nothing is sent, cached or counted.
                mpData.put(SUCCESS, true);
                mpData.put(MSG, ResManager.loadKDString("账号未绑定手机号。",
                        "ResetPasswordAction_92", BOS_LOGIN, new Object[0]));
                return mpData;
            }

            // When the primary sender reports failure for an admin, KDSMSSender is tried with the
            // same text and signature; other users get only the primary sender.
            sendMessage = MessageUtils.sendMessage(adminPhone, pCodeStr, message, signature, Lang.get());
            if (!sendMessage) {
                SMSSender smsSender = new KDSMSSender();
                sendMessage = smsSender.sendMessage(adminPhone, message, signature);
            }
        } else {
            sendMessage = MessageUtils.sendMessage(phone, pCodeStr, message, signature, Lang.get());
        }
        AppLogParams logParams = LoginLogUtils.initParams(servletRequest, currentCenter, phone, PHONE);
        logParams.setOpName(ResManager.loadKDString("找回密码", "ResetPasswordAction_89", BOS_LOGIN, new Object[0]));
        logParams.setAdmin(isAdmin);
        // Only a successful send writes the throttle entry, which holds the code for msgTimeout
        // seconds and is what getCheckSendResult reads, and stores the incremented daily count.
        if (sendMessage) {
            CacheLoginData.setAttribute("resetpwd", phone, pCodeStr, msgTimeout);
            mpData = new HashMap<>();
            mpData.put(SUCCESS, true);
            mpData.put(V_CODE_TIME, msgTimeout * 1000);
            CacheLoginData.setAttribute(RESETPWD, phone + TOTAL_TIME + RevProxyUtil.getTenantId(servletRequest), String.valueOf(totalCount), getSecondsNextDay());
        } else {
            // A failed send returns a fresh map with the failure text and marks the audit entry as
            // failed; neither the throttle entry nor the counter changes.
            mpData = new HashMap<>();
            mpData.put(SUCCESS, false);
            logParams.setResult(false);
            mpData.put(MSG, ResManager.loadKDString("验证码发送失败。",
                    "ResetPasswordAction_13", BOS_LOGIN, new Object[0]));
        }
        LoginLogUtils.addAppLog(logParams);
        return mpData;
    }

    /**
     * 
     * 解析短信配置.
     * @param smsConfig  smsConfig
     **/
    private String parseSmsConfig(String smsConfig) {
        String signature = null;
        // Returning null lets prepareAndSendMsg fall back to its localized default signature.
        if (StringUtils.isBlank(smsConfig)) {
            return null;
        }
        try {
            // The signature field is itself a JSON string that maps language names to text; it is
            // looked up by the name of the current login language.
            Map smsConfigMap = JSONObject.parseObject(smsConfig, Map.class);
            String signatureMultiLang = smsConfigMap.get("signature").toString();
            Map signatureMap = JSONObject.parseObject(signatureMultiLang, Map.class);

            signature = signatureMap.get(LoginLangUtils.getLang().name()).toString();
        } catch (Exception e) {
            logger.error("ResetPasswordAction--parseSmsConfig error", e);
        }
        return signature;
    }

    /**
     * 
     * 判断字符串是否为空.
     * @param str  str
     **/
    private boolean isEmpty(String str) {
        // True for null, empty or whitespace-only text.
        return str == null || str.trim().length() == 0;
    }

    /**
     * 
     * getAdminPhone.
     * @param currentAccount  currentAccount
     * @param phone  phone
     **/
    private String getAdminPhone(Account currentAccount, String phone) {
        // Looks the admin up by user name with the third flag set and takes the first match's
        // phone field; returns null when nothing matches.
        DynamicObject[] userArray  = LoginUserService.getUserList(phone, UserProperType.UserName, true);
        if (userArray != null && userArray.length > 0) {
            DynamicObject user = userArray[0];
            return user.getString("phone");
        }
        return null;
    }

    /**
     * 根据手机号或邮箱判断用户是否存在.
     * 
     * @param currentAccount  Account
     * @param account 手机号或邮箱
     **/
    public static boolean getErpUserInfo(Account currentAccount, String account) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isExist = false;
        try {
            // Without tenant database settings a configNotFound KDException is thrown, which the
            // generic catch below wraps again as an SQL connection error.
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            if (dataBaseProperties == null) {
                throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
            }
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
            String sql;
            /**根据手机号或邮箱查询用户信息**/
            if (ValidationUtils.isEmail(account)) {
                sql = "SELECT b.fid from t_sec_user a LEFT JOIN t_sec_user_u b on a.fid = b.fid where a.femail = ? and a.fenable = '1'  and a.fnumber not in("
                        + AdminUtils.getAdminStr() + ") ";
            } else {
                sql = "SELECT b.fid from t_sec_user a LEFT JOIN t_sec_user_u b on a.fid = b.fid where a.fphone = ? and a.fenable = '1'  and a.fnumber not in("
                        + AdminUtils.getAdminStr() + ") ";
            }
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, account);
            rs = stmt.executeQuery();
            // One row is enough, so several users sharing the phone or email still yield true.
            if (rs.next()) {
                isExist = true;
            }
        } catch(SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        } catch(Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        } finally {
            // cleanup runs on normal and exceptional exits, releasing the result set, the
            // statement and the connection.
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return isExist;
    }

    /**
     * 
     * 验证验证码并给Map放入一个新的随机数，这个随机数用于验证重设密码时手机号发送验证码成功.
     * @param servletRequest  http请求
     * @param servletResponse  http响应
     * @throws IOException IOException
     **/
    public void verifyPhoneCode(HttpServletRequest servletRequest,
                                HttpServletResponse servletResponse) throws IOException {
        // Writes the result of the private overload as JSON; verifyPhoneCodeAndResetPwd calls that
        // overload directly so it can reply only once.
        Map<String, Object> mpData = verifyPhoneCode(servletRequest);
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, result);

    }

    /**
     * 
     * 验证验证码并给Map放入一个新的随机数，这个随机数用于验证重设密码时手机号发送验证码成功.
     * @param servletRequest  http请求
     * @return  Map 重新生成的验证码
     **/
    private Map<String, Object> verifyPhoneCode(HttpServletRequest servletRequest) {
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        String phone = servletRequest.getParameter("phone");
        String code = servletRequest.getParameter("code");
        // The six-digit code written by prepareAndSendMsg lives 300 seconds under phone plus
        // pCode.
        String phoneVCode = CacheLoginData
                .getAttribute(RESETPWD, phone + P_CODE);
        Map<String, Object> mpData = new HashMap<>(8);
        // A new random code is made on every call and always returned, but it is cached only when
        // the SMS code matches, so a value from a failed attempt never satisfies resetPassword.
        String randomCode = UUID.randomUUID().toString();
        // With no code cached, a _sendStatus of false, written by checkUserStatus for a phone
        // without users, gives the wrong-code message, so an unknown phone looks like a mistyped
        // code; otherwise the code is reported as expired.
        if (phoneVCode == null) {
			String status = CacheLoginData.getAttribute(RESETPWD,
					phone + "_sendStatus");
			String msg = null;
			if ("false".equals(status)) {
				msg = ResManager.loadKDString("短信验证码输入有误，请重新输入。",
						"ResetPasswordAction_15", BOS_LOGIN,
						new Object[0]);
			} else {
				msg = ResManager.loadKDString("短信验证码超时，请重新获取验证码。",
						"ResetPasswordAction_14", BOS_LOGIN,
						new Object[0]);
			}
            mpData.put(SUCCESS, false);
            mpData.put(MSG, msg);
        } else {
            mpData.put(SUCCESS, true);

            // The comparison is exact; the code is all digits, so case plays no part.
            if (!phoneVCode.equals(code)) {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ResManager.loadKDString("短信验证码输入有误，请重新输入。",
						"ResetPasswordAction_15", BOS_LOGIN,
						new Object[0]));
                String errorTime = CacheLoginData.getAttribute(RESETPWD,
                        phone + ERROR_TIME);
                int errorCount = 0;
                // Attempt counting: the first and second wrong entries store 1 and 2; the third
                // finds 2, empties the counter, the code and the throttle entry, and tells the
                // client to request a new SMS.
                if (errorTime != null && errorTime.trim().length() != 0) {
                    errorCount = Integer.parseInt(errorTime);
                    if (errorCount >= 2) {
                        mpData = new HashMap<>();
                        mpData.put(SUCCESS, false);
                        mpData.put(MSG, ResManager.loadKDString("验证失败，已超过验证次数，请重新发送短信验证码。",
								"ResetPasswordAction_16", BOS_LOGIN,
								new Object[0]));
                        mpData.put(REFRESH_CODE, true);
                        CacheLoginData.setAttribute(RESETPWD, phone + ERROR_TIME, "");
                        CacheLoginData.setAttribute(RESETPWD, phone + P_CODE, "");
                        CacheLoginData.setAttribute(RESETPWD, phone, "");
                        //3次验证码错误锁定后清除之前缓存数据
                        return mpData;
                    }
                }
                errorCount = errorCount + 1;
                // The error counter is written without a lifetime argument, unlike the code and
                // flag entries in this method.
                CacheLoginData.setAttribute(RESETPWD, phone + ERROR_TIME, String.valueOf(errorCount));
            } else {
                // A correct code resets the error counter to 0 and writes the two entries
                // resetPassword needs: the number flag and the random code, both for 300 seconds.
                CacheLoginData.setAttribute(RESETPWD, phone + ERROR_TIME, String.valueOf(0));
                CacheLoginData.setAttribute(RESETPWD, phone + "number", "true",
                        VERIFYCODE_LONGTIME);
                CacheLoginData.setAttribute(RESETPWD, phone + RANDOM_CODE, randomCode,
                        VERIFYCODE_LONGTIME);
            }
        }
        //手机号信息验证码验证通过后给Map设置一个随机数字
        mpData.put(RANDOM_CODE, randomCode);
        return mpData;
    }

    /**
     * 
     * 获取云平台手机验证码.
     * @param servletRequest  http请求
     * @param servletResponse  http响应
     * @throws IOException IOException
     **/
    public void getCloudPhoneCode(HttpServletRequest servletRequest,
                                  HttpServletResponse servletResponse) throws IOException {
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        // The account is the phone parameter, or the eMail parameter when phone is empty.
        String account = servletRequest.getParameter(PHONE);
        if (StringUtils.isEmpty(account)) {
            account = servletRequest.getParameter(E_MAIL);
        }
        Map<String, Object> mpData = new HashMap<>(8);
        
        boolean isEmail = ValidationUtils.isEmail(account);
        // In a global deployment only email accounts are accepted; elsewhere a non-email value
        // goes on as a phone.
        if (!isEmail) {
            boolean isGlobalDeploy = GlobalDeployUtils.isGlobalDeploy(RevProxyUtil.getTenantId(servletRequest));
            if (isGlobalDeploy) {
                mpData.put(SUCCESS, false);
                mpData.put(ERROR, ResManager.loadKDString("邮箱格式错误。",
                        "ResetPasswordAction_94",
                        BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
        }

        // 判断图片验证码
        String token = servletRequest.getParameter("token");
        String vCode = servletRequest.getParameter(V_CODE);
        // The image answer is read from the resetpwd namespace written by getVerifyCode, while the
        // outcome below is recorded under activepwd, where activeUser looks first.
        String vCodeCache = CacheLoginData.getAttribute(RESETPWD, account + token);
        if (vCodeCache == null) {
            mpData.put(SUCCESS, false);
            mpData.put(LEVEL, 2);
            mpData.put(ERROR, ResManager.loadKDString("验证码超时，请刷新后重新输入。",
                    "ResetPasswordAction_1",
                    BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }
        boolean isSame = vCodeCache.equalsIgnoreCase(vCode);
        if (isSame) {
            CacheLoginData.setAttribute("activepwd", account + token, "true",
                    VERIFYCODE_LONGTIME);
            mpData.put(SUCCESS, true);
        } else {
            CacheLoginData.setAttribute("activepwd", account + token, "verifyCodeFalse",
                    VERIFYCODE_LONGTIME);
            mpData.put(SUCCESS, false);
            mpData.put(LEVEL, 2);
            mpData.put(ERROR, ResManager.loadKDString("输入图形验证码错误，请重新输入。",
                    "ResetPasswordAction_2",
                    BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        // 请求是否频繁
        String attribute = CacheLoginData.getAttribute("activepwd", account);
        if (attribute != null && attribute.trim().length() != 0) {
            mpData.put(SUCCESS, false);
            mpData.put(LEVEL, 2);
            mpData.put(ERROR, String.format(ResManager.loadKDString("%s秒内仅能获取一次手机验证码，请稍后重试。",
                    "ResetPasswordAction_79",
                    BOS_LOGIN, new Object[0]), VERIFYCODE_TIMEOUT));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        RevProxyUtil.getTenantCode(servletRequest);
        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty()).getAccount();
        // Admin accounts are refused before any call to the cloud platform.
        if (AdminUtils.getAdminList().contains(account)) {
            mpData.put(SUCCESS, false);
            mpData.put(ERROR, ResManager.loadKDString("管理员无需激活。",
                    "ResetPasswordAction_17",
                    BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        } else {
            // The code request is logged whatever its outcome, and hasChangedPwd may then add to
            // or replace the reply for the activation page.
            mpData = getActiveCode(currentCenter, account);
            AppLogParams logParams = LoginLogUtils.initParams(servletRequest, currentCenter, account, isEmail ? EMAIL : PHONE);
            logParams.setOpName(ResManager.loadKDString("用户激活", "ResetPasswordAction_90", BOS_LOGIN, new Object[0]));
            LoginLogUtils.addAppLog(logParams);
            hasChangedPwd(servletRequest, mpData, account, currentCenter.getTenantId());
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
        }
    }

    /**
     * 激活页用户有无修改初始密码.
     * @param servletRequest  http请求
     * @param mpData 响应返回信息
     * @param account 账号
     **/
    private void hasChangedPwd(HttpServletRequest servletRequest, Map<String, Object> mpData, String account, String tenantId) {
        // Only requests from the activation page, marked by page=active, get this check.
        if ("active".equals(servletRequest.getParameter("page"))) {
            // ValidationUtils.isPhone selects a mobile lookup first; an email value falls through
            // to the email lookup in getUserInfo.
            DynamicObject dynamicObject = getUserInfo(ValidationUtils.isPhone(account), account, "id,truename,password");
            // No user found turns the reply into a failure even when the cloud already sent a
            // code.
            if (dynamicObject == null || org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("id"))) {
                mpData.put(SUCCESS, false);
                mpData.put(ERROR, ResManager.loadKDString("验证码发送失败。",
                        "ResetPasswordAction_13", BOS_LOGIN, new Object[0]));
                return;
            }

            String userDefaultPsw = PswStrategyUtils.getUserDefaultPsw(tenantId);
            // hasChangedPwd is added only when the stored hash no longer matches the tenant
            // default password.
            if (!checkDefaultPwd(dynamicObject, userDefaultPsw)) {//修改密码为false，未修改密码为true
                mpData.put("hasChangedPwd", true);
            }
        }
    }

    /**
     * 
     * 激活页获取用户信息.
     * @param phone  是否是手机号 true:手机号 false：邮箱
     * @param account  账号
     * @param selectProperties 查询字段   ,分割
     **/
    private DynamicObject getUserInfo(boolean phone, String account, String selectProperties) {
        // A phone lookup that returns null falls through to an email lookup with the same text;
        // otherwise the first element of the array is returned.
        if (phone) {
            DynamicObject[] userList = LoginUserService.getUserList(account, UserProperType.Mobile, selectProperties, false);
            if (userList != null) {
                return userList[0];
            }
        }
        DynamicObject[] userList =LoginUserService.getUserList(account, UserProperType.Email, selectProperties, false);
        if (userList != null) {
            return userList[0];
        }
        return null;
    }

    /**
     * 
     * 校验是否未修改初始密码.
     * @param user  user
     * @param defaultPsw  defaultPsw
     **/
    private boolean checkDefaultPwd(DynamicObject user, String defaultPsw) {
        // Hashes defaultPsw with the salt derived from the user id and compares it with the stored
        // password; true means the user still has the default password.
        return PasswordEncryptUtil.
                checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(user.getString("id")), defaultPsw, user.getString("password"));
    }

    /**
     * 
     * 获取激活用户验证码.
     * @param currentCenter  Account
     * @param account  账号（手机号或邮箱）
     **/
    private Map<String, Object> getActiveCode(Account currentCenter, String account) {
        Map<String, Object> obj  = new HashMap<>(8);
        boolean success = false;
        // The endpoint path is appended to the configured base URL; the query parameters are added
        // below once the signature is known.
        StringBuilder url = new StringBuilder(getBaseUrl()).append("clouderp/account/vcode");
        // reSendTime starts as the tenant SMS timeout in seconds and may be replaced by the
        // cloud's resend_in value.
        int reSendTime = LoginMessageUtils.getMsgTimeout(currentCenter);
        // This random code is cached only after a successful cloud reply that carries data, and
        // activeUser requires the client to send it back.
        String randomCode = java.util.UUID.randomUUID().toString();
        try {
            // t1 is both the timestamp query parameter and the last part of the signed string, so
            // the two must carry the same value.
            long t1 = System.currentTimeMillis();
            //根据账号获取user信息
            Map<String, String> paramMap = LoginUserService.getUserInfo(currentCenter, account);
            // Early returns here omit vCodeTime and randomCode and carry their text under error
            // rather than msg.
            if (paramMap == null || paramMap.isEmpty()) {
                obj.put(SUCCESS, false);
                obj.put(ERROR, ResManager.loadKDString("发送验证码失败，请联系管理员。",
                        "ResetPasswordAction_93",
                        BOS_LOGIN, new Object[0]));
                return obj;
            }

            // isactived 1 means the user is already active, so no code is requested from the
            // cloud.
            String isactived = paramMap.get("isactived");
            if ("1".equals(isactived)) {
                obj.put(SUCCESS, false);
                obj.put(ERROR, ResManager.loadKDString("用户已激活。",
                        "ResetPasswordAction_58",
                        BOS_LOGIN, new Object[0]));
                return obj;
            }

            List<Map<String, Object>> productList = LicenseService.getProductList(currentCenter);
            if (productList.isEmpty()) {
                obj.put(SUCCESS, false);
                obj.put(ERROR, ResManager.loadKDString("获取用户信息错误。",
                        "ResetPasswordAction_18",
                        BOS_LOGIN, new Object[0]));
                return obj;
            }

            // uid is fixed at 0, both in the signed string and in the query.
            String uid = "0";
            String usertype = paramMap.get("usertype");
            String is_remove_network = null;
            // 用户类型不为空且不是1、7时标记为1，否则为0
            if (!kd.bos.util.StringUtils.isEmpty(usertype) && !usertype.equals("1") && !usertype.equals("7")) {
                is_remove_network = "1";
            } else {
                is_remove_network = "0";
            }
            // Only the first licensed product supplies the client id, secret and product instance
            // code; a blank id or secret falls back to the values from LoginUtils.
            Map<String, Object> product = productList.get(0);
            StringBuilder s = new StringBuilder();
            Object clientId = product.get("clientId");
            Object clientSecret = product.get("clientSecret");
            Object prodInstId = product.get("prod_inst_code");
            if (ObjectUtils.isEmpty(clientId)) {
                clientId = getCloudClientId();
            }
            if (ObjectUtils.isEmpty(clientSecret)) {
                clientSecret = getClientSecret();
            }
            // The signed string is client id, client secret, uid, product instance code, account
            // and timestamp in that order, hashed with SHA-1; the client secret leaves the server
            // only inside this hash.
            s.append(clientId)
                    .append(clientSecret)
                    .append(uid)
                    .append(prodInstId)
                    .append(account)
                    .append(t1);
            String signiture = TransferUtil.sha1(s.toString());
            boolean isEmail = ValidationUtils.isEmail(account);
            String erp_account = paramMap.get("username");
            String name = paramMap.get("truename");
            if (kd.bos.util.StringUtils.isEmpty(name)) {
                name = account;
            }

            // A missing user name or real name falls back to the account, since both values are
            // URL-encoded as UTF-8 into the query.
            if (kd.bos.util.StringUtils.isEmpty(erp_account)) {
                erp_account = account;
            }
            // Emails go in the email parameter and phones in the phone parameter; the rest of the
            // query is the same in both branches.
            if (isEmail) {
                url.append(CLIENT_ID2).append(clientId)
                        .append(UID_STR).append(uid)
                        .append("&erp_account=").append(URLEncoder.encode(erp_account, UTF_8))
                        .append("&name=").append(URLEncoder.encode(name, UTF_8))
                        .append(PROD_INST_CODE_STR).append(prodInstId)
                        .append(TIMESTAMP_STR).append(t1)
                        .append("&email=").append(account)
                        .append("&is_remove_network=").append(is_remove_network)
                        .append(SIGNITURE_STR).append(signiture);
            } else {
                url.append(CLIENT_ID2).append(clientId)
                        .append(UID_STR).append(uid)
                        .append("&erp_account=").append(URLEncoder.encode(erp_account, UTF_8))
                        .append("&name=").append(URLEncoder.encode(name, UTF_8))
                        .append(PROD_INST_CODE_STR).append(prodInstId)
                        .append(TIMESTAMP_STR).append(t1)
                        .append("&phone=").append(account)
                        .append("&is_remove_network=").append(is_remove_network)
                        .append(SIGNITURE_STR).append(signiture);
            }
            // A null or empty reply leaves success false with no error text.
            String returnValue = HttpClientUtils.get(url.toString());
            if (returnValue != null && returnValue.length() > 0) {
                Map<?, ?> map = JSONObject.parseObject(returnValue, Map.class);
                // errcode 0 means the cloud accepted the request and sent the code.
                if (map.get(ERRCODE) != null && "0".equals(String.valueOf(map.get(ERRCODE)))) {
                    success = true;
                    Map<String, Object> data = null != map.get("data") ? (Map<String, Object>)map.get("data") : null;
                    if (null != data) {
                        // resend_in from the data block, in seconds, replaces the local timeout;
                        // for example 90 gives a vCodeTime of 90000 ms.
                        reSendTime = null != data.get("resend_in") ? Integer.parseInt(String.valueOf(data.get("resend_in"))) : reSendTime;
                        // The throttle entry checked by getCloudPhoneCode lasts reSendTime
                        // seconds, while the random code lasts 300 seconds.
                        CacheLoginData.setAttribute("activepwd", account, account, reSendTime);
                        CacheLoginData.setAttribute("activepwd", account + RANDOM_CODE, randomCode,
                                VERIFYCODE_LONGTIME);
                    }
                } else if (map.get(ERRCODE) != null && "4006".equals(String.valueOf(map.get(ERRCODE)))) {
                    obj.put(ERROR, ResManager.loadKDString("系统未注册，请先联系管理员同步许可。",
                            "ResetPasswordAction_80",
                            BOS_LOGIN, new Object[0]));
                    obj.put("errorCode", map.get(ERRCODE));
                } else if (map.get(ERRCODE) != null && "1022".equals(String.valueOf(map.get(ERRCODE)))) {
                    obj.put(ERROR, ResManager.loadKDString("签名不一致，请联系管理员同步许可后再重新登录。",
                            "ResetPasswordAction_87",
                            BOS_LOGIN, new Object[0]));
                    obj.put("errorCode", map.get(ERRCODE));
                } else{
                    obj.put(ERROR, map.get(DESCRIPTION_CN));
                    obj.put("errorCode", map.get(ERRCODE));
                }
            }
        } catch (Exception e) {
            // Exceptions from the lookup, the HTTP call or parsing are only logged; the method
            // still returns a map with success false.
            logger.error("getActiveCode error == " + e);
        }
        // These three keys are set on every path that reaches here, so the client gets a countdown
        // and a random code even when the request failed.
        obj.put(SUCCESS, success);
        obj.put(V_CODE_TIME, reSendTime * 1000);
        obj.put(RANDOM_CODE, randomCode);
        return obj;
    }

    /**
     * 从数据库获得用户信息.
     * @param currentAccount Account 账套实例
     * @param account 登录用户账号
     * @return map
     */
    private Map<String, String> getUserInfo(Account currentAccount, String account) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
            // The first license row's product instance code is required; with no license row the
            // method returns null before querying users.
            String licSql = "SELECT FPRODINSTCODE from t_lic_license";
            stmt = conn.prepareStatement(licSql);
            rs = stmt.executeQuery();
            Map<String, String> map = new HashMap<String, String>();

            boolean hasProdCode = false;
            if (rs.next()) {
                map.put(PROD_INST_CODE, rs.getString(1));
                hasProdCode = true;
            }
            // The first result set and statement are closed here so the variables can be reused
            // for the user query; finally closes whatever is open at exit.
            SQLUtils.cleanup(rs, stmt);
            if (!hasProdCode) {
                return null;
            }

            boolean isEmail = ValidationUtils.isEmail(account);
            String sql;
            if (isEmail) {
                // 根据邮箱或手机号查询用户信息
                sql = "SELECT t.femail,t.fuid,u.fusername,t.ftruename,t.fusertype,t.fid,u.fisactived from t_sec_user t left join t_sec_user_u u on t.fid = u.fid where t.femail = ? and t.fnumber not in('administrator','cosmic','security','auditor') and t.fenable = '1' and u.fisforbidden = '0' ";

            } else {
                sql = "SELECT t.fphone,t.fuid,u.fusername,t.ftruename,t.fusertype,t.fid,u.fisactived from t_sec_user t left join t_sec_user_u u on t.fid = u.fid where t.fphone = ? and t.fnumber not in('administrator','cosmic','security','auditor') and t.fenable = '1' and u.fisforbidden = '0' ";
            }
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, account);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column one is the email or the phone depending on the query, but it is stored
                // under the phone key in both cases.
                map.put(PHONE, rs.getString(1));
                map.put("uid", rs.getString(2));
                map.put("username", rs.getString(3));
                map.put("truename", rs.getString(4));
                map.put("usertype", rs.getString(5));
                map.put("fid", rs.getString(6));
                map.put("isactived", rs.getString(7));
                return map;
            }
            SQLUtils.cleanup(rs, stmt);
        } catch(SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        } catch(Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        } finally {
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return null;
    }


    /**
     * 
     * resetpwd.
     **/
    private static final String RESETPWD = "resetpwd";
    /**
     * 
     * activepwd.
     **/
    private static final String ACTIVEPWD = "activepwd";
    /**
     * 
     * 0.
     **/
    private static final String VALUE_0 = "0";
    /**
     * 
     * 1.
     **/
    private static final String VALUE_1 = "1";
    /**
     * 
     * 保存新密码.
     * @param servletRequest  http请求
     * @param servletResponse  http响应
     * @throws IOException IOException
     **/
    public void resetPassword(HttpServletRequest servletRequest,
                              HttpServletResponse servletResponse) throws IOException {
        // An empty random code makes the private overload read randomCode from the request
        // instead.
        resetPassword(servletRequest, servletResponse, "");
    }

    /**
     * 
     * 保存新密码.
     * @param servletRequest  http请求
     * @param servletResponse  http响应
     * @param randomCode 短信验证码校验通过后生成的随机码
     * @throws IOException IOException
     **/
    private void resetPassword(HttpServletRequest servletRequest,
                               HttpServletResponse servletResponse, String randomCode) throws IOException {
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);

        try {
            // Requests other than POST are rejected here with the error code and message of the
            // thrown KDException.
            LoginUtils.forcePOSTSubmitCheck(servletRequest);
        } catch (KDException ex) {
            logger.error("resetPassword异常", ex);
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(servletResponse, resp);
            return;
        }

        Map<String, Object> mpData = new HashMap<>(8);
        String type = servletRequest.getParameter("type");
        String password = servletRequest.getParameter("password");
        String phone = servletRequest.getParameter(PHONE);

        String accessKey = servletRequest.getParameter("accessKey");
        String userID = "";

        String userKey = "";
        LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
        Account currentCenter = loginAccount.getAccount();
        String accountIdParameter = loginAccount.getAccountId();

        if (StringUtils.isEmpty(randomCode)) {
            randomCode = servletRequest.getParameter(RANDOM_CODE);
        }
        String passwordWarning = servletRequest.getParameter(PASSWORD_WARNING);

        // Three modes share the rest of the method: password warning, chosen by
        // passwordWarning=true and overriding type; email, chosen by type=email; and anything
        // else, which is the phone flow.
        if (kd.bos.login.utils.StringUtils.isNotEmpty(passwordWarning) && Boolean.parseBoolean(passwordWarning)) {
            type = PASSWORD_WARNING;
            // The cached value is a user id and a random code joined by a comma; for example
            // 1001,abc yields user 1001 and requires randomCode abc.
            String passwordWarningCache = CacheLoginData.getAttribute(PASSWORD_WARNING, currentCenter.getAccountId() + "-" + phone + "-verifyCode");
            if (kd.bos.login.utils.StringUtils.isNotEmpty(passwordWarningCache) && passwordWarningCache.split(",").length > 0) {
                userID = passwordWarningCache.split(",")[0];
                String randomCodeCache = passwordWarningCache.split(",")[1];
                // A mismatch throws a KDException instead of writing a JSON reply.
                if (!randomCode.equals(randomCodeCache)) {
                    throw new KDException(LoginErrorCode.loginBizException,
                            String.format(ResManager.loadKDString("禁止此操作登录，请重新登录。",
                                    "LoginAction_24",
                                    BOS_LOGIN, new Object[0])));
                }
                // The password arrives encrypted and is decrypted with the phone and accessKey for
                // this account.
                password = LoginUtils.getDecryptedPassword(password, phone, accessKey, currentCenter.getAccountId());
            } else {
                mpData.put(SUCCESS, false);
                mpData.put("overtime", true);
                mpData.put(MSG, ResManager.loadKDString("重置密码超时，请重新操作。",
                        "ResetPasswordAction_78",
                        BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
        } else if (EMAIL.equals(type)) {
            userKey = servletRequest.getParameter("userKey");
            // userKey comes from the emailed link; sendEmail stored the user id under it for 30
            // minutes.
            userID = CacheLoginData.getAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userKey);
            if (StringUtils.isBlank(userID)) {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ResManager.loadKDString("链接已过期，请重新获取链接。",
                        "ResetPasswordAction_19",
                        BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }

            // accountId为空时，从缓存中取与userID绑定的accountId
            if (StringUtils.isEmpty(accountIdParameter)) {
                // sendEmail also stored the account id under the user id, so a link opened without
                // an account id still resolves the tenant.
                accountIdParameter = CacheLoginData.getAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userID);
            }

            // In the email flow userKey, not the phone, is the second decryption argument.
            password = LoginUtils.getDecryptedPassword(password, userKey, accessKey, currentCenter.getAccountId());
        } else {
            password = LoginUtils.getDecryptedPassword(password, phone, accessKey, currentCenter.getAccountId());
            // phone plus number is the flag verifyPhoneCode sets after a correct SMS code; without
            // it the reset is reported as timed out.
            String phonePwdCache = CacheLoginData
                    .getAttribute(RESETPWD, phone + NUMBER);
            CacheLoginData
                    .getAttribute(RESETPWD, phone + P_CODE);

            String randomCodeCache = CacheLoginData.getAttribute(RESETPWD, phone + RANDOM_CODE);

            if (phonePwdCache == null || phonePwdCache.trim().length() == 0) {
                mpData.put(SUCCESS, false);
                mpData.put("overtime", true);
                mpData.put(MSG, ResManager.loadKDString("重置密码超时，请重新操作。",
                        "ResetPasswordAction_78",
                        BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }

            // The random code must equal the one verifyPhoneCode cached for this phone; an absent
            // entry or a mismatch throws.
            if (kd.bos.util.StringUtils.isEmpty(randomCodeCache) || !randomCodeCache.equals(randomCode)) {
                throw new KDException(LoginErrorCode.loginBizException,
                        String.format(ResManager.loadKDString("非法操作！",
						"ApiInterfaceAction_4", BOS_LOGIN, new Object[0])));
            }
        }

        if (password == null || password.trim().length() == 0) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG, ResManager.loadKDString("新密码不能为空。",
                    "ResetPasswordAction_21",
                    BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        // Custom rules run on the plain password before the user is known; the strategy check that
        // uses the password history follows once the user is loaded.
        Map<String, Object> verifyPwdResult = PswStrategyService.customVerifyPassword(password);
        if (verifyPwdResult != null && verifyPwdResult.get(SUCCESS) != null && !(Boolean)verifyPwdResult.get(SUCCESS)) {
            mpData.put(SUCCESS, false);
            mpData.put(MSG, verifyPwdResult.get(MSG));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        } else {
            // The target account comes from accountIdParameter, which in the email flow may be the
            // cached value, while the log entry and cache cleanup below use the request's account.
            Account currentAccount = LoginAccountFactory.createInstanceByCustom(accountIdParameter, servletRequest).getAccount();
            LoginUtils.createGuestRequestContext(servletRequest, currentAccount);
            String fid = "";
            String uid = "";
            String fpswhisstr = "";
            String fusername = "";
            String fphone = "";
            String femail = "";

            DynamicObject[] userArray  = null;
            // Phone flow: admin names are looked up by user name and other values by mobile. Email
            // and password-warning flows look up by the user id taken from the cache.
            if (!EMAIL.equals(type) && !PASSWORD_WARNING.equals(type)) {
                if (AdminUtils.getAdminList().contains(phone)) {
                    userArray  = LoginUserService.getUserList(phone, UserProperType.UserName, false);
                } else {
                    userArray = LoginUserService.getUserList(phone, UserProperType.Mobile, false);
                }
            } else {
                userArray = LoginUserService.getUserList(userID, UserProperType.UserId, true);
            }
            if (userArray != null && userArray.length > 0) {
                // Only the first matching user is used.
                DynamicObject user = userArray[0];
                uid = user.getString("id");
                fid = user.getString("id");
                fpswhisstr = user.getString("pswhisstr");
                fusername = user.getString("username");
                fphone = user.getString(PHONE);
                femail = user.getString(EMAIL);
            }

            // The new hash is salted with a value derived from the user id, and the same hash is
            // appended to the history below.
            String encrypt = PasswordEncryptUtil.getEncryptePasswordWithSalt(password, LoginUtils.getCorrectUserIDSalt(fid));
            // The password may not contain the user name, phone or email as a substring; indexOf
            // is case-sensitive, so with user name sam the password xsam12 is rejected and Sam12
            // is not.
            if (StringUtils.isNotBlank(fusername) && (password.indexOf(fusername) != -1)) {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ResManager.loadKDString("密码不能包含用户名。", "ResetPasswordAction_53", BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            } else if (StringUtils.isNotBlank(fphone) && (password.indexOf(fphone) != -1)) {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ResManager.loadKDString("密码不能包含手机号。", "ResetPasswordAction_51", BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            } else if (StringUtils.isNotBlank(femail) && (password.indexOf(femail) != -1)) {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ResManager.loadKDString("密码不能包含邮箱。", "ResetPasswordAction_52", BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }

            // checkPsw returning true means the password holds whitespace, has leading or trailing
            // spaces, or contains a character above U+00FF.
            if (checkPsw(password)) {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ResManager.loadKDString("密码不能含有空格、中文、非法符号。",
						"ResetPasswordAction_60", BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }

            // The strategy check receives the current history string, letting it reject recently
            // used passwords.
            verifyPwdResult = PswStrategyService.verifyPwdByStrategy(currentAccount, Long.parseLong(fid), password, fpswhisstr);
            if (verifyPwdResult != null && verifyPwdResult.get(SUCCESS) != null && !(Boolean)verifyPwdResult.get(SUCCESS)) {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, verifyPwdResult.get(MSG));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            } else {
                // History update: an empty or single-space history becomes just the new hash;
                // fewer than ten entries get the hash appended; at ten or more the first entry is
                // blanked and the leading comma cut, so h1,...,h10 becomes h2,...,h10,new.
                if (StringUtils.isEmpty(fpswhisstr) || " ".equals(fpswhisstr)) {
                    fpswhisstr = encrypt;
                } else {
                    String[] pswHisStrs = fpswhisstr.split(",");
                    if (pswHisStrs.length < 10) {
                        fpswhisstr = fpswhisstr + "," + encrypt;
                    } else {
                        pswHisStrs[0] = "";
                        fpswhisstr = StringUtils.join(pswHisStrs, ",").substring(1);
                        fpswhisstr = fpswhisstr + "," + encrypt;
                    }
                }
            }

            LoginUserDTO loginUserDTO = new LoginUserDTO();
            loginUserDTO.setPassword(encrypt);
            loginUserDTO.setPasswordHis(fpswhisstr);
            loginUserDTO.setUserId(Long.parseLong(fid));
            // ActiveUserService is built with the string false for this call; a false return
            // reports failure and leaves all cache entries in place.
            if (!new ActiveUserService("false").resetUserPassword(loginUserDTO)) {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ResManager.loadKDString("重置密码失败!", "ResetPasswordAction_25", BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            } else {
                // userInfo supplies forgid for the login log entry written next.
                Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserId(currentAccount, fid, lang.toString());
                SessionParams params = new SessionParams();
                params.setClientEnum(AgentUtil.isMobile(servletRequest) ? LoginClientEnum.MOBILE : LoginClientEnum.WEB);
                params.setIP(NetAddressUtils.getRemoteHost(servletRequest));
                LoginLogUtils.addLog(currentCenter, LoginLogUtils.initLoginLogInfo(fid, userInfo.get("forgid"), params, "ResetPassword"));
                // After a successful reset the SMS send counts, the locally cached login passwords
                // and the reset-flow cache entries are cleared, so the used codes and links cannot
                // be replayed.
                LoginUtils.clearSmsSendTimes(currentCenter.getAccountId(), fphone);
                removePasswordCache(fusername, fphone, femail);
                clearCache(currentCenter, phone, userKey, fid);
            }
            mpData.put(SUCCESS, true);
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
        }
    }

    /**
     * 
     * 校验验证码，并修改密码.
     * @param servletRequest  http请求
     * @param servletResponse  http响应
     * @throws IOException IOException
     **/
    public void verifyPhoneCodeAndResetPwd(HttpServletRequest servletRequest,
                                           HttpServletResponse servletResponse) throws IOException {
        // The random code returned by a successful check is the one just cached for this phone, so
        // resetPassword's random-code comparison passes without the client sending it.
        Map<String, Object> mpData = verifyPhoneCode(servletRequest);
        Object isSuccess = mpData.get(SUCCESS);
        if (isSuccess != null && Boolean.parseBoolean(isSuccess.toString())) {
            String randomCode = "";
            Object value = mpData.get(RANDOM_CODE);
            if (value != null) {
                randomCode = value.toString();
            }
            resetPassword(servletRequest, servletResponse, randomCode);
        } else {
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);

        }
    }

    /**
     * 
     * 检查密码是否包含空格、中文、非法符号.
     * @param password  password
     **/
    private boolean checkPsw(String password) {
        /*如果密码不为空，但是需要无空格、中文，且输入密码的时候不能输入左右换行*/
        String pattern = "\\s{1,}";
        // True when the password is blank, splits into more than one part on whitespace, differs
        // from its trimmed form, or holds a character above U+00FF. For example, a b splits in
        // two; abc with a trailing space splits into one part but fails the trim test.
        String[] split = password.split(pattern);
        return StringUtils.isBlank(password)
                || split.length > 1
                || !password.equals(password.trim())
                || isContainChineseChar(password);
    }

    /**
     * 
     * 检查是否含有中文.
     * @param value  value
     **/
    private boolean isContainChineseChar(String value) {
        // The class matches any character outside U+0000 to U+00FF, so accented Latin-1 letters
        // pass while CJK and other higher characters are caught.
        String pattern = "[^\\x00-\\xff]{1,}";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(value);
        return m.find();
    }

    /**
     * 
     * 清空缓存.
     * @param currentCenter  Account
     * @param phone  phone
     * @param userKey  userKey
     * @param fid  fid
     **/
    private void clearCache(Account currentCenter, String phone, String userKey, String fid) {
        // Resets the web password-failure counter for the user, then removes the phone-flow
        // entries, the email link key and the password-warning entry.
        StrategeUtils.clearPasswordWrongTimes(currentCenter, fid, LoginClientEnum.WEB.toString());
        CacheLoginData.remove(RESETPWD, phone + P_CODE);
        CacheLoginData.remove(RESETPWD, phone);
        CacheLoginData.remove(RESETPWD, phone + NUMBER);
        CacheLoginData.remove(RESETPWD, phone + RANDOM_CODE);
        CacheLoginData.remove(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userKey);
        CacheLoginData.remove(PASSWORD_WARNING, currentCenter.getAccountId() + "-" + phone + "-verifyCode");
    }

    /**
     * 
     * removePasswordCache.
     * @param fusername  fusername
     * @param fphone  fphone
     * @param femail  femail
     **/
    private void removePasswordCache(String fusername, String fphone, String femail) {
        // Evicts local cache entries named by user name, phone and email plus the s_login_password
        // suffix, and also the administrator entry on each call.
        String loginPassword = "s_login_password";
        LocalCacheUtils.remove(fusername + loginPassword);
        LocalCacheUtils.remove(fphone + loginPassword);
        LocalCacheUtils.remove(femail + loginPassword);
        LocalCacheUtils.remove("administrator" + loginPassword);
    }

    /**
     * 
     * 校验激活验证码，并修改用户激活状态.
     * @param servletRequest  http请求
     * @param servletResponse  http响应
     * @throws IOException IOException
     **/
    public void activeUser(HttpServletRequest servletRequest,
                           HttpServletResponse servletResponse) throws IOException {
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);

        try {
            // Requests other than POST are rejected with the KDException's error code and message.
            LoginUtils.forcePOSTSubmitCheck(servletRequest);
        } catch (KDException ex) {
            logger.error("activeUser异常", ex);
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(servletResponse, resp);
            return;
        }

        Map<String, Object> mpData = new HashMap<>(8);
        String account = servletRequest.getParameter(PHONE);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(account)) {
            account = servletRequest.getParameter(E_MAIL);
        }

        // As in getCloudPhoneCode, a global deployment accepts only email accounts.
        boolean isEmail = ValidationUtils.isEmail(account);
        if (!isEmail) {
            boolean isGlobalDeploy = GlobalDeployUtils.isGlobalDeploy(RevProxyUtil.getTenantId(servletRequest));
            if (isGlobalDeploy) {
                mpData.put(SUCCESS, false);
                mpData.put(ERROR, ResManager.loadKDString("邮箱格式错误。",
                        "ResetPasswordAction_94",
                        BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
        }

        LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
        Account currentCenter = loginAccount.getAccount();
        String vCode = servletRequest.getParameter(V_CODE);
        String token = servletRequest.getParameter("token");

        //图片验证码放在单点中的情况下，图片验证码取不到，激活接口单独处理。
        String verifyCode = CacheLoginData.getAttribute(ACTIVEPWD, account + token);
        String vCodeCache = CacheLoginData.getAttribute(RESETPWD, account + token);
        if (kd.bos.login.utils.StringUtils.isEmpty(verifyCode) && kd.bos.login.utils.StringUtils.isNotEmpty(vCode)) {
            if (kd.bos.util.StringUtils.isNotEmpty(vCodeCache) && !vCodeCache.equalsIgnoreCase(vCode)) {
                mpData.put(SUCCESS, false);
                mpData.put(LEVEL, 2);
                mpData.put(ERROR, ResManager.loadKDString("输入图形验证码错误，请重新输入。",
                        "ResetPasswordAction_2",
                        BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
        }

        if (AdminUtils.getAdminList().contains(account)) {
            mpData.put(SUCCESS, false);
            mpData.put(ERROR, ResManager.loadKDString("管理员无需激活。",
                    "ResetPasswordAction_17",
                    BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
            return;
        }

        String randomCode = servletRequest.getParameter(RANDOM_CODE);
        String randomCodeCache = CacheLoginData.getAttribute(ACTIVEPWD, account + RANDOM_CODE);
        // Both random codes must be present and equal; when either is missing, the final else
        // branch reports a wrong code.
        if (!kd.bos.util.StringUtils.isEmpty(randomCodeCache) && !kd.bos.util.StringUtils.isEmpty(randomCode)) {
            if (!randomCode.equals(randomCodeCache)) {
                mpData.put(SUCCESS, false);
                mpData.put(ERROR, ResManager.loadKDString("短信/邮箱验证码输入错误，请重新输入。",
                        "ResetPasswordAction_88",
                        BOS_LOGIN, new Object[0]));
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
            String code = servletRequest.getParameter("code");
            // ActiveUserService reads the new password from the request; a failed check sends its
            // own map back unchanged.
            ActiveUserService hasChangedPwdService = new ActiveUserService(servletRequest, account, currentCenter);
            mpData = hasChangedPwdService.customVerifyPassword();
            if (null != mpData.get(SUCCESS) && true != (Boolean)mpData.get(SUCCESS)) {
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            } else {
                 //获取userId
                Map<String, String> paramMap = LoginUserService.getUserInfo(currentCenter, account);
                // fid, the user id, is needed for the DTO and for the privacy-policy record below.
                if (paramMap == null || paramMap.isEmpty() || ObjectUtils.isEmpty(paramMap.get("fid"))) {
                    mpData.put(SUCCESS, false);
                    mpData.put(MSG, ResManager.loadKDString("该用户未注册，请联系管理员。",
                            "ResetPasswordAction_9",
                            BOS_LOGIN, new Object[0]));
                    String result = JSONUtils.toString(mpData);
                    ActionUtil.writeResponseJson(servletResponse, result);
                    return;
                }

                // 校验账号密码策略
                Map<String, Object> verifyPwdResult = hasChangedPwdService.verifyPwdByStrategy(paramMap, currentCenter);
                if (verifyPwdResult != null && verifyPwdResult.get(SUCCESS) != null && !(Boolean)verifyPwdResult.get(SUCCESS)) {
                    mpData.put(SUCCESS, false);
                    mpData.put(MSG, verifyPwdResult.get(MSG));
                    String result = JSONUtils.toString(mpData);
                    ActionUtil.writeResponseJson(servletResponse, result);
                    return;
                }

                Boolean success = false;
                String responseData = "";
                LoginUserDTO loginUserDTO = new LoginUserDTO();
                loginUserDTO.setUserId(Long.parseLong(paramMap.get("fid")));

                ParametersUtils.removeUserInfoBykey(currentCenter, account);
                // verifyCloudCode returns the cloud's parsed JSON, or an empty map when the call
                // failed, in which case success stays false.
                Map<String, Object> result = verifyCloudCode(currentCenter, account, code);
                if (null != result && result.size() > 0) {
                    if (result.get(ERRCODE) != null && VALUE_0.equals(String.valueOf(result.get(ERRCODE)))) {
                        Map<String, Object> data = null != result.get("data") ? (Map<String, Object>)result.get("data") : null;
                        String uid = "";
                        if (null != data) {
                            // The cloud's uid, or 0 when it is missing, is set on the DTO before
                            // the activation call.
                            uid = null != data.get("uid") ? data.get("uid").toString() : VALUE_0;
                        } else {
                            uid = VALUE_0;
                        }
                        loginUserDTO.setUid(Long.parseLong(uid));
                        success = activeUser(currentCenter, loginUserDTO);
                    } else if (result.get(ERRCODE) != null && "4006".equals(String.valueOf(result.get(ERRCODE)))) {
                        mpData.put(MSG, ResManager.loadKDString("系统未注册，请先联系管理员同步许可。",
                                "ResetPasswordAction_80",
                                BOS_LOGIN, new Object[0]));
                        mpData.put(SUCCESS, false);
                    } else {
                        mpData.put(SUCCESS, false);
                        logger.info(String.valueOf(result.get(DESCRIPTION_CN)));
                        mpData.put(MSG, ResManager.loadKDString("短信/邮箱验证码不存在或已过期，请重新获取。",
								"ResetPasswordAction_110", BOS_LOGIN,
								new Object[0]));
                        responseData = JSONUtils.toString(mpData);
                        ActionUtil.writeResponseJson(servletResponse, responseData);
                        return;
                    }
                }

                // Activation and password reset are separate steps, so a user can end up active
                // while the reset fails, and the reply says so.
                if (success) {
                    if (hasChangedPwdService.resetPassWord(paramMap, loginUserDTO)) {
                        mpData.put(SUCCESS, true);
                    } else {
                        mpData.put(SUCCESS, false);
                        mpData.put(MSG, ResManager.loadKDString("激活成功，密码重置失败。",
                                "ResetPasswordAction_28",
                                BOS_LOGIN, new Object[0]));
                    }
                    PrivacyPolicyService.signPrivacyPolicy(servletRequest,paramMap.get("fid"));
                    // The removed key is prodInstId plus account plus account id in the activepwd
                    // namespace.
                    StringBuilder keyStr = new StringBuilder("prodInstId").append(account).append(currentCenter.getAccountId());
                    CacheLoginData.remove(ACTIVEPWD, keyStr.toString());
                } else {
                    mpData.put(SUCCESS, false);
                    mpData.put(MSG, ResManager.loadKDString("用户激活失败。",
                                "ResetPasswordAction_29",
                                BOS_LOGIN, new Object[0]));
                }
                responseData = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, responseData);
            }
        } else {
            mpData.put(SUCCESS, false);
            mpData.put(ERROR, ResManager.loadKDString("短信/邮箱验证码输入错误，请重新输入。",
                        "ResetPasswordAction_88",
                        BOS_LOGIN, new Object[0]));
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
        }

    }

    /**
     * 
     * 修改密码
     * @param currentCenter  currentCenter
     * @param account  account
     * @param password  password
     **/
    private boolean resetPsw(Account currentCenter, String account, String password) {
        // Sets the active flag and the password in one update for an enabled user of type 1 to 5,
        // matched by email or phone; returns true when at least one row changed, and wraps any
        // failure in a KDException.
        Connection conn = null;
        PreparedStatement stmt = null;
        String sql;
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
            if (dataBaseProperties == null) {
                throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
            }
            conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
            /**根据手机号或邮箱更新用户信息**/
            if (ValidationUtils.isEmail(account)) {
                sql = "UPDATE t_sec_user_u SET FISACTIVED = '1' , FPASSWORD = ? where fid = " +
						"(SELECT fid from t_sec_user where FENABLE = '1' "
                        + "and FEMAIL = ? AND FUSERTYPE IN ('1','2','3','4','5'))";
            } else {
                sql = "UPDATE t_sec_user_u SET FISACTIVED = '1' , FPASSWORD = ? where fid = "
						+ "(SELECT fid from t_sec_user where FENABLE = '1' "
						+ "and FPHONE = ? AND FUSERTYPE IN ('1','2','3','4','5'))";
            }
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, password);
            stmt.setString(2, account);
            int update = stmt.executeUpdate();
            return update > 0;
        } catch(SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        } catch(Exception e) {
            throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        } finally {
            SQLUtils.cleanup(stmt, conn);
        }
    }

    /**
     * 
     * 厂商平台激活验证码校验
     * @param currentCenter Account
     * @param account 手机号或邮箱
     * @param vcode  code
     **/
    private Map<String, Object> verifyCloudCode(Account currentCenter, String account, String vcode) {
        Map<String, Object> result = new HashMap<>();
        StringBuilder url = new StringBuilder(getBaseUrl()).append("clouderp/account/vcode/verifying");
        try {
            long t1 = System.currentTimeMillis();
            // A null paramMap, meaning no license row or no matching user, returns an error map
            // without errcode, which callers treat as failure.
            Map<String, String> paramMap = LoginUserService.getUserInfo(currentCenter, account);
            if (paramMap == null) {
                result.put(SUCCESS, false);
                result.put(ERROR, ResManager.loadKDString("系统异常，请联系管理员。",
                        "ResetPasswordAction_3",
                        BOS_LOGIN, new Object[0]));
                return result;
            }

            String uid = "0";
            List<Map<String, Object>> productList = LicenseService.getProductList(currentCenter);
            // An empty product list throws here; the catch logs it and the empty result map is
            // returned.
            Map<String, Object> product = productList.get(0);
            Object clientId = product.get("clientId");
            Object clientSecret = product.get("clientSecret");
            Object prodInstId = product.get("prod_inst_code");
            if (ObjectUtils.isEmpty(clientId)) {
                clientId = getCloudClientId();
            }
            if (ObjectUtils.isEmpty(clientSecret)) {
                clientSecret = getClientSecret();
            }

            // The value from the user record is what gets signed and sent, not the account
            // argument; it holds the email or the phone depending on the lookup.
            String phone = paramMap.get(PHONE);
            StringBuilder s = new StringBuilder();
            // The signed string is client id, client secret, uid 0, product instance code,
            // account, the code and timestamp in that order, then hashed with SHA-1.
            s.append(clientId)
                    .append(clientSecret)
                    .append(uid)
                    .append(prodInstId)
                    .append(phone)
                    .append(vcode)
                    .append(t1);
            String signiture = TransferUtil.sha1(s.toString());
            boolean isEmail = ValidationUtils.isEmail(phone);
            if (isEmail) {
                url.append(CLIENT_ID2).append(clientId)
                        .append(UID_STR).append(uid)
                        .append(PROD_INST_CODE_STR).append(prodInstId)
                        .append("&vcode=").append(vcode)
                        .append(TIMESTAMP_STR).append(t1)
                        .append("&email=").append(phone)
                        .append(SIGNITURE_STR).append(signiture);
            } else {
                url.append(CLIENT_ID2).append(clientId)
                        .append(UID_STR).append(uid)
                        .append(PROD_INST_CODE_STR).append(prodInstId)
                        .append("&vcode=").append(vcode)
                        .append(TIMESTAMP_STR).append(t1)
                        .append("&phone=").append(phone)
                        .append(SIGNITURE_STR).append(signiture);
            }
            // The raw reply is logged and, when non-empty, parsed into the map returned to the
            // caller.
            String returnValue = HttpClientUtils.get(url.toString());
            logger.info("verifyCloudCode : returnValue = " + returnValue);
            if (returnValue != null && returnValue.length() > 0) {
                result = JSONObject.parseObject(returnValue, Map.class);
            }
        } catch (Exception e) {
            logger.error("verifyCode error == " + e);
        }
        return result;
    }

    /**
     * 
     * 短信验证码校验规则，不允许出现连续两个数字一样
     * @param msg  短信验证码
     **/
    private String modifyPhoneCode(String msg) {
        // Scans left to right and, when a digit equals its left neighbour, raises it by one, with
        // 9 wrapping to 0 because the colon after 9 in ASCII is replaced by 48, the code for 0.
        // The raised digit then differs from its left neighbour and is compared with its right one
        // next, so no two adjacent digits end up equal. Examples: 000042 becomes 010142, and 990
        // becomes 901.
        char[] chars = msg.toCharArray();
        for (int i = 0; i < msg.length() - 1; i++) {
            if (chars[i] == chars[i + 1]) {
                chars[i + 1] = (char) (chars[i + 1] + 1);
                if (chars[i + 1] == ':') {
                    chars[i + 1] = 48;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(chars);
        msg = sb.toString();
        return msg;
    }

    /**
     * 
     * 云平台接口一
     * @param servletRequest  http请求
     * @param servletResponse  http响应
     * @throws IOException IOException
     **/
    public void getCodeFromCloudPlatform(HttpServletRequest servletRequest,
                                         HttpServletResponse servletResponse) throws IOException {
        Map<String, Object> mpData = new HashMap<>();
        String phone = servletRequest.getParameter(PHONE);
        RevProxyUtil.getTenantCode(servletRequest);
        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty()).getAccount();

        // Requests an activation code for the phone parameter and returns getActiveCode's map as
        // it is.
        mpData = getActiveCode(currentCenter, phone);
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, result);
    }

    /**
     * 
     * 云平台接口二
     * @param servletRequest  http请求
     * @param servletResponse  http响应
     * @throws IOException IOException
     **/
    public void verifyCode2CloudPlatform(HttpServletRequest servletRequest,
                                         HttpServletResponse servletResponse) throws IOException {
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);
        try {
            // Requests other than POST are rejected with the KDException's error code and message.
            LoginUtils.forcePOSTSubmitCheck(servletRequest);
        } catch (KDException ex) {
            logger.error(ex);
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(servletResponse, resp);
            return;
        }

        Map<String, Object> mpData = new HashMap<>();
        String phone = servletRequest.getParameter(PHONE);
        String code = servletRequest.getParameter("code");

        LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
        Account currentCenter = loginAccount.getAccount();

        Boolean success = false;
        String responseData = "";
        Map<String, Object> result = verifyCloudCode(currentCenter, phone, code);
        // success becomes true only when the cloud reply has errcode 0; a non-zero code returns
        // the cloud's description, and an empty or errcode-less reply falls through to the
        // activation-failed message.
        if (null != result && result.size() > 0 &&  result.get(ERRCODE) != null) {
            if (!VALUE_0.equals(String.valueOf(result.get(ERRCODE)))) {
                logger.info("verifyCloudCode : errcode = " + result.get(ERRCODE));
                mpData.put(SUCCESS, false);
                mpData.put(MSG, result.get(DESCRIPTION_CN));
                responseData = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, responseData);
                return;
            }
            success = true;
        }

        if (success) {
            // Activation here is the direct SQL update by phone, not the overload that calls the
            // login user service.
            boolean isChanged = activeUser(currentCenter, phone);
            if (isChanged) {
                mpData.put(SUCCESS, true);
            } else {
                mpData.put(SUCCESS, false);
                mpData.put(MSG, ResManager.loadKDString("用户信息修改失败。",
						"ResetPasswordAction_38", BOS_LOGIN, new Object[0]));
            }
            responseData = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, responseData);
            return;
        } else {
            mpData.put(SUCCESS, false);
            mpData.put(MSG, ResManager.loadKDString("用户激活失败。",
                    "ResetPasswordAction_29",
                    BOS_LOGIN, new Object[0]));
            responseData = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, responseData);
        }

    }

    /**
     * 
     * 用户激活修改是否激活信息
     * @param currentAccount  激活账套
     * @param phone 手机号
     **/
    private boolean activeUser(Account currentAccount, String phone) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
            if (dataBaseProperties == null) {
                throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
            }
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
            // Marks the enabled user with this phone active; unlike the update in resetPsw there
            // is no user-type filter. SQL and other errors are logged and reported as false
            // instead of thrown.
            String sql = "UPDATE t_sec_user_u SET FISACTIVED = '1' where fid = (SELECT fid from t_sec_user where FENABLE = '1' and FPHONE = ? )";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, phone);

            int update = stmt.executeUpdate();
            return update > 0;
        } catch(SQLException e) {
            logger.error(e);
            return false;
        } catch(Exception e) {
            logger.error(e);
            return false;
        } finally {
            SQLUtils.cleanup(stmt, conn);
        }
    }

    /**
     *
     * 判断license是否过期
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException e
     **/
    public void validateLicDate(HttpServletRequest request, HttpServletResponse response) throws IOException {

        Map<String, Object> mpData = new HashMap<>(8);
        mpData.put(OVER_TIME, false);
        // On the MC system the reply carries only overTime false; otherwise the license expiry
        // notices are added under licenseList while overTime stays false.
        if (LoginUtils.isMCSystem()) {
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(response, result);
            return;
        }

        ILicenseService licenseService = new LicenseServiceImpl();
        List<Map<String, Object>> list = licenseService.getLicenseExpireNotice();
        mpData.put("licenseList", list);
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(response, result);
    }

    /**
     * 计算两个日期相差多少天.
     * @param date1 日期1
     * @param date2 日期2
     * @return int 相差天数
     */
    public static int differentDays(Date date1,Date date2) {
        // The difference is counted from day of year and year only, so the time of day does not
        // affect the result.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        int day1= cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);

        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        // For different years, the lengths of the years from year1 up to but not including year2
        // are summed and the day-of-year difference is added; day 365 of a 365-day year to day 1
        // of the next gives 365 + (1 - 365) = 1.
        if (year1 != year2) {
            int timeDistance = 0 ;
            for (int i = year1 ; i < year2 ; i++) {
                // Gregorian rule: divisible by 4 and not by 100, or divisible by 400.
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) { //闰年
                    timeDistance += 366;
                } else { //不是闰年
                    timeDistance += 365;
                }
            }
            return timeDistance + (day2 - day1) ;
        } else {
            return day2 - day1;
        }

    }

    /**
     * 计算前30天.
     * @param holdDate 日期参数
     * @return Date 最终返回时间
     */
    protected Date getPreDate(Date holdDate) {
        // Subtracts 30 days through the calendar, so month lengths and year boundaries are
        // handled, and returns a new Date with the same instant.
        Calendar c = new GregorianCalendar();
        c.setTime(holdDate);
        c.add(GregorianCalendar.DAY_OF_MONTH, -30);
        Date m = c.getTime();
        return new Date(m.getTime());
    }


    /**
     *
     * 发送邮件.
     * @param servletRequest HttpServletRequest
     * @param currentCenter Account
     * @param email  邮箱
     */
    private Map<String, Object> sendEmail(HttpServletRequest servletRequest, Account currentCenter, String email) {
        // The map starts as a failure with a generic message, so each early return reports failure
        // unless it sets success itself.
        Map<String, Object> mpData = new HashMap<>(4);
        mpData.put(SUCCESS, false);
        mpData.put(MSG, ResManager.loadKDString("邮件发送失败。",
                "ResetPasswordAction_44",
                BOS_LOGIN, new Object[0]));
        try {
            Map<String, Object> values = new HashMap<>();
            DynamicObject[] userArray = LoginUserService.getUserList(email, UserProperType.Email, false);
            String userId = "";
            // No user found by this email: when checkUserEnable returns true the disabled-user
            // message is returned; otherwise success is returned with user 0, which verifyEmail
            // shows as sent without counting.
            if (ObjectUtils.isEmpty(userArray)) {
                boolean isEnable = LoginUserService.checkUserEnable(currentCenter, email);
                if (isEnable) {
                    mpData.put(MSG, ResManager.loadKDString("用户已被禁用。", "ResetPasswordAction_59", BOS_LOGIN, new Object[0]));
                    return mpData;
                }
                mpData.put(SUCCESS, true);
                mpData.put("user", VALUE_0);
                return mpData;
            }
            DynamicObject user = userArray[0];
            // A user whose email field is blank is told the account has no bound email.
            if (org.apache.commons.lang3.StringUtils.isBlank((String) user.get(EMAIL))) {
                mpData.put(MSG, ResManager.loadKDString("账号未绑定邮箱。", "ResetPasswordAction_91", BOS_LOGIN, new Object[0]));
                return mpData;
            }
            userId = String.valueOf(user.get("id"));
            values.put("id", user.get("id"));
            values.put("name", user.get("name"));
            values.put("number", user.get("number"));
            values.put("userType", user.get("userType"));
            values.put(PHONE, user.get(PHONE));
            values.put(EMAIL, user.get(EMAIL));
            // The recipient becomes the address stored on the user record rather than the request
            // text.
            email = (String)user.get(EMAIL);


            // setChannelFromDb marks the channel as non-empty for any loaded row; a channel that
            // reports empty is rejected with the configure-channel message.
            MsgChannel msgChannel = getMsgChannel();
            if (!msgChannel.getNotEmpty()) {
                mpData.put(MSG, ResManager.loadKDString("请联系管理员配置邮箱渠道。",
                        "ResetPasswordAction_57", BOS_LOGIN, new Object[0]));
                return mpData;
            }
            Properties props = getEmailProperties(msgChannel);

            // The authenticator supplies credentials only when the channel requires
            // authentication; a stored password starting with the fixed marker prefix is passed
            // through Encrypters.decode, otherwise it is used as stored.
            Session session = Session.getInstance(props,new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    String userName = "", pw = "";
                    if (msgChannel.isAuth()) {
                        pw = msgChannel.getPassword();
                        userName = msgChannel.getUsername();
                    }
                    String pwAfterDcode = "";
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(pw)) {
                        pwAfterDcode = pw.startsWith("d@f*g:") ? Encrypters.decode(pw) : pw;
                    }
                    return new PasswordAuthentication(userName, pwAfterDcode);
                }
            });
            session.setDebug(false);
            // The 128-character random key becomes the userKey in the reset link and, after
            // sending, the cache key that resolves to the user id.
            String key = kd.bos.login.utils.StringUtils.randomWord(128);
            Map<String, String> templateMsgMap = getTemplateMsgMap(servletRequest, currentCenter, values, key);
            if (templateMsgMap.isEmpty()) {
                return mpData;
            }
            String subject = templateMsgMap.get("subject");
            String templateMsg = templateMsgMap.get("templateMsg");
            // create a message
            MimeMessage msg = new MimeMessage(session);
            // set the from and to address
            msg.setFrom(new InternetAddress(msgChannel.getFromAccount(), msgChannel.getFromUsername()));

            msg.setRecipient(Message.RecipientType.TO, new InternetAddress(email));
            // Setting the Subject and Content Type
            MimeBodyPart mbp = new MimeBodyPart();
            String contentType = "text/html;charset=UTF-8";
            // The subject is passed through replaceCrlf before being set as the message header.
            msg.setSubject(SecurityUtils.replaceCrlf(subject));

            mbp.setContent(templateMsg, contentType);
            Multipart mp = new MimeMultipart();
            mp.addBodyPart(mbp);
            msg.setContent(mp);
            msg.setSentDate(new Date());
            // Transport.send connects to the SMTP server with the session properties; its
            // MessagingException is handled below.
            Transport.send(msg);


            // The link keys are cached only after a successful send, key to user id and user id to
            // account id, each for 60 × 30 = 1800 seconds.
            CacheLoginData.setAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + key, userId,60 * 30);
            CacheLoginData.setAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userId, currentCenter.getAccountId(), 60 * 30);
        } catch(MessagingException e1) {
            logger.error(e1);
            String msg = e1.getMessage();
            // A message containing authenticationfailed once spaces are removed gets the
            // authentication text; other mail errors get the server-configuration text.
            if (StringUtils.isNotEmpty(msg) && msg.replace(" ", "").contains("authenticationfailed")) {
                mpData.put(MSG, ResManager.loadKDString("邮箱认证失败， 请联系管理员。", "ResetPasswordAction_54",
						BOS_LOGIN, new Object[0]));
            } else {
                mpData.put(MSG, ResManager.loadKDString("邮件发送失败，请检查邮箱服务器配置。", "ResetPasswordAction_55",
						BOS_LOGIN, new Object[0]));
            }
            return mpData;
        } catch(Exception e1) {
            logger.error(e1);
            e1.getMessage();
            // Any other exception returns its own message text to the client.
            mpData.put(MSG, e1.getMessage());
            return mpData;
        }
        mpData.put(SUCCESS, true);
        return mpData;
    }

    /**
     * 获取邮件渠道信息.
     * @return  MsgChannel 邮件对象
     **/
    private MsgChannel getMsgChannel() {
        // Email channels are loaded oldest first and the first enabled one is returned. Each
        // disabled row is copied into the same object, so with no enabled row the result holds the
        // last row's settings.
        DynamicObject[] msgChannelArray = BusinessDataServiceHelper.load("msg_channel",
                "smtphost,smtpport,username, password,fromaccount,domain,enable,mobileappconfig,fromusername,auth",
                new QFilter[] { new QFilter("category", "=", "email") }, "createdate asc");
        MsgChannel channel = new MsgChannel(false);
        for (DynamicObject data : msgChannelArray) {
            if ("true".equalsIgnoreCase(String.valueOf(data.get("enable")))) {
                setChannelFromDb(data, channel);
                return channel;
            } else {
                setChannelFromDb(data, channel);
            }
        }

        return channel;
    }

    /**
     * 
     * 从dynamicObject 中获取数值
     * @param data 从dynamicObject 中获取数值
     * @param channel  MsgChannel
     **/
    private void setChannelFromDb(DynamicObject data, MsgChannel channel) {
        // String.valueOf turns missing fields into the text null rather than a null reference; the
        // auth flag is read with getBoolean.
        channel.setPassword(String.valueOf(data.get("password")));
        channel.setSmtpHost(String.valueOf(data.get("smtphost")));
        channel.setSmtpPort(String.valueOf(data.get("smtpport")));
        channel.setUsername(String.valueOf(data.get("username")));
        channel.setFromAccount(String.valueOf(data.get("fromaccount")));
        channel.setFromUsername(String.valueOf(data.get("fromusername")));
        channel.setDomain(String.valueOf(data.get("domain")));
        channel.setConfig(String.valueOf(data.get("mobileappconfig")));
        channel.setNotEmpty(true);
        channel.setAuth(data.getBoolean("auth"));
    }

    /**
     * 
     * 获取云平台地址
     **/
    private static String getBaseUrl() {
        return LoginUtils.getBaseUrl();
    }

    /**
     * 
     * 获取cloudId
     **/
    private static String getCloudClientId() {
        // Used as the fallback client id, and getClientSecret as the fallback secret, when the
        // licensed product has none.
        return LoginUtils.getCloudClientId();
    }

    /**
     * 
     * 获取ClientSecret
     **/
    private static String getClientSecret() {
        return LoginUtils.getClientSecret();
    }

    /**
     * 
     * checkUserStatus.
     * @param mobile  mobile
     * @param mpData  mpData
     **/
    private Map<String, Object> checkUserStatus(String mobile, Map<String, Object> mpData) {
        DynamicObject[] userArray = LoginUserService.getUserList(mobile, UserProperType.Mobile, true);
        if (userArray != null && userArray.length > 0) {
            // allDisabled ends true only if every user is disabled, because the loop stops at the
            // first user that is enabled and not forbidden; enable 0 or isforbidden true counts as
            // disabled.
            boolean allDisabled = false;
            for (DynamicObject user : userArray) {
                // 检查用户数据是否已被禁用
                String fenable = user.getString("enable");
                String fisforbidden = user.getString("isforbidden");
                if ((kd.bos.util.StringUtils.isNotEmpty(fenable) && fenable.equals("0")) || "true".equals(fisforbidden)) {
                    allDisabled = true;
                } else {
                    allDisabled = false;
                    break;
                }
            }
            if (allDisabled) {
                mpData.put(MSG, ResManager.loadKDString("用户已被禁用。", "ResetPasswordAction_59", BOS_LOGIN, new Object[0]));
                mpData.put(SUCCESS, false);
            }
            return mpData;
        }

        // No user has this mobile: success false plus a PHONE marker, which prepareAndSendMsg
        // turns into a success reply without sending, and _sendStatus false for 300 seconds so
        // verifyPhoneCode reports a wrong code.
        mpData.put(SUCCESS, false);
        mpData.put(PHONE, false);
        CacheLoginData.setAttribute(RESETPWD, mobile + "_sendStatus", "false", VERIFYCODE_LONGTIME);//没有用户异常情况返回false
        return mpData;
    }

    /**
     * 
     * 激活用户
     * @param currentCenter  currentCenter
     * @param loginUserDTO  loginUserDTO
     **/
    private boolean activeUser(Account currentCenter, LoginUserDTO loginUserDTO) {
        // The remote result is compared as text, so a Boolean true or the string true both count;
        // anything else, including null, gives false.
        Object data = DispatchServiceHelper.invokeBOSService("ILoginUserService", "activeUser", currentCenter, loginUserDTO);
        if ("true".equals(String.valueOf(data))) {
            return true;
        }
        return false;
    }
    /**
     * 
     * getEmailProperties.
     * @param msgChannel  MsgChannel
     **/
    private Properties getEmailProperties(MsgChannel msgChannel) {
        // These are the JVM-wide system properties, not a copy, so each value set here stays for
        // the process and later sends; that is why the branches below remove the keys they do not
        // want.
        Properties props = System.getProperties();
        // The NTLM domain is set when configured and otherwise removed, so a previous channel's
        // domain does not stay in effect.
        if (StringUtils.isNotEmpty(msgChannel.getDomain())) {
            props.put("mail.smtp.auth.ntlm.domain", msgChannel.getDomain());
            logger.info("sendEmail--email domain is setted");
        } else {
            props.remove("mail.smtp.auth.ntlm.domain");
        }
        if (StringUtils.isNotEmpty(msgChannel.getConfig())) {
            JSONObject jsonConfig = JSONObject.parseObject(msgChannel.getConfig());
            String smtpProtocol = jsonConfig.getString("smtpProtocol");
            // ssl enables implicit SSL through SSLSocketFactory, tls enables STARTTLS, all sets
            // both, and any other value clears all three keys; with no config at all the protocol
            // keys are left as they were.
            if ("ssl".equalsIgnoreCase(smtpProtocol)) {
                props.put("mail.smtp.ssl.enable", "true");
                props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            } else if ("tls".equalsIgnoreCase(smtpProtocol)) {
                props.put("mail.smtp.starttls.enable", "true");
            } else if ("all".equalsIgnoreCase(smtpProtocol)) {
                props.put("mail.smtp.starttls.enable", "true");
                props.put("mail.smtp.ssl.enable", "true");
                props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            } else {
                props.remove("mail.smtp.ssl.enable");
                props.remove("mail.smtp.socketFactory.class");
                props.remove("mail.smtp.starttls.enable");// false、none should not have these items.
            }
        }
        props.setProperty("mail.smtp.host", msgChannel.getSmtpHost());
        // With fallback false the configured socket factory is not replaced by a plain socket when
        // it fails.
        props.setProperty("mail.smtp.socketFactory.fallback", "false");
        props.setProperty("mail.smtp.port", msgChannel.getSmtpPort());
        props.setProperty("mail.smtp.socketFactory.port", msgChannel.getSmtpPort());
        props.setProperty("mail.smtp.auth", "true");
        // Connect and read timeouts are 20000 ms each, so an unreachable or silent server fails
        // the send after about 20 seconds per phase.
        props.setProperty("mail.smtp.connectiontimeout", "20000");
        props.setProperty("mail.smtp.timeout", "20000");
        System.setProperty("java.net.preferIPv4Stack", "true");
        return props;
    }

    /**
     * 
     * 判断是否存在有效验证码
     * @param phone  手机号
     * @param mpData  返回data
     * @param msgTimeout  验证码有效期
     **/
    private Map<String, Object> getCheckSendResult(String phone, Map<String, Object> mpData, int msgTimeout) {
        // The entry under the bare phone is the code written after a successful send, with
        // msgTimeout as its lifetime; any non-blank value means the resend interval has not
        // passed. The given map is updated in place and returned, or returned unchanged.
        String attribute = CacheLoginData.getAttribute(RESETPWD, phone);
        if (attribute != null && attribute.trim().length() != 0) {
            mpData.put(SUCCESS, false);
            mpData.put("hasSent", true);
            mpData.put(LEVEL, 2);
            mpData.put(MSG, String.format(ResManager.loadKDString("%s秒内仅能获取一次手机验证码，请稍后重试。",
                    "ResetPasswordAction_79", BOS_LOGIN, new Object[0]), msgTimeout));
        }
        return mpData;
    }

    /**
     * 
     * 获取邮件主题及模板
     * @param servletRequest  HttpServletRequest
     * @param currentCenter  Account
     * @param values Map<String, Object>
     * @param key String
     **/
    private Map<String, String> getTemplateMsgMap(HttpServletRequest servletRequest, Account currentCenter, Map<String, Object> values, String key) {
        Map<String, String> result = new HashMap<>(2);
        // Built-in HTML body used when the message center has no template; {name} and {url} are
        // placeholders filled in below.
        String templateMsg = "<p>尊敬的 {name} ：&nbsp;</p><p>"
                + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;如您的密码已遗忘，点击下方链接进入重置，</p><p>"
                + "并妥存您的用户名和密码。&nbsp;</p><p>&nbsp;"
                + "&nbsp;&nbsp;&nbsp;&nbsp;此邮件无需回复。感谢您的支持。&nbsp;&nbsp;</p><p><a href=\"{url}\" "
                + "target=\"_blank\">{url}</a><br></p>";
        // The English text replaces the Chinese default only when the login language is en_US.
        if (Lang.en_US.equals(LoginLangUtils.getLoginLanguage(servletRequest))) {
            templateMsg = "<p>Dear {name} : &nbsp;</p><p>"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; If you have forgotten your password,click the link below to go to reset,</p><p>"
                    + "and save your username and password. &nbsp;</p><p>&nbsp;"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;No reply is required. Thank you for your support. &nbsp;&nbsp;</p><p><a href=\"{url}\" "
                    + "target=\"_blank\">{url}</a><br></p>";
        }
        String subject = ResManager.loadKDString("用户重设密码说明", "ResetPasswordAction_46",
				BOS_LOGIN, new Object[0]);
		// The message center is asked for the findPswByEmail email template of bos_user in the
		// current language.
		List<String> templateMsgList = MessageCenterServiceHelper.getMessageTemplateByFilters(
				"warning", EMAIL, "findPswByEmail", "bos_user");
        if (CollectionUtils.isEmpty(templateMsgList)) {
            // 未取到模板时按默认语言重新获取
			Lang lang = getDefaultLang(servletRequest, currentCenter);
            LoginLangUtils.setLang(lang);
			templateMsgList = MessageCenterServiceHelper.getMessageTemplateByFilters(
					"warning", EMAIL, "findPswByEmail", "bos_user");
        }
        // Only the first template is used; its emailTitle and emailContent replace the defaults
        // one field at a time.
        if (!ObjectUtils.isEmpty(templateMsgList) &&StringUtils.isNotBlank(templateMsgList.get(0))) {
            JSONObject json = JSONObject.parseObject(templateMsgList.get(0));
            if (null != json.get("emailTitle")) {
                subject = json.get("emailTitle").toString();
            }
            if (null != json.get("emailContent"))  {
                templateMsg = json.get("emailContent").toString();
            }
        }

        // The link base is the request's context path, or the tenant's domain URL when that is
        // empty; a trailing slash is cut so the path joins login.html with a single slash.
        String domainurl = RevProxyUtil.getURLContextPath(servletRequest);
        if (kd.bos.util.StringUtils.isEmpty(domainurl)) {
            domainurl = UrlService.getDomainContextUrlByTenantCode(RevProxyUtil.getTenantCode(servletRequest));
        }
        if (kd.bos.util.StringUtils.isNotEmpty(domainurl) && domainurl.endsWith("/")) {
            domainurl = domainurl.substring(0, domainurl.length() - 1);
        }
        String lang = servletRequest.getParameter("language");
        lang = lang == null ? null : LoginUtils.urlEncode(lang);
        StringBuilder sb = new StringBuilder();
        // The link opens login.html with userKey and language parameters and the findPassword
        // fragment; when the language parameter is absent, StringBuilder appends the text null.
        sb.append(domainurl).append("/login.html?userKey=").append(key).append("&language=").append(lang).append("#findPassword");
        templateMsg = templateMsg.replace("{url}", sb.toString());
        // Each user value replaces its {key} placeholder in both the body and the subject, with
        // two spaces for a null value; values holds id, name, number, userType, phone and email.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            templateMsg = templateMsg.replace("{" + entry.getKey() + "}",
                    null != entry.getValue() ? entry.getValue().toString() : "  ");
            subject = subject.replace("{" + entry.getKey() + "}",
                    null != entry.getValue() ? entry.getValue().toString() : "  ");
        }

        result.put("templateMsg", templateMsg);
        result.put("subject", subject);

        return result;
    }

    /**
     *
     * 获取默认的语言
     */
    private static Lang getDefaultLang(HttpServletRequest servletRequest, Account currentCenter) {
        // Returns the language flagged as default for the account, or the request's login language
        // when none is flagged.
        List<Language> lList = LoginUtils.getAllLanguagesByAccount(currentCenter);
        for (Language language : lList) {
            if (language.isDefault()) {
                return Lang.from(language.getNumber());
            }
        }
        return LoginLangUtils.getLoginLanguage(servletRequest);

    }
}
