package kd.bos.login.filter.impl;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.api.APILoginError;
import kd.bos.login.filter.HandleFilter;
import kd.bos.login.filter.HandleResult;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.spi.OpenApiServiceManager;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.service.authorize.model.SignInfo;
import kd.bos.session.SessionInfo;
import kd.bos.util.ExceptionUtils;

/*
 * KD 第三方应用 API请求处理filter。
 * 对携带appId和签名的POST/GET API请求进行签名认证，并设置用户信息以创建请求上下文。
 */
public class APIHandlerFilter implements HandleFilter {

    /**
     * Resource project name passed to every ResManager.loadKDString call here, so each localized
     * error text is looked up in the login module's resource bundle.
     */
    private static final String BOS_LOGIN = "bos-login";
    /**
     * Resource key shared by the two "authentication failed" messages: one thrown when the auth
     * service rejects the signature, one in the later isPass check.
     */
    private static final String API_HANDLER_FILTER_0 = "APIHandlerFilter_0";
    /**
     * Used as a header name for POST requests and as a query parameter name for GET requests; its
     * value is parsed later by UserProperType.getUserProperTypeByString.
     */
    private static final String HCODE_USERTYPE = "usertype";
    private static final String COSMIC_LOCAL_APPLIST = "cosmic_local_applist";

    /**
     * 签名的请求头及请求参数名称。
     */
    @Deprecated
    public static final String SIGNATURE_NAME = "signature";

    /**
     * KDException failures are logged here at info level with their message only; any other
     * exception is logged at error level.
     */
    private static final Log logger = LogFactory
            .getLog(APIHandlerFilter.class);

    /**
     * 方法描述 ： 对API请求进行签名认证。
     * 
     * @param request
     * @param response
     * @param glableSessoionId
     * @return
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public HandleResult doFilter(HttpServletRequest request,
            HttpServletResponse response, String glableSessoionId)
            throws IOException, ServletException {
        // The result starts unhandled. A request that neither the POST branch nor the GET branch
        // claims returns it unchanged, so later handling still sees the request.
        HandleResult result = new HandleResult();
        // 带有OpenApiAuth参数的请求不在此处理
        String authType = LoginUtils.getParamerter(request, "OpenApiAuth");
        // Any non-empty OpenApiAuth value sends the request elsewhere; the empty result is
        // returned before any header is read.
        if (StringUtils.isNotEmpty(authType)) {
            return result;
        }

        String path = request.getRequestURI();
        // A request counts as an API call if the api header parses as true (case-insensitive) or
        // the URI contains /api/ or /kapi. For example, /x/kapi/v2/y qualifies with no header at
        // all.
        boolean bAPI = Boolean.parseBoolean(request.getHeader("api"))
                || path.contains("/api/") || path.contains("/kapi");
        try {
            // These header values serve the POST branch. The GET branch overwrites appId,
            // timestamp and nonce with the query parameters of the same names.
            String appId = request.getHeader("appId");
            // POST请求的签名取自header
            String signature = request.getHeader(SIGNATURE_NAME);
            // GET请求的签名取自请求参数
            String getSigature = request.getParameter(SIGNATURE_NAME);

            String datetimeString = request.getHeader("timestamp");
            String signatureNonce = request.getHeader("signatureNonce");// 签名随机数

            boolean isNeedHande = false;
            boolean isPass = false;
            // Default user type when the caller sends none. It still has to be a name that
            // UserProperType accepts, or the later usertype check throws.
            String userType = "Mobile";
            String user = "";
            // 处理语言类型
            Lang lang = Lang.defaultLang();

            // Stays null when neither branch runs. Both branches throw if the account lookup
            // returns null, so it is non-null whenever isPass becomes true.
            Account currentCenter = null;
            if (bAPI && "POST".equalsIgnoreCase(request.getMethod())
                    && kd.bos.login.utils.StringUtils.isNotEmpty(signature)
                    && kd.bos.login.utils.StringUtils.isNotEmpty(appId)) {
                // From here the filter owns the request. Any failure below is caught at the end
                // and written to the response as an API error.
                isNeedHande = true;
                if (kd.bos.login.utils.StringUtils.isEmpty(appId)) {
                    throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                            ResManager.loadKDString("第三方应用ID错误，或应用密钥未配置。",
                                    "APIHandlerFilter_6", BOS_LOGIN));
                }
                // Only JSON requests are verified. A non-JSON POST that carries a signature and
                // appId leaves isPass false, so the check after both branches throws
                // API_INVALID_TOKEN.
                if (LoginUtils.isJson(request)
                        && kd.bos.login.utils.StringUtils.isNotEmpty(appId)) {
                    // 获取userType和user
                    user = request.getHeader("user");
                    String userTypePost = request.getHeader(HCODE_USERTYPE);
                    if (kd.bos.login.utils.StringUtils.isNotEmpty(userTypePost)) {
                        userType = userTypePost;
                    }
                    // For POST, the language comes from the language parameter read through
                    // APIUtils.getParameter4Post and is mapped by LoginLangUtils.
                    lang = LoginLangUtils.getLang(APIUtils
                            .getParameter4Post(request, response, "language"));

                    // 获取当前数据中心
                    currentCenter = LoginAccountFactory
                            .createInstanceByHttpRequest(request, Optional.empty())
                            .getAccount();
                    if (currentCenter == null) {
                        throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                                ResManager.loadKDString("获取数据中心错误。",
                                        "ThirdAPIAPPUtils_3", BOS_LOGIN));
                    }
                    // Timestamp and nonce are checked against the resolved tenant and account
                    // before the body is read or any signature is compared.
                    ThirdAPIAPPUtils.checkDateTimeAndSigature(datetimeString,
                            signatureNonce, currentCenter.getTenantId(),
                            currentCenter.getAccountId());
                    // 使用请求体作为签名内容
                    String body = LoginUtils.getRequestBody(request);
                    // The raw request body is the signed content, so the client must sign exactly
                    // the body it sends.
                    AuthResult authResult = checkAuthBySign(appId,
                            datetimeString, currentCenter.getAccountId(), currentCenter.getTenantId(),
                            signatureNonce, body, signature, user,
                            userType, lang.toString());
                    isPass = authResult.isStatus();
                    if (!isPass) {
                        // The auth service reports an unknown app with the message invalidAppId
                        // (compared case-insensitively), which gets its own error text; every
                        // other failure gets the generic authentication message.
                        if ("invalidAppId".equalsIgnoreCase(authResult.getMessage())) {
                            throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                                    ResManager.loadKDString("第三方应用ID错误，或应用密钥未配置。",
                                            "APIHandlerFilter_6", BOS_LOGIN));
                        }
                        throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                                ResManager.loadKDString("认证不通过，认证信息有误。",
                                        API_HANDLER_FILTER_0, BOS_LOGIN));
                    } else {
                        // The API context is created only after verification passes and is bound
                        // to the appId and the resolved data center.
                        ThirdAPIAPPUtils.createApiContext(appId,
                                currentCenter);
                    }
                }
            } else if (bAPI && "GET".equalsIgnoreCase(request.getMethod())
                    && kd.bos.login.utils.StringUtils.isNotEmpty(getSigature)
                    && kd.bos.login.utils.StringUtils.isNotEmpty(request.getParameter("appId"))) {
                // GET branch: the signature, appId, timestamp and nonce all come from the query
                // string instead of headers.
                isNeedHande = true;
                appId = request.getParameter("appId");
                if (kd.bos.login.utils.StringUtils.isEmpty(appId)) {
                    throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                            ResManager.loadKDString("第三方应用ID错误，或应用密钥未配置。",
                                    "APIHandlerFilter_6", BOS_LOGIN));
                }
                // 时间戳和签名随机数取自请求参数
                datetimeString = request.getParameter("timestamp");
                signatureNonce = request.getParameter("signatureNonce");// 签名随机数

                currentCenter = LoginAccountFactory
                        .createInstanceByHttpRequest(request, Optional.empty())
                        .getAccount();
                if (currentCenter == null) {
                    throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                            ResManager.loadKDString("获取数据中心错误。",
                                    "ThirdAPIAPPUtils_3", BOS_LOGIN));
                }
                ThirdAPIAPPUtils.checkDateTimeAndSigature(datetimeString,
                        signatureNonce, currentCenter.getTenantId(),
                        currentCenter.getAccountId());

                // 处理get类型签名
                String parameters = request.getParameter("parameters");// 参与签名的参数名及其顺序
                user = request.getParameter("user");
                // Unlike POST, the language here comes from LoginLangUtils.getLoginLanguage on the
                // whole request.
                lang = LoginLangUtils.getLoginLanguage(request);

                if (kd.bos.login.utils.StringUtils
                        .isNotEmpty(request.getParameter(HCODE_USERTYPE))) {
                    userType = request.getParameter(HCODE_USERTYPE);
                }

                // A missing or empty parameters list is rejected before any signed string is
                // built.
                if (!kd.bos.login.utils.StringUtils.isNotEmpty(parameters)) {
                    throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                            ResManager.loadKDString("参数错误：缺少parameters参数。",
                                    "APIHandlerFilter_5", BOS_LOGIN));
                }
                // The order of names in parameters fixes the order of the signed string. The split
                // is on bare commas, so a space after a comma becomes part of the next name.
                String[] parameterArray = parameters.split(",");
                // 参数拼接，a=b&c=d的格式拼接进行签名验证。
                StringBuilder sb = new StringBuilder();
                // Builds name=value pairs joined by &. For example, parameters=a,b with a=1 and
                // b=x gives the signed content a=1&b=x.
                for (int i = 0; i < parameterArray.length; i++) {
                    String value = kd.bos.login.utils.StringUtils.getStringValue(
                            request.getParameter(parameterArray[i]));
                    if (i == 0) {
                        sb.append(parameterArray[i]).append("=").append(value);
                    } else {
                        sb.append("&").append(parameterArray[i]).append("=")
                                .append(value);
                    }
                }
                // The rebuilt query string takes the place of the body as the signed content, and
                // the signature comes from the signature query parameter.
                AuthResult authResult = checkAuthBySign(appId,
                        datetimeString, currentCenter.getAccountId(), currentCenter.getTenantId(),
                        signatureNonce, sb.toString(), getSigature, user,
                        userType, lang.toString());
                isPass = authResult.isStatus();
                if (!isPass) {
                    if ("invalidAppId".equalsIgnoreCase(authResult.getMessage())) {
                        throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                                ResManager.loadKDString("第三方应用ID错误，或应用密钥未配置。",
                                        "APIHandlerFilter_6", BOS_LOGIN));
                    }
                    throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
                            ResManager.loadKDString("认证不通过，认证信息有误。",
                                    API_HANDLER_FILTER_0, BOS_LOGIN));
                } else {
                    ThirdAPIAPPUtils.createApiContext(appId,
                            currentCenter);
                }
            }
            
            if (isNeedHande) {
                // This is reached only when neither branch threw. An exception inside a branch
                // skips it, leaving the result unhandled while an error body is still written by
                // the catch blocks.
                result.setHandled(true);
                // 具体处理
                if (!isPass) {
                    throw new KDException(APILoginError.API_INVALID_TOKEN,
                            ResManager.loadKDString("认证不通过，认证信息有误。",
                                    API_HANDLER_FILTER_0, BOS_LOGIN));
                }
                Map<String, String> userInfo = null;
                logger.info(String.format("sessionid present=%s",
                        kd.bos.login.utils.StringUtils.isNotEmpty(glableSessoionId)));
                // sessionid不为空且user参数为空时，直接通过sessionid获取用户
                if (kd.bos.login.utils.StringUtils.isNotEmpty(glableSessoionId)
                        && kd.bos.login.utils.StringUtils.isEmpty(user)) {
                    // A session user is used only when the request named no user. Its id is
                    // recorded with type UserId, overriding any usertype the caller sent.
                    SessionInfo si = LoginUtils
                            .getSessinInfoBySessionId(glableSessoionId);
                    // An unknown session returns null here, so the code falls through to the
                    // explicit user and usertype values.
                    if (si != null) {
                        result.setUser(si.getUserId());
                        result.setUserType(UserProperType.UserId);
                    }
                }

                // 未从session获取到用户时，使用user和usertype参数
                if (kd.bos.login.utils.StringUtils.isEmpty(result.getUser())) {
                    // With no session user and no user value, the request cannot be mapped to an
                    // account and fails as a nonexistent user.
                    if (kd.bos.login.utils.StringUtils.isEmpty(user)) {
                        throw new KDException(
                                LoginErrorCode.loginBizException,
                                ResManager.loadKDString("您的账号在系统中不存在。",
                                        "LoginFilter_10", BOS_LOGIN));
                    }
                    // 判断userType
                    UserProperType aType = UserProperType
                            .getUserProperTypeByString(userType);
                    // A null result means the usertype string (default Mobile) is not a recognized
                    // UserProperType.
                    if (aType == null) {
                        throw new KDException(
                                APILoginError.API_REQUEST_INVALID_PARAMETERS,
                                ResManager.loadKDString("参数错误:usertype参数不正确。",
                                        "APIHandlerFilter_7", BOS_LOGIN));
                    }
                    result.setUserType(aType);
                    result.setUser(user);
                }
                // Context creation is requested, and the user info is fetched here.
                // setNeedGetUserInfo(false) below tells later steps not to look it up again.
                result.setNeedCreateContext(true);
                if (null != currentCenter) {
                    // The account id comes from the data center resolved during signature
                    // verification.
                    result.setAccountId(currentCenter.getAccountId());
                }
                result.setLoginClient(LoginClientEnum.API);
                result.setLanguage(lang);
                // 获取userInfo
                userInfo = LoginUtils.getUserInfoByAPIUserType(currentCenter,
                        result.getUser(), result.getUserType().name(),
                        result.getLanguage());

                // The user info found for the user and user type is checked before it is attached
                // to the result.
                LoginUtils.checkAPIUserInfo(userInfo);
                // 设置userInfo
                result.setNeedGetUserInfo(false);
                result.setUserInfo(userInfo);
                // 设置认证类型
                result.setAuthType("2");
            }
        } catch (KDException e) {
            // The KDException's own error code and message are written to the response. The result
            // returned afterwards keeps whatever fields were set before the throw.
            logger.info(e.getMessage());
            APIUtils.outputAPIErrorMessage(response,
                    e.getErrorCode().getCode(), e.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            // Any other exception is reported with error code 8 and a localized message that
            // embeds the exception's stack trace text.
            APIUtils.outputAPIErrorMessage(response, "8",
                    String.format(ResManager.loadKDString("未知错误：%s。", "LoginAPI_3",
                            BOS_LOGIN), ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }
        return result;
    }

    /**
     * Packs the signature data into SignInfo and AuthInfo, then delegates verification to the API
     * auth service from OpenApiServiceManager; no signature is computed in this class.
     */
    private AuthResult checkAuthBySign(String appId,
            String datetimeString, String accountIdParameter, String tenantId,
            String signatureNonce, String requestParams, String signature,
            String user, String userType, String language) {

        // The SignInfo is keyed by appId, account id and tenant id, matching the data center whose
        // timestamp and nonce were already checked.
        SignInfo signInfo = SignInfo.of(appId, accountIdParameter, tenantId);

        signInfo.setDateTime(datetimeString);
        signInfo.setContent(requestParams);
        signInfo.setSignatureNonce(signatureNonce);
        signInfo.setSignature(signature);
        // The digest auth type is set here and copied onto AuthInfo below, so both objects carry
        // the same type.
        signInfo.setAuthType(AuthTypeEnum.AUTH_DIGEST.getId());

        // The caller's user, user type and language travel with the signature data, so the auth
        // service receives them together with it.
        AuthInfo authInfo = new AuthInfo();
        authInfo.setSignInfo(signInfo);

        // siginInfo要放到authInfo里
        authInfo.setUser(user);
        authInfo.setUserType(userType);
        authInfo.setLanguage(language);
        authInfo.setAuthType(signInfo.getAuthType());

        // 处理开放平台的认证
        AuthResult result = OpenApiServiceManager.getApiAuthService().auth(authInfo);

        // The result is returned as is; the caller reads its status and matches the message
        // invalidAppId.
        return result;
    }
}
