/*
 * Serves the API login and logout endpoints: each entry point (logout, loginout, upgradeLogin,
 * getAppToken, login, loginByPassword) takes the request and response from the thread-bound
 * ApiRequestContext, reads parameters from the query string or the JSON post body, writes a JSON
 * success or error payload and closes the context in a finally block. login issues an access token
 * in several steps: it resolves the tenant from the reverse-proxy request, optionally RSA-decrypts
 * one configured field, and validates the app by appToken or by appId plus secret with lock
 * counting. It then applies the enhanced-token and IP-whitelist checks, identifies the user by
 * password, user type or openid, and returns either a JWT or a session id. Without app
 * credentials, and when the old interface is allowed, login hands off to loginByPassword, which
 * branches on logintype between local password checking and the remote service at YTXZHost. The
 * only instance state is the API session service.
 */
package kd.bos.login.api;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.api.internal.MessageInbound;
import kd.bos.api.internal.MessageOutbound;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.AccessTokenInfo;
import kd.bos.login.model.UserOrgsInfo;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.service.IUpgradeAuthService;
import kd.bos.login.service.impl.UpgradeAuthServiceImpl;
import kd.bos.login.service.session.SessionService;
import kd.bos.login.service.session.SessionServiceFactory;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.spi.OpenApiServiceManager;
import kd.bos.login.thirdapps.AppsService;
import kd.bos.login.thirdapps.Open3rdapps;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.login.utils.RSAUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.ApiIpInfo;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

public class LoginAPI {

	/**
	 * Header name and the exact, case-sensitive value that make decryptParam decrypt a request
	 * field; for example a header value of "RSA" does not trigger decryption.
	 */
	private static final String HEADER_DECRYPT_TYPE = "decryptType";
	private static final String DECRYPT_TYPE_RSA = "rsa";
	/**
	 * Used both as the request parameter that carries the token on logout and as the response key
	 * that carries the new token on login.
	 */
	private static final String ACCESS_TOKEN = "access_token";
    /**
     * Keys of the response envelope that every success path fills with true, "0" and an empty
     * description.
     */
    public static final String SUCCESS = "success";
    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_DESC = "error_desc";
    
    public static final String BOS_LOGIN = "bos-login";
    /**
     * Resource keys for localized messages loaded through ResManager under the bos-login project.
     */
    private static final String LOGIN_API_3 = "LoginAPI_3";
    private static final String LOGIN_API_0 = "LoginAPI_0";
    private static final String LOGIN_API_1 = "LoginAPI_1";

	/**
	 * Body field for the tenant; it is read only when isSupportWayOfOldTenantId returns true, and
	 * that method always returns false.
	 */
	private static final String HCODE_TENANTID = "tenantid";
	/**
	 * Key of the numeric user id that loginByJDYun passes to the password-strategy service.
	 */
	private static final String HCODE_USERID = "userid";
	/**
	 * Key under which getUserLoginInfo stores the mapped user map; loginByUserInfo reads it back
	 * to create the session.
	 */
	private static final String USERINFO = "userinfo";
	private static final String CANT_GET_TENANT_INFO = "can not get user info。";
	private static final String LOGGER_LOGIN_SUCCESS_WAITE_INFO = "get user info。";
   /**
    * Both secret spellings are accepted: "appSecret" is read first, and this key is read only when
    * that value is blank.
    */
   private static final String KEY_APPSECURET_STRING = "appSecuret";
	private static final String KEY_APPSECRET_STRING = "appSecret";
	private static final String KEY_APP_ID_STRING = "appId";
	private static final String KEY_ACCOUNT_ID_STRING = "accountId";
    private static final String KEY_USER_STRING = "user";
    private static final String KEY_PASSWORD_STRING = "password";
    private static final String KEY_USERTYPE_STRING = "usertype";
    private static final String KEY_OPENID_STRING = "openid";
    private static final String KEY_TYPE_STRING = "keytype";
	private static final String DESCRIPTION = "can not get user info";
	private static final String INVOKE_MSERVICE_ERROR = " Failed to invoke microservices. The node may not be started. Pls wait.";
	public static final String JWT = "JWT";
	public static final String USER_ID = "userId";
	public static final String POST = "post";
	/**
	 * Tenant property that enables the IP whitelist check in checkIPForOpenApi.
	 */
	private static final String MC_GET_ACCESSTOKEN_IPCHECK_BY_OPENAPI = "get_accesstoken_ipcheck_by_openapi";
	
    
    private static Log logger = LogFactory.getLog(LoginAPI.class);

    /**
     * Name of the system property read by isOpenIDAllow; this field is not final.
     */
    private static String IS_OPEN_LOGIN_ALLOW = "is_opeid_login_allow";
	/**
	 * Session service bound to the API client type; login uses it to create the session for every
	 * request whose keytype is not JWT.
	 */
	private SessionService sessionService = SessionServiceFactory.createSessionService(LoginClientEnum.API);

	/**
	 * Removes an API session. The token comes from the access_token query parameter or, for a POST
	 * whose query value is blank, from the JSON body. The method records a logout log entry and
	 * removes the session, and it answers success even when no token is supplied.
	 */
	public void logout() {
		ApiRequestContext ctx = ApiRequestContext.get();
		// Resolved before the try block, so a failure here is not turned into a JSON error by the
		// handlers below.
		Account account = LoginAccountFactory.createInstanceByRequestContext(Optional.empty()).getAccount();
		HttpServletRequest req = ctx.getRequest();
		HttpServletResponse resp = ctx.getResponse();
        // Cross-domain headers are set before any output so that browser callers can read the
        // response.
        LoginUtils.allowCrossDomain(req, resp);
        try {
            String accessToken = ctx.getRequest().getParameter(ACCESS_TOKEN);
            // The body is consulted only for POST requests whose query parameter is blank; a GET
            // with no access_token parameter goes straight to the success reply.
            if(StringUtils.isBlank(accessToken) && POST.equalsIgnoreCase(ctx.getRequest().getMethod())){
            	String sPostData = ctx.getPostData();
            	if (StringUtils.isNotBlank(sPostData)){
            		@SuppressWarnings("unchecked")
					Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
                 	if (mapReq!=null){
                 		accessToken=mapReq.get(ACCESS_TOKEN);
                 	}
                }
            }            
            if (!StringUtils.isBlank(accessToken)){
            	SessionParams params = new SessionParams();
            	// The session is looked up before removal so that its login IP can be written to
            	// the logout log.
            	SessionInfo si = LoginUtils.getSessinInfoBySessionId(accessToken);
            	params.setClientEnum(LoginClientEnum.API);
            	params.setIP(si.getLoginIP());
            	// 增加登出日志
    			LoginLogUtils.addLog(account, LoginLogUtils.initLoginLogInfo(si, params, "logout"));
            	// 删除session会话
            	SessionManager.removeSession(accessToken);
            }
            		
        	// The success envelope is built whether or not a token was found; an empty request
        	// still gets success true and error_code "0".
        	Map<String,Object> mpErpLogin=new HashMap<>(8);
        	mpErpLogin.put(SUCCESS, true);
        	mpErpLogin.put(ERROR_CODE, "0");
        	mpErpLogin.put(ERROR_DESC, "");
        	ctx.writeSuccess(mpErpLogin);
        } catch (KDException e) {
        	logger.info("API请求退出失败:"+e.getMessage());
        	// A KDException is reported with its own error code; every other exception maps to
        	// code "8" with the full stack trace text in the message.
        	outputErrorMessage(ctx,e.getErrorCode().getCode(),e.getMessage());
        } catch (Exception ex) {
        	ctx.writeError("8", String.format(ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, "bos-login"),
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        	logger.error("API退出登录失败:"+ex.getMessage());
        }finally{
        	// Closing in finally means the context is released on success and on every failure
        	// path.
        	ctx.close();
        }
    }

    /**
     * Reads the token the same way as logout but only removes the session, without writing a
     * logout log entry. It serializes the envelope with Jackson straight to the response stream as
     * text/json, not through ctx.writeSuccess.
     */
    public void loginout() {
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest req = ctx.getRequest();
		HttpServletResponse resp = ctx.getResponse();
        LoginUtils.allowCrossDomain(req, resp);
        try {
        	String accessToken = ctx.getRequest().getParameter(ACCESS_TOKEN);
            if(StringUtils.isBlank(accessToken) && POST.equalsIgnoreCase(ctx.getRequest().getMethod())){
            	String sPostData = ctx.getPostData();
            	if (StringUtils.isNotBlank(sPostData)){
            		@SuppressWarnings("unchecked")
					Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
                 	if (mapReq!=null){
                 		accessToken=mapReq.get(ACCESS_TOKEN);
                 	}
                }
            }
            if (!StringUtils.isBlank(accessToken)){
            	SessionManager.removeSession(accessToken);
            }
        	Map<String,Object> mpErpLogin=new HashMap<>(8);
        	mpErpLogin.put(SUCCESS, true);
        	mpErpLogin.put(ERROR_CODE, "0");
        	mpErpLogin.put(ERROR_DESC, "");
        	
        	// The content type must be set before the writer is obtained and written; it cannot
        	// change once output has been committed.
        	resp.setContentType("text/json;charset=utf-8");
    		OutputStreamWriter writer = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
    		writer.write(new ObjectMapper().writeValueAsString(mpErpLogin));
    		// The writer is flushed and closed here by hand because the envelope bypasses the
    		// context's own writer.
    		writer.flush();
    		writer.close();
        } catch (KDException e) {
        	logger.error("API请求退出失败:"+e.getMessage());
        	outputErrorMessage(ctx,e.getErrorCode().getCode(),e.getMessage());
        } catch (Exception ex) {
        	ctx.writeError("8", String.format(ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, "bos-login"),
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        	logger.error("API退出登录失败:"+ex.getMessage());
        }finally{
        	ctx.close();
        }
    }

    /**
     * 升级服务API登录接口。
     */
    public void upgradeLogin(){
        // Flow: a blank body gives code 2, an unreachable microservice gives code 8, and otherwise
        // login4Upgrade writes the reply. Exceptions that escape it are reported as code 8 with
        // the raw message.
        ApiRequestContext ctx = ApiRequestContext.get();
        try {
            String sPostData = ctx.getPostData();
            if (StringUtils.isBlank(sPostData)) {
            	logger.info("2参数错误，无法获取post数据。");
            	ctx.writeError("2", ResManager.loadKDString("参数错误，无法获取post数据。", LOGIN_API_0, "bos-login"));
            	// 2 参数错误，无法获取post数据。
            	return;
            }
            
            // Probes a microservice before authenticating, so a node that is still starting
            // answers with a fixed English message and not a deeper failure.
            if(isInvokeMserviceError(ctx)){
            	// " Failed to invoke microservices. The node may not be started. Pls wait."
            	ctx.writeError("8", INVOKE_MSERVICE_ERROR);
            	return;
            }
            
            login4Upgrade(ctx);
        }catch (Exception ex) {
            //获取异常信息字符串
            ctx.writeError("8", ex.getMessage());
            logger.error(ex);
        }finally {
            ctx.close();
            logger.info("升级服务API请求登录完成。");
        }
    }

	/**
	 * Returns true when the FormService checkGuestAccess call for the pc_main_console form throws
	 * for any reason; the call's result is ignored, and only whether the call succeeds counts.
	 */
	private boolean isInvokeMserviceError(ApiRequestContext ctx) {
        try {
            String billFormId = "pc_main_console";
			DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", billFormId);
            return false;
        } catch (Exception e) {
            logger.error(e);
            return true;
        }
    }
	
    public void getAppToken()
    {
    	// Issues an app token. The body must be JSON; the language is taken from it and set for
    	// the thread, and the tenant must come from the reverse proxy. The account is resolved
    	// from accountId plus tenant, and ThirdAPIAPPUtils checks appId and secret and returns the
    	// token together with an expire_time in epoch milliseconds.
    	ApiRequestContext ctx = ApiRequestContext.get();
    	HttpServletRequest req = ctx.getRequest();
    	HttpServletResponse resp = ctx.getResponse();
        LoginUtils.allowCrossDomain(req, resp);
        try {
        	String sPostData = ctx.getPostData();
           // A missing body and a non-JSON body are rejected separately, with LoginAPI_0 and
           // LoginAPI_1 messages, both as invalid parameters.
           if (StringUtils.isBlank(sPostData)){
        	   throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("参数错误，无法获取post数据。", LOGIN_API_0, BOS_LOGIN)});
           }
           @SuppressWarnings("unchecked")
           Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
           if (mapReq==null){
        	   throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("参数错误:参数需要以JSON格式传入。", LOGIN_API_1, BOS_LOGIN)});
           }
           Lang lang = LoginLangUtils.getLoginLanguage(mapReq);
           // The language is set on the thread before any localized message is loaded later in the
           // request.
           LoginLangUtils.setLang(lang);
           String accountIdParameter = mapReq.get(KEY_ACCOUNT_ID_STRING);
           String tenantNo = RevProxyUtil.getTenantCode(req);
           // The tenant comes only from the reverse-proxy request here; getAppToken never reads a
           // tenant from the body.
           if (StringUtils.isBlank(tenantNo)) {
               throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("参数错误:tenantid不能获取，请联系系统管理员 。", "LoginAPI_2", BOS_LOGIN)});
           }
           String appId = mapReq.get(KEY_APP_ID_STRING);
           
           //appSecret为空时取appSecuret
           String appSecuret = mapReq.get("appSecret");
           if(StringUtils.isBlank(appSecuret)){
        	   appSecuret = mapReq.get(KEY_APPSECURET_STRING);
           }
           Account currentCenter= LoginAccountFactory.createInstanceByCustom(accountIdParameter,tenantNo).getAccount();
           // The language name is passed so that validation errors raised inside ThirdAPIAPPUtils
           // are localized.
           String appToken=ThirdAPIAPPUtils.getAppToken(currentCenter,lang.name(),appId,appSecuret);
           
           Map<String,Object> mpERPLogin=new HashMap<>(8);
           mpERPLogin.put(SUCCESS, true);
           mpERPLogin.put(ERROR_CODE, "0");
           mpERPLogin.put(ERROR_DESC, "");
           mpERPLogin.put("app_token", appToken);
           // Expiry is based on the resolved account's tenant id, which may differ from the tenant
           // code taken from the request.
           long expireTime = getExpiredTime(currentCenter.getTenantId());
           mpERPLogin.put("expire_time", expireTime);
           ctx.writeSuccess(mpERPLogin);
		} catch (KDException e) {
        	logger.info(e.getMessage());
        	outputErrorMessage(ctx,e.getErrorCode().getCode(),e.getMessage());
        } catch (Exception ex) {
         	// Unexpected failures report only the exception message to the caller, while the full
         	// stack trace goes to the log.
         	ctx.writeError("8", String.format(ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, BOS_LOGIN), ex.getMessage()));
    	    logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
        }finally{
        	ctx.close();
        }
    	
    }
    
	/**
	 * Thin wrapper that writes a plain error code and message through the current context.
	 */
	private void outputErrorMessage(ApiRequestContext ctx, String errorCode,String message) {
		ctx.writeError(errorCode, message);
	}
	
	
	/**
	 * Builds the richer error body: state "error", status false, errorCode from the wrapped
	 * ErrorCode, the message under both errorMsg and message, and errorDetail.code holding the
	 * APIErrorCode's own code.
	 */
	private void outputAPIErrorMessage(ApiRequestContext ctx, APIErrorCode apiErrorCode, String message) {
		ErrorCode errorCode = apiErrorCode.getErrorCode();
		Map<String,Object> result=new HashMap<>(8);

		
		result.put("state", "error");
        result.put("status",false);
        result.put("errorCode", errorCode.getCode());
        result.put("errorMsg", message);
        result.put("message", message);
        Map<String,String> errorDetails=new HashMap<>(8);
        errorDetails.put("code", apiErrorCode.getCode());
        result.put("errorDetail",errorDetails);
        
        MessageInbound inbound = new MessageInbound(ctx.getRequest());
        MessageOutbound outbound = new MessageOutbound(ctx.getResponse(), APIResponseDataWrapper.instance);
        // A fresh context is built over the same request and response, but its outbound uses
        // APIResponseDataWrapper.instance, so the serialized map is written through that wrapper
        // with the outer code "-999".
        ApiRequestContext apiRequestContext = new ApiRequestContext(ctx.getRequest(), ctx.getResponse(), inbound, outbound);
        apiRequestContext.writeError("-999",JSON.toJSONString(result));
        
	}
 
	
	/**
	 * Adds the tenant's token timeout, treated as seconds, to the current time. Converting with
	 * the same +8 offset on both sides cancels the offset, so the result is plain epoch
	 * milliseconds. For example, a current instant of 1,000,000 ms with a 7200 s timeout gives
	 * 8,200,000 ms.
	 */
	private long getExpiredTime(String tenantId) {
		LocalDateTime now = LocalDateTime.now(ZoneOffset.of("+8"));
		now = now.plusSeconds(ThirdAPIAPPUtils.getTokenTimeout(tenantId));
		return now.toInstant(ZoneOffset.of("+8")).toEpochMilli();
	}
    
    /**
     * 解密登录入参
     */
    private void decryptParam(HttpServletRequest req, Map<String, String> mapReq) {
		// The field to decrypt is named by the tenant property bos.svc.login.api.decryptParam, and
		// defaults to password when that property is absent. The value is replaced in mapReq in
		// place, so every later read of that key sees plaintext, and login must call this before
		// reading any field.
		String tenantNo = RevProxyUtil.getTenantCode(req);
		//默认使用password
		String param = SystemPropertyUtils.getProptyByTenant("bos.svc.login.api.decryptParam", tenantNo);
		if(param == null) {
			param = KEY_PASSWORD_STRING; 
		}
		if((req.getHeader(HEADER_DECRYPT_TYPE) != null) && (DECRYPT_TYPE_RSA.equals(req.getHeader(HEADER_DECRYPT_TYPE)))) {
			// The field is decrypted only when it is present in the body; a body without it is
			// left unchanged.
			if(mapReq.containsKey(param)) { //如果存在param字段,暂且当作需要解密
				String pkey = null;
				// A failure reading the tenant's private-key property is reported as an
				// invalid-parameter error, not as an unknown error.
				try {
					pkey = SystemPropertyUtils.getProptyByTenant("bos.svc.login.api.pkey",tenantNo);
				}catch (Exception ex) {
					throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,new Object[]{
							String.format(ResManager.loadKDString("RSA私钥获取失败。", "LoginAPI_32", BOS_LOGIN))}
							);
				}
				String paramValue = mapReq.get(param);
				PrivateKey privateKey = RSAUtils.getPrivateKey(pkey);
				// Only the private half is needed for decryption, so the key pair is built with a
				// null public key.
				KeyPair keyPair = new KeyPair(null, privateKey);
				// The field value is expected to be Base64-encoded ciphertext; RSAUtils decrypts
				// it with the tenant key.
				String origValue = RSAUtils.decryptBase64(paramValue, keyPair);
				mapReq.put(param, origValue);
			}
		}
		
	}

    /**
     * Main API login. It validates the body and tenant, authenticates the app, identifies the
     * user, then returns access_token and expire_time. Each rejection is thrown and mapped to an
     * error reply by the catch blocks at the end, except for the legacy loginByPassword path,
     * which writes its own reply.
     */
    @SuppressWarnings("unchecked")
   public void login()
    {
    	ApiRequestContext ctx = ApiRequestContext.get();
    	HttpServletRequest req = ctx.getRequest();
    	HttpServletResponse resp = ctx.getResponse();
        try
        {
        	// POST is enforced before the body is read, so query-string credentials never reach
        	// the checks below.
        	LoginUtils.forcePOSTSubmitCheck(req);
            String sPostData = ctx.getPostData();
            if (StringUtils.isBlank(sPostData)) {
               throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("参数错误，无法获取post数据。", LOGIN_API_0, BOS_LOGIN)});
               // 2 参数错误，无法获取post数据。
            }
            Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
            if (mapReq == null) {
               throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("参数错误:参数需要以JSON格式传入。", LOGIN_API_1, BOS_LOGIN)});
            }
            
            decryptParam(req,mapReq);
            
            String tenantNo = RevProxyUtil.getTenantCode(req);
            // isSupportWayOfOldTenantId always returns false, so the tenant always comes from the
            // reverse-proxy request.
            if(isSupportWayOfOldTenantId()){
            	tenantNo = mapReq.get(HCODE_TENANTID);
            }
            if (StringUtils.isBlank(tenantNo)) {
            	throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("参数错误，无法获取租户ID，请联系管理员。", "LoginAPI_4", BOS_LOGIN)});
            }
            Lang lang = LoginLangUtils.getLoginLanguage(mapReq);
            LoginLangUtils.setLang(lang);
            
            String appToken = mapReq.get("apptoken");
            String appId = mapReq.get(KEY_APP_ID_STRING);
            
            String appSecuret = mapReq.get("appSecret");
            if(StringUtils.isBlank(appSecuret)){
            	appSecuret = mapReq.get(KEY_APPSECURET_STRING);
            }
            
            // Marks the app-authenticated flow: true when apptoken is present, or when both appId
            // and a secret are present. For example, appId "a" with a blank secret gives false, so
            // the request takes the legacy route or is rejected.
            boolean isNew =  (StringUtils.isNotBlank(appToken) || (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(appSecuret)));
            
            // The legacy route writes its own response and closes the context; the finally below
            // then closes it again.
            if (!isNew && isSupportOldInterface()){
     			loginByPassword(mapReq);
            	return ;
            }
            
            if (!isNew) {
               throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("参数错误，请输入appToken。", "LoginAPI_5", BOS_LOGIN)});
               // 5 参数错误，请输入appToken。
            }
           
            String accountIdParameter = mapReq.get(KEY_ACCOUNT_ID_STRING);
            
       	    Account currentCenter= LoginAccountFactory.createInstanceByCustom(accountIdParameter,tenantNo).getAccount();
            
            // The token's validity is checked only when one is supplied; appId plus secret
            // requests are checked further down.
            if (!StringUtils.isBlank(appToken) && !ThirdAPIAPPUtils.checkAppTokenValidation(currentCenter,lang.name(),appToken))
            {
            	// appToken无效或已经过期
               throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("appToken无效或已经过期。", "LoginAPI_6", BOS_LOGIN)});
               // 6 appToken无效或已经过期。
            }
            //增强token检测
            checkEnhanceToken(appToken, appId, currentCenter);

			//getAccessToken接口ip检测
			checkIPForOpenApi(appToken, appId, currentCenter);

            // Secret check with lock counting, used only when no appToken is given; appId is then
            // non-blank because isNew held. Lock state is read before validity. Locked and valid
            // gives LOCK_APPID_BUT_VALID_PASS. Locked and invalid gives LOCK_APPID without
            // increasing the count. Unlocked and invalid increments the count and gives
            // ERROR_APPID_OR_APPSECURET. Unlocked and valid clears the count.
            if (StringUtils.isBlank(appToken))
            {
                // 应用ID与应用密钥校验及错误次数锁定
                String accountId = currentCenter.getAccountId();
                boolean islock = StrategeUtils.checkAPPIdAndSecretErrorTimesIsLock(accountId,appId);
                boolean isValid = checkAPPIdAndSecret(currentCenter, appId, appSecuret);
                
                if(islock && isValid){
                    // 当前应用或应用密钥已被锁定，请稍后重试。
                	String lockTime = LoginUtils.thirdAppIdLockTime()+"";
                	throw new APIKDException(APIErrorCode.LOCK_APPID_BUT_VALID_PASS,
                			String.format(ResManager.loadKDString("第三方应用ID或应用密钥的访问错误已连续3次，请在%s秒后重试。", "ThirdAPIAPPUtils_2", BOS_LOGIN),
                					lockTime));
                }
                
                if(islock){
                	// 第三方应用ID或应用密钥的访问错误次数过多，已被锁定
                	String lockTime = LoginUtils.thirdAppIdLockTime()+"";
                    throw new APIKDException(APIErrorCode.LOCK_APPID,
                    		String.format(ResManager.loadKDString("第三方应用ID或应用密钥的访问错误已连续3次，请在%s秒后重试。", "ThirdAPIAPPUtils_2", BOS_LOGIN),
                    				lockTime));
                }
                if (!isValid) {
                	StrategeUtils.setCheckAPPIdAndSecretErrorTimesLogic(accountId,appId);
                	throw new APIKDException(APIErrorCode.ERROR_APPID_OR_APPSECURET,
                			ResManager.loadKDString("第三方应用ID或应用密钥不正确。", "ThirdAPIAPPUtils_0", BOS_LOGIN));
                }
                
                // Reached only when the app is unlocked and the secret matched, so the failure
                // count is cleared.
                StrategeUtils.clearCheckAPPIdAndSecretErrorTimesLogic(accountId,appId);
            }

            // When the media handler reports that the request needs no authentication, login
            // returns without writing a response here.
            if(APIMediaHandler.doHanleDonotNeedAuthtication(ctx)){
            	return;
            }
            
            // The API context is built from the app id bound to the token, or from the supplied
            // appId when no token was sent.
            if (StringUtils.isNotBlank(appToken)){
            	String appID = ThirdAPIAPPUtils.getAppIdByAppToken(currentCenter, appToken);
            	ThirdAPIAPPUtils.createApiContext(appID, currentCenter);
            } else if(StringUtils.isNotBlank(appId)){
            	ThirdAPIAPPUtils.createApiContext(appId, currentCenter);
            }
            
            Map<String, String> userInfo = null;
            
            // 密码登录
            String userType = mapReq.get(KEY_USERTYPE_STRING);
            String password = mapReq.get(KEY_PASSWORD_STRING);

            // A non-blank password selects password authentication. Otherwise the tenant must
            // allow non-password login, and the error text depends on whether the caller used
            // appId or appToken.
            if(StringUtils.isNotBlank(password)){
            	userInfo = getPasswordResult(mapReq);
            }else{
            	// 判断是否支持非密码登录方式。
            	if(!APIUtils.isSupportNonPasswordUserLogin(tenantNo)){
            		if(StringUtils.isNotBlank(appId)){
            			// 1 参数错误，AppId+user的非密码方式不支持。
                    	throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("AppId+user的非密码方式不支持。", "LoginAPI_33", BOS_LOGIN)});
                    } else {
                    	// 不支持AppToken+user的非密码登录方式。
                    	throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("不支持AppToken+user的非密码登录方式。", "LoginAPI_29", BOS_LOGIN)});
                    }
            	}
            	// Non-password login defaults the user type to Mobile when usertype is omitted.
            	if(StringUtils.isBlank(userType)){
            		userType = "Mobile";
            	}
            	// tenantNo was already required to be non-blank above, so in practice this depends
            	// only on whether a user key is present.
            	if (mapReq.containsKey(KEY_USER_STRING) && StringUtils.isNotBlank(tenantNo)) {
                    String user = mapReq.get(KEY_USER_STRING);
                    if (StringUtils.isBlank(user)) {
                    	// 您的账号在系统中不存在。
                    	throw new KDException(LoginErrorCode.loginBizException, new Object[] {ResManager.loadKDString("您的账号在系统中不存在。", "LoginFilter_10", "bos-login")});
                    }
                    UserAuthResult uar = new UserAuthResult();
                    // An unrecognized usertype string yields null and is rejected before any
                    // lookup.
                    UserProperType aType = UserProperType.getUserProperTypeByString(userType);
                    if(aType==null){
                    	// 1 参数错误，usertype is wrong
                    	throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{"usertype is wrong"});
                    }
                    uar.setUserType(aType);
                    uar.setThirdType(mapReq.get("thirdType"));
                    // isNew is true on every path that reaches this line.
                    userInfo = LoginUtils.getUserInfoByUserResultByType(lang, currentCenter, uar, user,isNew);
                }
            }

            // openid is consulted only when neither the password nor the user-type lookup produced
            // a user map.
            if (mapReq.containsKey(KEY_OPENID_STRING) && userInfo == null) {
                String sOpenID = mapReq.get(KEY_OPENID_STRING);
                if (StringUtils.isBlank(sOpenID)) {
                    throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("参数错误，openID不能为空。", "LoginAPI_7", BOS_LOGIN)});
                    // 7 参数错误，openID不能为空。
                }
                userInfo =  LoginUserService.getErpUserInfo(currentCenter, sOpenID, lang.name());
            }
            
            // Reached when the body had none of a password, a user key under an allowed
            // non-password mode, or an openid.
            if (userInfo == null) {
               throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("参数错误:形式应该为 用户账号、appToken、租户代码、登录类型和accountId。", "LoginAPI_11", BOS_LOGIN)});
            }
            
            // The mapped user must carry a non-blank fid, and an fenable equal to Constants.NO
            // rejects a disabled user; a blank fenable is accepted.
            String userId = userInfo.get("fid");
            if (StringUtils.isBlank(userId)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("参数错误，用户不存在。", "LoginAPI_8", BOS_LOGIN)});
                // 8 参数错误，用户不存在。
            }
            String fenable = userInfo.get("fenable");
            if (!StringUtils.isBlank(fenable)) {
            	if(Constants.NO.equals(fenable)) {
            		throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[]{ResManager.loadKDString("用户已经被禁用。", "LoginAPI_28", BOS_LOGIN)});
            	}
            }

            // A supplied accounting-organization id is copied into the user map so that it is
            // carried into the JWT data or the session.
            String accCompanyId = mapReq.get("accCompanyId");// 核算组织id
            if (StringUtils.isNotBlank(accCompanyId)){
            	userInfo.put("accCompanyId", accCompanyId);
            }
            String keyType = mapReq.get(KEY_TYPE_STRING);
            String sessionId = "";
            // 生成JWT令牌或会话
            if (JWT.equals(keyType)){
            	sessionId = generateJWTToken(appId,currentCenter.getAccountId(),tenantNo,userInfo);
            } else {
                SessionParams sessionParams = new SessionParams();
                sessionParams.setClientEnum(LoginClientEnum.API);
                sessionParams.setMpUser(userInfo);
                sessionParams.setLang(lang);
                sessionParams.setIP(NetAddressUtils.getRemoteHost(req));
                sessionParams.setCopyToClient(true);
                sessionParams.setTimeOut(ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
                	
                sessionId = sessionService.getSession(req, resp,currentCenter, sessionParams);
                
                if (StringUtils.isNotBlank(appToken)){
                	ThirdAPIAPPUtils.setAccessAndAppTokenCach(currentCenter, sessionId, appToken);
                }
            }
            Map<String,Object> mpERPLogin=new HashMap<>(8);
            mpERPLogin.put(SUCCESS, true);
            mpERPLogin.put(ERROR_CODE, "0");
            mpERPLogin.put(ERROR_DESC, "");
            mpERPLogin.put(ACCESS_TOKEN, sessionId);
            // expire_time here is computed from the tenant code taken from the request.
            mpERPLogin.put("expire_time", getExpiredTime(tenantNo));
            ctx.writeSuccess(mpERPLogin);
        } catch (APIKDException apiEx) {
        	logger.info(apiEx.getMessage());
        	outputAPIErrorMessage(ctx, apiEx.getApiErrorCode(), apiEx.getMessage());
        } catch (OpenApiException openEx) {
        	logger.info(openEx.getMessage());
        	outputErrorMessage(ctx, openEx.getCode(), openEx.getMessage());
		} catch (KDException e) {
        	logger.info(e.getMessage());
        	outputErrorMessage(ctx,e.getErrorCode().getCode(),e.getMessage());
        } catch (Exception ex) {
        	logger.error(ex);
        	ctx.writeError("8",
        	        	String.format(ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, BOS_LOGIN), ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }finally{
        	ctx.close();
        }
    }

	/**
	 * Resolves the app id from the token when appId is blank. If enhanced token authentication is
	 * enabled for that app and account, the request is refused with HTTP_UNAUTHORIZED, and the
	 * message directs the caller to the oauth2 getToken endpoint.
	 */
	public void checkEnhanceToken(String appToken, String appId, Account currentCenter) {
		String appIdForWhiteList = appId;
		if(StringUtils.isBlank(appId) && StringUtils.isNotBlank(appToken)){
			appIdForWhiteList = ThirdAPIAPPUtils.getAppIdByAppToken(currentCenter, appToken);
		}

		boolean enhanceToken = OpenApiServiceManager.getApiAuthorizeService().isEnhanceToken(appIdForWhiteList, currentCenter.getAccountId());
		if(enhanceToken){
			throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("第三方应用,已启用了增强Token认证，请使用/kapi/oauth2/getToken接口获取Token。", "LoginAPI_40", BOS_LOGIN));
		}
	}

	/**
	 * getAccessToken接口IP检测
	 */
	private void checkIPForOpenApi(String appToken, String appId, Account currentCenter) {
		//当参数get_accesstoken_ipcheck_by_openapi配置无 或 false 不执行IP检查
		String checkIPFormMC = SystemPropertyUtils.getProptyByTenant(MC_GET_ACCESSTOKEN_IPCHECK_BY_OPENAPI, currentCenter.getTenantId());
		// The check is skipped when the property is blank or exactly "false"; the comparison is
		// case-sensitive, so a value of "FALSE" still enables it.
		if(StringUtils.isBlank(checkIPFormMC) || Boolean.FALSE.toString().equals(checkIPFormMC)){
			return;
		}

		String appIdForWhiteList = appId;
		if(StringUtils.isBlank(appId) && StringUtils.isNotBlank(appToken)){
			appIdForWhiteList = ThirdAPIAPPUtils.getAppIdByAppToken(currentCenter, appToken);
		}

		// With no resolvable app id there is nothing to whitelist against, so the check is
		// skipped.
		if(StringUtils.isNotBlank(appIdForWhiteList)){
			ApiIpInfo apiIpInfo = new ApiIpInfo();
			apiIpInfo.setThirdAppNumber(appIdForWhiteList);
			// The client address is the remote host of the current request as seen by
			// NetAddressUtils.
			apiIpInfo.setIp(NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()));
			apiIpInfo.setAccountId(currentCenter.getAccountId());
			ApiCommonResult apiCommonResult = OpenApiServiceManager.getApiAuthService().checkIP(apiIpInfo);
			// A null result passes; only an explicit false status throws, carrying the service's
			// own error code and message.
			if(apiCommonResult != null && !apiCommonResult.getStatus()){
				throw new KDException(new ErrorCode(apiCommonResult.getErrorCode(), apiCommonResult.getMessage()));
			}
		}
	}

	/**
	 * Packs the account, tenant, app number and user map into a JwtInfo of type AUTH_JWT and lets
	 * the open API auth service sign it; login passes the resolved account id, not the raw
	 * accountId parameter.
	 */
	private String generateJWTToken(String appId,String accountIdParameter,String tenantId,Map<String,String> userInfo) {
    	JwtInfo<Map> jwtInfo = new JwtInfo<>();
    	jwtInfo.setAccountId(accountIdParameter);
    	jwtInfo.setAuthType(AuthTypeEnum.AUTH_JWT.getId());
    	jwtInfo.setTenantId(tenantId);
    	jwtInfo.setThirdAppNumber(appId);
    	jwtInfo.setData(userInfo);
    	
    	return OpenApiServiceManager.getApiAuthService().generateJWTToken(jwtInfo);
	}

	/**
	 * Scans every third-party app of the account and accepts the first one whose number equals
	 * appId and whose stored password matches the secret; returns false when none matches. appId
	 * must be non-null because equals is called on it.
	 */
	private boolean checkAPPIdAndSecret(Account currentCenter, String appId, String appSecuret) {
		boolean returnValue = false;
		List<Open3rdapps> allList = AppsService.getAll3rdApps(currentCenter);
    	for(final Open3rdapps apps: allList) {
    		if(appId.equals(apps.getNumber())) {
    			if(LoginUtils.checkPassword(appSecuret,apps.getSyspwd())){
    				returnValue = true;
    				break;
    			}
    		}
    	}
		return returnValue;
	}
	
    /**
     * Returns the user map for the password path of login. Both user and password keys are
     * required, and logintype is resolved with YzjPublicCloud as the fallback. YzjPublicCloud uses
     * the remote passport service; SelfCreate and every other type use local checking. KDException
     * passes through unchanged, and any other exception becomes an invalid-parameter error with
     * the stack trace.
     */
    private Map<String, String> getPasswordResult(Map<String, String> mapReq) {
		ApiRequestContext ctx = ApiRequestContext.get();
		@SuppressWarnings("unused")
		HttpServletRequest req = ctx.getRequest();
		
		try {
			if (mapReq == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { ResManager.loadKDString("参数错误:参数需要以JSON格式传入。", LOGIN_API_1, BOS_LOGIN) });
			}
			Map<String, String> userInfo = null;
			
			String loginType = mapReq.get("logintype");
			//按登录类型区分：YzjPublicCloud为云之家登录，其他为自建用户登录
			if (mapReq.containsKey(KEY_USER_STRING) && mapReq.containsKey(KEY_PASSWORD_STRING)) {
				AccountType aType = AccountType.getTypeByString(loginType, AccountType.YzjPublicCloud);
				switch (aType) {
				case YzjPublicCloud:
					userInfo = getByUserInfo(ctx, mapReq);
					break;
				case SelfCreate:
					userInfo = getByJDYun(ctx, mapReq);
					break;
				default:
					userInfo = getByJDYun(ctx, mapReq);
					break;
				}
			}

			// A missing user or password key leaves userInfo null and yields the LoginAPI_12
			// error.
			if (userInfo == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { ResManager.loadKDString("参数错误，请填写正确的用户账号、密码、登录类型和数据中心ID。", "LoginAPI_12", BOS_LOGIN) });
			}
			return userInfo;
		} catch (KDException e) {
			throw e;
		} catch (Exception ex) {

			throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
					new Object[] { ExceptionUtils.getExceptionStackTraceMessage(ex) }); 
		}
    }
    
    /**
     * 判断老的租户ID的方式是否能获取。
     * @return 是否能继续使用
     */
    private boolean isSupportWayOfOldTenantId() {
    	// Always false, so every caller ignores the tenantid body field.
    	boolean isSupport = false;
    	return isSupport;
	}
    
    /**
     * 判断是否支持老接口
     */
    private boolean isSupportOldInterface(){
    	// Old interface support is on unless the system property login.api.supprted.old, once
    	// trimmed, equals "false" in any case; for example " FALSE " turns it off.
    	boolean isSupported = true;
    	String supportString = System.getProperty("login.api.supprted.old");
    	if((supportString != null) && ("false".equalsIgnoreCase(supportString.trim()))){
    		isSupported = false;
    	}
    	
    	return isSupported;
    }
    
    /**
     * 升级服务API登录接口。
     */
    private void login4Upgrade(ApiRequestContext ctx)
    {
        try {
            // Resolves the account from the post request and runs the upgrade-service check. On
            // failure it writes code "7"; on success it creates a session for a placeholder user
            // and returns the id as both access_token and KERPSESSIONID.
            HttpServletRequest req = ctx.getRequest();
            String sessionid = "";
            @SuppressWarnings("unchecked")
			Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
            Account currentCenter= LoginAccountFactory.createInstanceByPostRequest(req,ctx.getResponse(),Optional.empty()).getAccount();
            IUpgradeAuthService upgradeAuthService = new UpgradeAuthServiceImpl();
            boolean flag = upgradeAuthService.mcUpgradeAuth(currentCenter,ctx.getRequest());
            if (!flag){
            	// 升级服务认证失败。
            	String msg = ResManager.loadKDString("升级服务认证失败。", "LoginAPI_100", BOS_LOGIN);
            	ctx.writeError("7", msg);
            	return;
            }
            // Placeholder identity for upgrade sessions: user id "0", org id "0", userType "1",
            // with an empty name and openid.
            Map<String, String> user = new HashMap<>();
            user.put("forgid", "0");
            user.put("fid", "0");
            user.put("ftruename", "");
            user.put("fopenid", "");
            user.put("userType", "1");
            
            sessionid = SessionUtils.createNewSession4WS(currentCenter, LoginLangUtils.getLoginLanguage(mapReq),
                    NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), user, LoginClientEnum.API,
                    ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
            Map<String,Object> mpERPLogin=new HashMap<>(8);
            mpERPLogin.put(SUCCESS, true);
            mpERPLogin.put(ERROR_CODE, "0");
            mpERPLogin.put(ERROR_DESC, "");
            mpERPLogin.put(ACCESS_TOKEN, sessionid);
            mpERPLogin.put("KERPSESSIONID", sessionid);
            ctx.writeSuccess(mpERPLogin);
        } catch (KDException e) {
            //获取异常信息字符串
            ErrorCode code = e.getErrorCode();
            // A KDException is written as an error and then rethrown to upgradeLogin; any other
            // exception is written as code "3" and not rethrown.
            ctx.writeError(code.getCode(), e.getMessage());
            throw e;
        }
        catch (Exception ex) {
            //获取异常信息字符串
            logger.error(ex);
            ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
        }


    }
    
    /**
     * 密码登录的方式
     */
    public void loginByPassword(Map<String, String> mapReq) {
		// Legacy login, reached from login with the already decrypted map. A body with user and
		// password is dispatched by logintype. Otherwise an openid login runs if it is enabled and
		// openid is present, and anything else gets code "1". Each helper writes its own reply,
		// and the context is closed here in finally.
		ApiRequestContext ctx = ApiRequestContext.get();
        @SuppressWarnings("unused")
		HttpServletRequest req = ctx.getRequest();
        @SuppressWarnings("unused")
        HttpServletResponse resp = ctx.getResponse();
        try
        {
        	if (mapReq==null){
        		ctx.writeError("2", ResManager.loadKDString("参数错误:参数需要以JSON格式传入。", LOGIN_API_1,BOS_LOGIN));
        		return;
        	}
        	
            String loginType = mapReq.get("logintype");
            //按登录类型区分：YzjPublicCloud为云之家登录，其他为自建用户登录
            if (mapReq.containsKey(KEY_USER_STRING) && mapReq.containsKey(KEY_PASSWORD_STRING)) {
            	AccountType aType = AccountType.getTypeByString(loginType,AccountType.YzjPublicCloud);
            	switch(aType){
            	case YzjPublicCloud:
            		loginByUserInfo(ctx,mapReq);
            		break;
            	case SelfCreate: 
            		loginByJDYun(ctx,mapReq);
            		break;	
            	default:
            		loginByJDYun(ctx,mapReq);
            		break;
            	}//end switch
                return;
            }
            if (isOpenIDAllow() && mapReq.containsKey(KEY_OPENID_STRING)) {
            	loginByOpenID(ctx,mapReq);
                return;
            }
            // 参数错误，请填写正确的账号/密码/数据中心ID/登录类型；
            ctx.writeError("1", ResManager.loadKDString("参数错误，请填写正确的用户账号、密码、租户代码、登录类型和数据中心ID。", "LoginAPI_14", BOS_LOGIN));
        }  catch (KDException e) {     
        	logger.info(e.getMessage());
            //获取异常信息字符串
            ErrorCode code = e.getErrorCode();
            ctx.writeError(code.getCode(), e.getMessage());
        }
        catch (Exception ex) {
            //获取异常信息字符串
        	ctx.writeError("8", String.format(ResManager.loadKDString("未知错误：%s。", LOGIN_API_3, BOS_LOGIN),
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        	logger.error(ex.getMessage());
        } finally {
        	ctx.close();
        }
    }
    
    
    
    /**
     * Openid login is allowed only when the system property parses as true, which is
     * case-insensitive for "true"; for example "TRUE" allows it while "yes" does not.
     */
    public static boolean isOpenIDAllow() {
    	boolean isAllow = false;
    	if(System.getProperty(IS_OPEN_LOGIN_ALLOW) != null) {
    		String allowString = System.getProperty(IS_OPEN_LOGIN_ALLOW);
    		if(allowString!=null) {
    			try {
    				isAllow = Boolean.parseBoolean(allowString);
    			}
    			catch(Exception e) {
    				logger.error("isOpenIDAllow:",e);
    			}
    		}
    	}
    	return isAllow;
    }
    /**
     * 通过openID登录
     */
    private void loginByOpenID(ApiRequestContext ctx,Map<String,String> mpReq) 
    {
        // Legacy openid login: a blank openid or tenant gives code 1. A user map whose success
        // value is "0" gives code 6, and an empty session id gives code 7. KDException and other
        // exceptions are both written as errors and then rethrown to the caller.
        String sOpenID = null,tenantNo = null;
        try {
            sOpenID = mpReq.get(KEY_OPENID_STRING);
            tenantNo = RevProxyUtil.getTenantCode(ctx.getRequest()); 
            if(isSupportWayOfOldTenantId()){
            	tenantNo = mpReq.get(HCODE_TENANTID);
            }
            if (StringUtils.isBlank(sOpenID)|| StringUtils.isBlank(tenantNo)){
            	//1 参数错误，openID不能为空。
            	ctx.writeError("1",ResManager.loadKDString("参数错误，openID不能为空。", "LoginAPI_15", BOS_LOGIN));
            	return;
            }
            String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING);
    		Account currentCenter= LoginAccountFactory.createInstanceByCustom(accountIdParameter,tenantNo).getAccount();
            // The user lookup uses the language field, while the session below takes its language
            // from getLoginLanguage.
            Lang lang = LoginLangUtils.getLang(mpReq.get("language"));
            Map<String, String> mpErpUser= LoginUserService.getErpUserInfo(currentCenter,sOpenID,lang.name());
            String sessionid=null;
            if ("0".equals(mpErpUser.get(SUCCESS))) {
            	logger.error(String.format("无法获取租户中指定用户的登录信息，租户=%s,用户Openid=%s。",tenantNo,sOpenID));
            	// 6 您的账号在系统中不存在，请联系管理员。
            	ctx.writeError("6",ResManager.loadKDString("您的账号在系统中不存在，请联系管理员。", "LoginAPI_16", BOS_LOGIN));
                return;
            }
            boolean isProd=true;
            
            // The session is created with the tenant's token timeout and the client's remote host.
            sessionid = SessionUtils.createNewSession4WS(currentCenter,LoginLangUtils.getLoginLanguage(mpReq),
                    NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), mpErpUser, LoginClientEnum.API, ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
            
            if (StringUtils.isBlank(sessionid)) {
               // 登录失败，无法创建系统会话信息。
            	ctx.writeError("7",ResManager.loadKDString("登录失败，无法创建系统会话信息。", "LoginAPI_17", BOS_LOGIN));
                return;
            }
            Map<String,Object> mpERPLogin=new HashMap<>(8);
            mpERPLogin.put(SUCCESS, true);
            mpERPLogin.put(ERROR_CODE, "0");
            mpERPLogin.put(ERROR_DESC, "");
            mpERPLogin.put(ACCESS_TOKEN, sessionid);
            mpERPLogin.put("KERPSESSIONID", sessionid);
            ctx.writeSuccess(mpERPLogin);
            return;
        } catch (KDException e) {
            //获取异常信息字符串
            ErrorCode code = e.getErrorCode();
            ctx.writeError(code.getCode(), e.getMessage());
            throw e;
		}catch (Exception ex) {
			ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
            throw ex;
        }
    }

	/**
	 * Legacy local password login that writes its own reply. It finds the user, refuses a locked
	 * user, checks the password, applies the password strategy, then creates a session. A
	 * KDException goes back to the caller; any other exception is written here as code "3".
	 */
	private void loginByJDYun(ApiRequestContext ctx,Map<String,String> mpReq) {
		String sUserNum = null,sPassword = null,tenantId = null;
		try {
			sUserNum = mpReq.get(KEY_USER_STRING);
			sPassword = mpReq.get(KEY_PASSWORD_STRING);
			tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
			if(isSupportWayOfOldTenantId()){
            	tenantId = mpReq.get(HCODE_TENANTID);
            }
			Lang lang = LoginLangUtils.getLoginLanguage(mpReq);
			LoginLangUtils.setLang(lang);
			if (StringUtils.isBlank(sUserNum) || StringUtils.isBlank(sPassword)) {
				logger.error("请求参数错误，用户名、密码、租户必须全部输入。");
				// 1 参数错误，用户名和密码不能为空。
				ctx.writeError("1", ResManager.loadKDString("参数错误，用户名和密码不能为空。", "LoginAPI_18", BOS_LOGIN));
				return;
			}
			String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING);
			Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountIdParameter, tenantId).getAccount();
			

			//用户从用户注册方式中获取 先看用户如果登陆面是 手机号，按手机号获取用户信息，用户名，邮箱作为补充
			Map<String, String> userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, sUserNum, lang.name());
			if(userInfo!=null && userInfo.size() == 0){
				userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, sUserNum, lang.name());
			}
			if(userInfo!=null && !userInfo.containsKey("fid")){
				userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, sUserNum, lang.name());
			}
			// checkUserEnable runs before the generic error so that a disabled account can be
			// reported by that call; otherwise the caller only sees a wrong user or password.
			if(userInfo==null || userInfo.size()==0){
				// 账号无效，抛出异常
				LoginUtils.checkUserEnable(currentCenter, sUserNum);
				throw new APIKDException(APIErrorCode.ERROR_USER_OR_PASSWD,
						ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN));
			}

			String userId = userInfo.get("fid");
			if (StringUtils.isBlank(userId)) {
				// 用户不存在，抛出异常
				throw new APIKDException(APIErrorCode.ERROR_USER_OR_PASSWD,
						ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN));
			} 
			
			// Lock state is checked before the password is verified, so a locked user is refused
			// even with the right password.
			PswStrategyUtils.isLocked(currentCenter, userId);
			UserAuthResult uar = SelfCreateAuth.loginByUserAndPassword(sUserNum, sPassword, currentCenter, userInfo);
			// On failure the default password strategy is ensured and a wrong attempt is counted
			// under the WEB client type. The text returned by handleAfterLogon then replaces the
			// earlier message, and that text is what the caller sees.
			if (uar == null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {
				String resp = ResManager.loadKDString("系统无法验证账号信息。", "LoginAPI_19", BOS_LOGIN);
				if (uar != null && !StringUtils.isBlank(uar.getErrDesc())) {
					resp = uar.getErrDesc();
				}
				PswStrategyService.insertDefaultPSW(currentCenter);
				StrategeUtils.addPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());
				
				// The numeric id passed to the strategy service comes from the userid entry of the
				// map, not from fid.
				resp = PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userInfo.get(LoginAPI.HCODE_USERID))), false, NetAddressUtils.getRemoteHost(ctx.getRequest()));
				
				throw new APIKDException(APIErrorCode.ERROR_USER_OR_PASSWD_DEPRECATED,
						resp);
			} 
			
			// Runs only after the password matched; a non-blank message, such as a strategy
			// violation, rejects the login.
			String verifyPSWStrategyMsg = PswStrategyUtils.verifyPSWStrategy(currentCenter, Long.parseLong(userId), sPassword);
			if (StringUtils.isNotBlank(verifyPSWStrategyMsg)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] { verifyPSWStrategyMsg });
			}
			// Records a successful logon for the user.
			PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userInfo.get(HCODE_USERID))), true, NetAddressUtils.getRemoteHost(ctx.getRequest()));
			
			String sessionid;

			sessionid = "";

			// userInfo is non-null at this point, because null and empty maps were rejected above.
			if (userInfo != null) {
				sessionid = SessionUtils.createNewSession(ApiRequestContext.get().getRequest(), 
								ApiRequestContext.get().getResponse(),
								currentCenter, 
								lang, 
								NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), 
								userInfo,
								LoginClientEnum.API);
			}

			Map<String, Object> mpERPLogin = new HashMap<>(8);
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put(ACCESS_TOKEN, sessionid);
			mpERPLogin.put("KERPSESSIONID", sessionid);
			ctx.writeSuccess(mpERPLogin);
		
		
		} catch (KDException e) {
			throw e;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
	}
	/**
	 * Same checks as loginByJDYun but returns the user map instead of writing a reply, so login
	 * can issue its own token. The user id comes from StrategeUtils.getUserId under userId, and
	 * unexpected exceptions are written as code "3" and then rethrown.
	 */
	private Map<String, String> getByJDYun(ApiRequestContext ctx,Map<String,String> mpReq) {
		String sUserNum = null,sPassword = null,tenantId = null;
		try {
			sUserNum = mpReq.get(KEY_USER_STRING);
			sPassword = mpReq.get(KEY_PASSWORD_STRING);
			tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
			if(isSupportWayOfOldTenantId()){
            	tenantId = mpReq.get(HCODE_TENANTID);
            }
			Lang lang = LoginLangUtils.getLoginLanguage(mpReq);
			LoginLangUtils.setLang(lang);
			// Blank credentials throw code "1" here, whereas loginByJDYun writes that error and
			// returns.
			if (StringUtils.isBlank(sUserNum) || StringUtils.isBlank(sPassword) ) {
				logger.error("请求参数错误，用户名、密码、租户必须全部输入。");
				// 1 参数错误，用户名和密码不能为空。
				throw new KDException(new ErrorCode("1", ResManager.loadKDString("参数错误，用户名和密码不能为空。", "LoginAPI_18", BOS_LOGIN)));
			}
			String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING);
			Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountIdParameter, tenantId).getAccount();
			
			UserAccount userAccount = new UserAccount(sUserNum, sPassword);
			
			Map<String,Object> userInfo = StrategeUtils.getUserId(ctx.getRequest(), sUserNum, currentCenter);
			String userId = null;
			if (userInfo==null || userInfo.size() == 0 || userInfo.get(USER_ID)==null) {
				LoginUtils.checkUserEnable(currentCenter, sUserNum);
				throw new APIKDException(APIErrorCode.ERROR_USER_OR_PASSWD,
						ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN));
			}
			
			//锁定用户开关
			userId = userInfo.get(USER_ID).toString();
			PswStrategyUtils.isLocked(currentCenter, userId);
			
			// Authenticates by the raw user string and password wrapped in a UserAccount, not by
			// the looked-up user map.
			UserAuthResult uar = SelfCreateAuth.loginByUserAndPassword(userAccount, currentCenter);
			if (uar == null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {
				String resp = ResManager.loadKDString("系统无法验证账号信息。", "LoginAPI_19", BOS_LOGIN);
				if (uar != null && !StringUtils.isBlank(uar.getErrDesc())) {
					resp = uar.getErrDesc();
				}
				// Unlike loginByJDYun, this failure path does not insert the default password
				// strategy before counting the wrong attempt.
				StrategeUtils.addPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());
				
				resp = PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userId)), false, NetAddressUtils.getRemoteHost(ctx.getRequest()));
				
				throw new APIKDException(APIErrorCode.ERROR_USER_OR_PASSWD_DEPRECATED,
						resp);
			} 
			
			String verifyPSWStrategyMsg = PswStrategyUtils.verifyPSWStrategy(currentCenter, Long.parseLong(userId), sPassword);
			if (StringUtils.isNotBlank(verifyPSWStrategyMsg)) { 
				throw new KDException(LoginErrorCode.loginBizException, new Object[] { verifyPSWStrategyMsg });
			}
			PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userId)), true, NetAddressUtils.getRemoteHost(ctx.getRequest()));
			
			// The returned map is rebuilt from the authentication result's user, so it reflects
			// what the authenticator matched.
			String user = String.valueOf(uar.getUser());
			Map<String, String> userResult = LoginUtils.getUserInfoByUserResult(lang, currentCenter, uar, user);
			return userResult;
			
		} catch (KDException e) {
			throw e;
		} catch (Exception ex) {
			ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
			throw ex;
		}
	}

	/**
	 * 通过云之家账号密码登录
	 */
    @SuppressWarnings("unchecked")
	private void loginByUserInfo(ApiRequestContext ctx,Map<String,String> mpReq) 
    {
       // Legacy login through the YTXZHost service: obtains that service's token, maps its uid to
       // a system user and creates a session. Failure maps from the remote steps are written with
       // writeSuccess, so the caller gets HTTP success with success false and the error_code
       // inside. Unexpected exceptions become loginBizException.
       String sUserNum = null,sPassword = null,tenantId = null;
       try {
           sUserNum = mpReq.get(KEY_USER_STRING);
           sPassword = mpReq.get(KEY_PASSWORD_STRING);
           tenantId = RevProxyUtil.getTenantCode(ctx.getRequest()); 
           if(isSupportWayOfOldTenantId()){
           		tenantId = mpReq.get(HCODE_TENANTID);
           }
           Lang lang = LoginLangUtils.getLoginLanguage(mpReq);
           LoginLangUtils.setLang(lang);
           if (StringUtils.isBlank(sUserNum) || StringUtils.isBlank(sPassword) ){
           	logger.error("请求参数错误，应该为三个参数或者部分参数没有赋值。");
           	// 1 参数错误，用户名和密码不能为空。
           	ctx.writeError("1",ResManager.loadKDString("参数错误，用户名和密码不能为空。", "LoginAPI_20", BOS_LOGIN));
               return;
           }
           long userid;
           Map<String,Object> mpYTXZ =getYTXZAccessToken(sUserNum, sPassword);
           //get acess token
           if ( !((Boolean) mpYTXZ.get(SUCCESS))) {
           	//直接返回错误
		       ctx.writeSuccess(mpYTXZ);
		       return;
           }
           //转换访问令牌，获得用户ID
           String sAccessToken = mpYTXZ.get(ACCESS_TOKEN).toString();
           // uid may be a string or a number in the map, so it is parsed through toString.
           userid = Long.parseLong(mpYTXZ.get("uid").toString());  
          
           Map<String,Object> mpUserLogininfo;
           //获得用户信息
           mpUserLogininfo=getUserLoginInfo(ctx.getRequest(), sAccessToken, userid,lang.name());
           String sessionid=null;
           if  (!((Boolean) mpUserLogininfo.get(SUCCESS))) {
           	logger.error(String.format("无法获取租户中指定用户的登录信息，租户=%s,用户=%s。",tenantId,userid));
           	// 您的账号在系统中不存在，请联系管理员;
           	ctx.writeSuccess(mpUserLogininfo);
               return;
           }
           String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING);
           Account currentCenter= LoginAccountFactory.createInstanceByCustom(accountIdParameter,tenantId).getAccount();
           // The session's user map is the userinfo entry that getUserLoginInfo placed in its
           // result.
           sessionid = SessionUtils.createNewSession4WS(currentCenter, lang,
                   NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()),
                   (Map<String, String>) mpUserLogininfo.get(USERINFO), LoginClientEnum.API, ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
           if (StringUtils.isBlank(sessionid)) {
              // 登录失败，无法创建系统会话信息。
           	ctx.writeError("7","Unable to create session information of ERP system.");
               return;
           }
           Map<String,Object> mpERPLogin=new HashMap<>(8);
           mpERPLogin.put(SUCCESS, true);
           mpERPLogin.put(ERROR_CODE, "0");
           mpERPLogin.put(ERROR_DESC, "");
           mpERPLogin.put(ACCESS_TOKEN, sessionid);
           mpERPLogin.put("KERPSESSIONID", sessionid);
           ctx.writeSuccess(mpERPLogin);
           return;
       } catch (KDException e) {
           //获取异常信息字符串
           ErrorCode code = e.getErrorCode();
           ctx.writeError(code.getCode(), e.getMessage());
           throw e;
		}catch (Exception ex) {
			ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
       	throw new KDException(LoginErrorCode.loginBizException, new Object[] {ex.getMessage()});
       }
   }

    /**
     * 通过云之家账号密码获取云通行证的access token
     * @param userNum 用户账号
     * @param password 密码
     * @return 包含 access_token 和 uid 的结果
     */
    public static Map<String,Object> getYTXZAccessToken( String userNum,String password ) throws IOException {
        // Posts a form with the user name, password and client credentials from system properties
        // to YTXZHost plus /auth/user/access_token. Returns a map with success, error_code "3" on
        // failure, the access_token and the uid.
        Map<String,Object> mpYTXZ=new HashMap<>(8);
        String ytxzHost =  System.getProperty("YTXZHost");
        
        final String ytxzClient_ID = System.getProperty("YTXZClient_ID");
        final String ytxzClient_Secret = System.getProperty("YTXZClient_Secret");
        Map<String, String> mpHeader = new HashMap<>();
        mpHeader.put("Content-Type","application/x-www-form-urlencoded");
        Map<String, Object> mpBody = new HashMap<>();
        mpBody.put("username",userNum);
        mpBody.put("password",password);
        mpBody.put("client_id",ytxzClient_ID);
        mpBody.put("client_secret",ytxzClient_Secret);
        String sURL=ytxzHost + "/" + "auth/user/access_token";
        String jsonTxzAccessToken = HttpClientUtils.post(sURL,mpHeader,mpBody);
        // A blank reply fails with uid as the string "0"; the parse failure below stores the
        // integer 0, and callers read it through toString, so either form parses.
        if(StringUtils.isBlank(jsonTxzAccessToken)) {
        	//3 无法获取云通行证AccessToken，原因：远程服务不可用，或者用户名与密码不匹配。
        	mpYTXZ.put(SUCCESS, false);
        	mpYTXZ.put(ERROR_CODE, "3");
        	mpYTXZ.put(ERROR_DESC, ResManager.loadKDString("无法获取云通行证AccessToken，原因：远程服务不可用，或者用户名与密码不匹配。", "LoginAPI_23", BOS_LOGIN));
        	mpYTXZ.put(ACCESS_TOKEN, "");
        	mpYTXZ.put("uid", "0");
        	return mpYTXZ;
        }
        AccessTokenInfo ati=JSONUtils.cast(jsonTxzAccessToken, AccessTokenInfo.class,true);
        // Failure covers three cases: an unparseable reply, a reply without data, and a non-zero
        // errcode.
        if (ati==null||ati.getData()==null|| ati.getErrcode() != 0){
        	mpYTXZ.put(SUCCESS, false);
        	mpYTXZ.put(ERROR_CODE, "3");
        	mpYTXZ.put(ERROR_DESC, ResManager.loadKDString("无法获取云通行证AccessToken，原因：远程服务不可用，或者用户名与密码不匹配。", "LoginAPI_23", BOS_LOGIN));
        	mpYTXZ.put(ACCESS_TOKEN, "");
        	mpYTXZ.put("uid", 0);
        }else {
        	mpYTXZ.put(SUCCESS, true);
        	mpYTXZ.put(ERROR_CODE, "0");
        	mpYTXZ.put(ERROR_DESC, "");
        	mpYTXZ.put(ACCESS_TOKEN, ati.getData().getAccess_token());
        	mpYTXZ.put("uid", ati.getData().getUid());
        }
        return mpYTXZ;
    }

    
    /**
     * 通过云之家access token获取用户工作圈，并查询对应的系统用户信息
     */
    private Map<String,Object> getUserLoginInfo(HttpServletRequest request, String accessToken,
            long userID,String language) throws IOException
    {
        // Status-map variant used by loginByUserInfo. It checks that the token can read the user's
        // orgs, then maps the uid to a system user for the account resolved from the HTTP request.
        // Failures return success false with code 5 or 6 and a null userinfo.
        String ytxzHost =  System.getProperty("YTXZHost");
        Map<String,Object> mpUserAccessToken = new HashMap<>(8);
        
        // The token is sent as a query parameter on a GET request.
        String sURL=ytxzHost + "/" + "passport/user/orgs" + "?access_token=" + accessToken;       
        //get method
        String jsonTxzUserOrgs = HttpUtils.request(sURL, "GET", null);
        if(StringUtils.isBlank(jsonTxzUserOrgs)){
            //5 无法获取用户的云之家工作圈。
        	mpUserAccessToken.put(SUCCESS, false);
        	mpUserAccessToken.put(ERROR_CODE, "5");
        	mpUserAccessToken.put(ERROR_DESC,ResManager.loadKDString("无法获取用户的云之家工作圈。", "LoginAPI_24", BOS_LOGIN));
        	mpUserAccessToken.put(ACCESS_TOKEN, "");
        	mpUserAccessToken.put("userinfo",null);
        	return mpUserAccessToken;
        }
        UserOrgsInfo orgsInfo=JSONUtils.cast(jsonTxzUserOrgs, UserOrgsInfo.class,true);

        // Only the validity of the orgs reply is checked; its content is not used.
        if (orgsInfo==null||orgsInfo.getData()==null||orgsInfo.getErrcode()!= 0){
        	//5 Failed to acquire work cycle of Cloud Hub joined by the user.
        	mpUserAccessToken.put(SUCCESS, false);
        	mpUserAccessToken.put(ERROR_CODE, "5");
        	mpUserAccessToken.put(ERROR_DESC, "Failed to acquire work cycle of Cloud Hub joined by the user.");
        	mpUserAccessToken.put(ACCESS_TOKEN, "");
        	mpUserAccessToken.put("userinfo",null);
        	return mpUserAccessToken;
        }
        //到KDERP中查询映射，如果映射上，则生成ERP的SESSION返回。
        Account currentCenter= LoginAccountFactory.createInstanceByHttpRequest(request,Optional.empty()).getAccount();
        Map<String, String> mpErpUser= LoginUserService.getErpUserInfo(currentCenter,userID,language);
        //获取到User的信息，则直接返回; 否则返回错误Can not get user info
        if (mpErpUser==null || mpErpUser.size()==0) {
        	//6 can not get user info。
        	mpUserAccessToken.put(SUCCESS, false);
        	mpUserAccessToken.put(ERROR_CODE, "6");
        	mpUserAccessToken.put(ERROR_DESC, CANT_GET_TENANT_INFO);
        	mpUserAccessToken.put(ACCESS_TOKEN, "");
           mpUserAccessToken.put("userinfo",null);
            return mpUserAccessToken;
        }
        // The system user is accepted only when its own success field equals "1" in any case. On
        // success the error_code is the integer 0, not the string "0" used elsewhere.
        if ( "1".equalsIgnoreCase(mpErpUser.get(SUCCESS))) {
        	mpUserAccessToken.put(SUCCESS, true);
        	mpUserAccessToken.put(ERROR_CODE, 0);
        	mpUserAccessToken.put(ERROR_DESC, "");
            mpUserAccessToken.put(ACCESS_TOKEN, "");
            mpUserAccessToken.put("userinfo",mpErpUser);
            
        }
        else {
            mpUserAccessToken.put(SUCCESS, false);
            mpUserAccessToken.put(ERROR_CODE, "6");
            mpUserAccessToken.put(ERROR_DESC, CANT_GET_TENANT_INFO);
            mpUserAccessToken.put(ACCESS_TOKEN, "");
            mpUserAccessToken.put("userinfo",null);
            logger.error(DESCRIPTION);
        }
        return mpUserAccessToken;
    }

    /**
     * 通过云之家账号密码获取云通行证，并返回对应的系统用户信息，失败时抛出异常
     */
    private Map<String, String> getByUserInfo(ApiRequestContext ctx, Map<String, String> mpReq) throws IOException {
        // Exception variant for login's password path. A failed passport call becomes a
        // KDException carrying the error code and description from the map, and the tenant comes
        // from the reverse-proxy request.
        Map<String, Object> mpYTXZ = getYTXZAccessToken(mpReq.get(KEY_USER_STRING), mpReq.get(KEY_PASSWORD_STRING));
        if (!((Boolean) mpYTXZ.get(SUCCESS))) {
            throw new KDException(new ErrorCode(String.valueOf(mpYTXZ.get(ERROR_CODE)), String.valueOf(mpYTXZ.get(ERROR_DESC))));
        }
        return getNewUserLoginInfo(mpYTXZ.get(ACCESS_TOKEN).toString(), Long.parseLong(mpYTXZ.get("uid").toString()),
                RevProxyUtil.getTenantCode(ctx.getRequest()), LoginLangUtils.getLoginLanguage(mpReq).name());
    }

    /**
     * 通过云之家access token获取用户工作圈，并返回对应的系统用户信息，失败时抛出异常
     */
    private Map<String, String> getNewUserLoginInfo(String accessToken,long userID,String tenantId,String language) throws IOException
    {
        // Same checks as getUserLoginInfo, but each failure throws a KDException with code 5 or 6.
        // The account is resolved from the given tenant, and the system user map is returned
        // directly.
        String ytxzHost =  System.getProperty("YTXZHost");
        String sURL=ytxzHost + "/" + "passport/user/orgs" + "?access_token=" + accessToken;       
        //get method
        String jsonTxzUserOrgs = HttpUtils.request(sURL, "GET", null);
        if(StringUtils.isBlank(jsonTxzUserOrgs)){
            throw new KDException(new ErrorCode("5", ResManager.loadKDString("无法获取用户的云之家工作圈。", "LoginAPI_24", BOS_LOGIN)));
        }
        UserOrgsInfo orgsInfo = JSONUtils.cast(jsonTxzUserOrgs, UserOrgsInfo.class,true);
        
        if (orgsInfo == null || orgsInfo.getData() == null || orgsInfo.getErrcode() != 0){
            throw new KDException(new ErrorCode("5", "Failed to acquire work cycle of Cloud Hub joined by the user."));
        }
        // A non-empty orgs list only produces an info log entry; an empty list is still accepted.
        if(orgsInfo.getData().size() > 0) {
            logger.info(LOGGER_LOGIN_SUCCESS_WAITE_INFO);
        }
        //到KDERP中查询映射，如果映射上，则生成ERP的SESSION返回。  
        Account currentCenter= LoginAccountFactory.createInstanceByDefault(tenantId).getAccount();
        Map<String, String> mpErpUser= LoginUserService.getErpUserInfo(currentCenter,userID,language);
        //获取到User的信息，则直接返回; 否则返回错误Can not get user info
        if (mpErpUser == null || mpErpUser.size() == 0) {
            throw new KDException(new ErrorCode("6",CANT_GET_TENANT_INFO));
        }
        // A map whose success field is not "1" is rejected with code 6 even when it is non-empty.
        if ( !"1".equalsIgnoreCase(mpErpUser.get(SUCCESS))) {
            throw new KDException(new ErrorCode("6",DESCRIPTION));
        }
        
        return mpErpUser;
    }
}
