/*
 * Serves the HTTP calls made by the login page's scripts. Each public method reads request
 * parameters or headers, usually resolves the current account through LoginAccountFactory, asks a
 * login service, and writes one JSON reply or a file stream. Most failures are logged and turned
 * into a JSON body carrying a success flag or an error code and message, instead of being thrown.
 * Plugin resources follow one chain: getDetailByPath cuts the URI after /kdctlres/ and finds the
 * template schema, then getAttachments fetches its attachment, and handleZIPInfo serves the file
 * from a per-version extraction folder, downloading and unzipping it first when missing. The state
 * shared between requests is that folder on disk, guarded by a class-wide lock, plus session and
 * cache entries kept by the services.
 */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.AccountVO;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.api.model.Detail;
import kd.bos.login.api.model.FileTypeEnum;
import kd.bos.login.api.model.Schema;
import kd.bos.login.api.service.SchemaService;
import kd.bos.login.lang.LangContext;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.AuthSignatureResult;
import kd.bos.login.model.Language;
import kd.bos.login.model.ThirdAuthApp;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.service.ILoginExtService;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.thirdauth.app.dingding.DDAppInfo;
import kd.bos.login.thirdauth.app.dingding.DDConfigSign;
import kd.bos.login.thirdauth.app.dingding.DDUtils;
import kd.bos.login.thirdauth.app.sky.SkyUtils;
import kd.bos.login.thirdauth.app.tencent.CorpObj;
import kd.bos.login.thirdauth.app.tencent.WxqyhUtils;
import kd.bos.login.thirdauth.app.tencent.wechat.WXBizMsgCrypt;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.LanguageService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PrivacyPolicyService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.util.GlobalDeployUtils;
import kd.bos.login.utils.CommonZIPUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.ContentTypeConstants;
import kd.bos.login.utils.HttpClientUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.SHAUtils;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.login.utils.account.LoginAccount;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionKeys;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.BeanUtils;
import kd.bos.util.CollectionUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 登录界面js文件中涉及到的API接口动作类
 * 
 *
 */
public class ApiInterfaceAction {

	/**
	 * Request parameter name, and also the JSON body key, from which verifyBindingFlag reads the
	 * binding flag.
	 */
	private static final String BINDING_FLAG = "bindingflag";
	/**
	 * 资源文件分隔名称
	 */
	private static final String BOS_LOGIN = "bos-login";
	/**
	 * 系统错误提示
	 */
	private static final String SYS_ERROE_CONTACT_ADMIN = "System error, please contact system administrator.";
	
	private static final String API_INTERFACE_ACTION_0 = "ApiInterfaceAction_0";
	
	/**
	 * 账号标识
	 */
	private static final String ACCOUNT_ID = "accountId";
	/**
	 * 成功
	 */
	private static final String SUCCESS = "success";

	private static final String API_INTERFACE_ACTION_4 = "ApiInterfaceAction_4";
	/**
	 * 用户标识
	 */
	private static final String USER_ID = "userId";

	/**
	 * 用户来源默认值COSMIC标识
	 */
	public static final int DEFAULT_USER_SOURCE_TYPE_COSMIC = 2;
	/**
	 * 开启RSA OAEP填充模式
	 */
	private static final String ENABLE_RSA_ECB_OAEP = "enable_rsa_ecb_oaep";
	/**
	 * 日志
	 */
	private static Log logger = LogFactory.getLog(ApiInterfaceAction.class);

	/**
	 * 获取所有数据中心列表
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 * @throws IOException
	 */
	public void getAllDatacenters(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Sets the thread's language from the login request before anything loads localized text,
		// so error messages raised during the account lookup come back in the page's language.
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);
		try {
			// Gets every data center known to the default login account source and maps each to an
			// AccountVO, whose userSourceType is rebuilt per account by getUserSourceType.
			List<Account> centerList = LoginAccountFactory.createInstanceByDefault(request).getAccounts();
			List<AccountVO> voList = centerList.stream().map(v -> getAccountVo(v)).collect(Collectors.toList());
			// When the accounts map to nothing, falls back to the single account the factory
			// resolves for this request, so the page still gets one entry.
			if (centerList != null && (voList == null || voList.size() <= 0)) {
				Account accountCenter = LoginAccountFactory.createInstanceByDefault(request).getAccount();
				voList.add(getAccountVo(accountCenter));
			}
			// handleDatacenter turns the VOs into plain maps and may pass them to a configured
			// extension; the tenant code selects the tenant property that can hide accountId.
			List<Map<String, Object>> mapList = handleDatacenter(voList, RevProxyUtil.getTenantCode(request));
			String result = SerializationUtils.toJsonString(mapList);
			ActionUtil.writeResponseJson(response, result);
		} catch (KDException ex) {
			logger.info(ex.getMessage());
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		} catch (Exception e) {
			logger.error(e);
			String resp = LoginUtils.getLoginResponse("1","System error, please contact system administrator."+ e.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}
	
	/**
	 * Copies the account fields the login page shows; defaultUserSourceType is the fixed class
	 * default, not a value read from the account.
	 */
	private AccountVO getAccountVo(Account center) {
		AccountVO vo = new AccountVO();
		vo.setAccountId(center.getAccountId());
		vo.setAccountName(center.getAccountName());
		vo.setAccountNumber(center.getAccountNumber());
		vo.setDefault(center.isDefault());
		vo.setUserSourceType(getUserSourceType(center));
		vo.setDefaultUserSourceType(ApiInterfaceAction.DEFAULT_USER_SOURCE_TYPE_COSMIC);
		return vo;
	}

	/**
     * 调用元数据 服务获取附件
     * @param pkId 附件的主键
     * @return java.util.List
     */
    public static List<Map<String, Object>> getAttachments(String pkId) {
        // Asks the FormService for the attachment URLs of the given key; getDetailByPath reads
        // "url", "name" and "type" from the first map and treats a null or empty result as an
        // error.
        Object object = DispatchServiceHelper.invokeBOSService("FormService", "getAttachmentUrlsByPkId", pkId);

        return (List<Map<String, Object>>)object;
    }

	/**
	 * 判断用户名是否存在
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 * @throws IOException
	 */
	public void checkUserExisting(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Stays false unless both the tenant code and the "phone" parameter are present and the
		// user service finds a matching user number.
		boolean isOk = false;
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		if (StringUtils.isNotEmpty(tenantAlias)) {
			String userNo = request.getParameter("phone");
			if (StringUtils.isNotEmpty(userNo)) {
				String accountIdParameter = request.getParameter(ACCOUNT_ID);
				// The account id is taken raw from the request parameter here, while the other
				// methods resolve it through LoginAccountFactory.
				isOk = LoginUserService.checkUserExisting(tenantAlias, accountIdParameter, userNo);
			}
		}
		Map<String, Object> returnMap = new HashMap<String, Object>(8);
		returnMap.put(SUCCESS, isOk);
		String sJson = JSONUtils.toString(returnMap);
		ActionUtil.writeResponseJson(response, sJson);
	}

	/**
	 * 获取所有的Detail
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 * @throws IOException
	 */
	public void getAllDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// Without a tenant code or a schemeId the reply is an empty JSON array rather than an
			// error.
			String tenantAlias = RevProxyUtil.getTenantCode(request);
			List<Detail> detailList = new ArrayList<Detail>();
			if (StringUtils.isNotEmpty(tenantAlias)) {
				String schemeId = request.getParameter("schemeId");
				if (StringUtils.isNotEmpty(schemeId)) {
					String accountIdParameter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccountId();
					detailList = SchemaService.getAllDetails(tenantAlias, accountIdParameter, schemeId);
				}
			}
			ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(detailList));
		} catch (KDException ex) {
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		} catch (Exception e) {
			logger.error(e);
			String resp = LoginUtils.getLoginResponse("1",SYS_ERROE_CONTACT_ADMIN + e.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}

	/**
	 * 获取Entry 对应的Detail 对象
	 * 
	 * @param request HttpServletRequest对象
     * @param response HttpServletResponse对象
	 * @throws IOException
	 */
	public void getDetailByID(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String tenantAlias = RevProxyUtil.getTenantCode(request);
			// detail stays null when the tenant code or schemeId is missing, and then nothing is
			// written to the response.
			Detail detail = null;
			if (StringUtils.isNotEmpty(tenantAlias)) {
				String schemeId = request.getParameter("schemeId");
				String entryId = request.getParameter("entryId");
				if (StringUtils.isNotEmpty(schemeId)) {
					String accountIdParameter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccountId();
					detail = SchemaService.getDetailByID(tenantAlias, accountIdParameter, schemeId, entryId);
				}
			}
			if (detail != null) {
				// The content type follows the stored file type: CSS is served as CSS, while JS
				// and every other type are served as JavaScript.
				FileTypeEnum typeEnum = FileTypeEnum.getFileTypeEnumByFileType(detail.getFileType());
				switch (typeEnum) {
				case CSS:
					LoginUtils.writeResponseResult(response, detail.getFileContent(), ContentTypeConstants.CSS);
					break;
				case JS:
					LoginUtils.writeResponseResult(response, detail.getFileContent(), ContentTypeConstants.JS);
					break;
				default:
					LoginUtils.writeResponseResult(response, detail.getFileContent(), ContentTypeConstants.JS);
					break;

				}
			}
		} catch (KDException ex) {
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		} catch (Exception e) {
			logger.error(e);
			String resp = LoginUtils.getLoginResponse("1",SYS_ERROE_CONTACT_ADMIN + e.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}
	
	/**
	 * 根据PATH 获取对应的插件文件。
	 * @param  request HttpServletRequest对象
     * @param  response HttpServletResponse对象
	 * @throws IOException  IOException
	 */
	public static void getDetailByPath(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// Without a request context nothing is looked up and no response body is written.
			RequestContext rc = RequestContext.get();
			Detail detail = null;
			if (rc != null) {
				String path = request.getRequestURI();
				// Example: URI "/ierp/kdctlres/tpl1/js/a.js" gives pagePath "tpl1/js/a.js", so
				// templateId is "tpl1" and fullPath is "js/a.js". A page path whose first slash is
				// at index 0 or absent leaves templateId null and ends in the wrong-URL error.
				String pagePath = getCorrectPagePath(request, path);
				String templateId = null;
				String fullPath = null;
				int firstSignIndex = pagePath.indexOf("/");
				if (firstSignIndex > 0) {
					templateId = pagePath.substring(0, firstSignIndex);
					if (firstSignIndex < pagePath.length()) {
						fullPath = pagePath.substring(firstSignIndex + 1, pagePath.length());
					}
				}
				// Fallback version suffix for the extraction folder, used when the schema has no
				// version.
				String version = "v10";
				String pkID = null;
				if (templateId != null) {
					Schema schema = SchemaService.getPKIByPath(rc.getAccountId(), templateId);
					if (schema != null) {
						pkID = schema.getfID();
						String tVersion = schema.getVersion();
						if (StringUtils.isNotEmpty(tVersion)) {
							// Dots and dashes are removed so the version can be appended to a
							// folder name; for example, "1.2-3" becomes "123".
							tVersion = tVersion.replace(".", "");
							tVersion = tVersion.replace("-", "");
							version = tVersion;
						}
					}
				}
				// 获取附件流
				if (pkID != null) {
					List<Map<String, Object>> resultInfo = getAttachments(pkID);
					if (resultInfo == null || resultInfo.size() < 1) {
						throw new KDException(LoginErrorCode.loginBizException,
								new Object[] { String.format(ResManager.loadKDString("获取插件微服务返回结果接口不正确。",
										"ApiInterfaceAction_2",BOS_LOGIN, new Object[0])) });
					} else {
						String url = (String) resultInfo.get(0).get("url");
						String filePath = (String) resultInfo.get(0).get("name");
						String fileType = (String) resultInfo.get(0).get("type");
						// The version is joined to the folder name with no separator. For example,
						// key "abc" with the default version gives "./temp/abcv10", so each
						// template version extracts into its own folder.
						String unzipFilePath = getUnzipFilePath(pkID);
						unzipFilePath = unzipFilePath + version;
						// 文件流
						handleZIPInfo(request, response, fullPath, url, filePath, fileType, unzipFilePath);
					}
				} else {
					// A templateId with no matching schema, or no templateId at all, is reported
					// as a wrong URL that names the requested path.
					throw new KDException(LoginErrorCode.loginBizException,
							new Object[] { String.format(ResManager.loadKDString("访问的URL不正确，错误的URL为%s。",
									"ApiInterfaceAction_1",BOS_LOGIN, new Object[0]), path) });
				}

			}
		} catch (KDException ex) {
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		} catch (Exception e) {
			logger.error(e);
			String resp = LoginUtils.getLoginResponse("1",SYS_ERROE_CONTACT_ADMIN + e.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}
	/**
     * 返回ZIP压缩包内容。
     * @param request HttpServletRequest对象
     * @param response HttpServletResponse对象
     * @param fullPath 文件全路径
     * @param url  URL
     * @param filePath 文件路径
     * @param fileType 文件类型
     * @param unzipFilePath 解压目录
     * @throws IOException
     */
	private static void handleZIPInfo(HttpServletRequest request, HttpServletResponse response, String fullPath, String url,
			String filePath, String fileType, String unzipFilePath) throws IOException {
		// 查看该文件是否已经存在。
		File lastFile = getQueryFile(fullPath, unzipFilePath);

		// Serves the file left by an earlier extraction when it is already readable on disk, which
		// skips the download entirely.
		if (lastFile != null && lastFile.exists() && lastFile.canRead()) {
			LoginUtils.writeResponseStream(request, response, lastFile, getFileName(fullPath));
		} else {
			// The download and unzip run under one class-wide lock, so requests for missing files
			// across all plugins are handled one at a time and never write into a folder together.
			synchronized (ApiInterfaceAction.class) {
				// The archive is saved inside the extraction folder, under the name taken from the
				// attachment record.
				File downloadFile = HttpClientUtils.download(url, unzipFilePath + filePath);
				if (downloadFile != null && ("zip".equals(fileType) || "rar".equals(fileType))) {
					// 解压插件文件。
					CommonZIPUtils.unzip(downloadFile, unzipFilePath, false);
				}
			}
			// exists() checks the disk again, so a file extracted just now is found even though
			// lastFile was built before the download. If the file is still missing, no body is
			// written.
			if (lastFile != null && lastFile.exists() && lastFile.canRead()) {
				// 读取该文件流，并输出
				LoginUtils.writeResponseStream(request, response, lastFile, getFileName(fullPath));
			}
		}
	}

	private static String getFileName(String fullPath) {
		// Returns the part from the last platform separator onward, with the separator included; a
		// path without a separator is returned unchanged.
		String returnValue = fullPath;
		if (fullPath != null && fullPath.contains(File.separator)) {
			returnValue = fullPath.substring(fullPath.lastIndexOf(File.separator), fullPath.length());
		}
		return returnValue;
	}

    /**
     * 获取ZIP下的文件内容。
     * @param fullPath 全路径
     * @param unzipFilePath 解压目录
     * @return 获取指定路径
     */
	private static File getQueryFile(String fullPath, String unzipFilePath) {
		// Resolves the requested path under the extraction folder; both paths are made absolute
		// and normalized before they are compared.
		File returnFile = new File(SecurityUtils.normalize(unzipFilePath + File.separator + fullPath));
		Path basePath = new File(unzipFilePath).toPath().toAbsolutePath().normalize();
		Path targetPath = returnFile.toPath().toAbsolutePath().normalize();
		// A target outside the folder, for example fullPath "../../x", yields null, and
		// handleZIPInfo then serves nothing.
		if (!targetPath.startsWith(basePath)) {
			return null;
		}
		return returnFile;
	}

	/**
	 * 获取解压的文件路径，如果未配置则使用当前目录下的temp目录
	 * 
	 * @param pkID 获取主健
	 * @return 返回路径
	 */
	private static String getUnzipFilePath(String pkID) {
		// The JVM system property download.plugin_temp.unzip_path sets the root; when it is empty
		// or absent, ./temp/ under the working directory is used.
		String unzipRoot = System.getProperty("download.plugin_temp.unzip_path");
		if (StringUtils.isEmpty(unzipRoot)) {
			unzipRoot = "." + File.separator + "temp" + File.separator;
		}
		// A trailing separator is added so the key becomes a subfolder; for example, root
		// "/data/tmp" with key "abc" gives "/data/tmp/abc".
		if (!unzipRoot.endsWith(File.separator)) {
			unzipRoot = unzipRoot + File.separator;
		}
		return unzipRoot + pkID;
	}


	/**
	 * 测试接口，返回一个字符串。
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 * @throws IOException
	 */
	public void getDetailByIDTest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Writes a fixed script under the name "sTest.js" and reads nothing from the request.
		LoginUtils.writeResponseString(response, "document.write(\"<h1>this is a test</h1>\");", "sTest.js");
	}

	/**
	 * 获取公钥信息
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 */
	public void getPublicKey(HttpServletRequest request, HttpServletResponse response) {
		String accessKey = request.getParameter("accessKey");
		boolean isOK = false;
		String errorMessage = "";
		String publicKey = "";
		// The account is resolved before the try block, so a failure here is not turned into the
		// JSON reply below.
		Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
		try {
			if (StringUtils.isNotEmpty(accessKey)) {
				// 去除首尾空格后长度不足13位的accessKey视为非法
				if (accessKey.trim().length() < 13) {
					throw new KDException(LoginErrorCode.loginBizException, new Object[]{"Illegal operation."});
				}
				// Looks up the public key for this access key within the resolved account; only
				// this path sets success to true.
				publicKey = LoginUtils.getPublicKeyByAccessKey(accessKey, currentCenter.getAccountId());
				isOK = true;
			} else {
				errorMessage = "Illegal operation.";
			}
		} catch (KDException e) {
			logger.error(e);
			errorMessage = e.getMessage();
		} catch (Exception e) {
			logger.error(e);
			errorMessage = "Illegal operation.";
		}
		// The reply carries the keys success, errorMessage and publicKey, with publicKey left
		// empty on failure.
		Map<String, Object> returnMap = new HashMap<String, Object>(8);
		returnMap.put("success", isOK);
		returnMap.put("errorMessage", errorMessage);
		returnMap.put("publicKey", publicKey);
		try {
			String sJson = JSONUtils.toString(returnMap);
			ActionUtil.writeResponseJson(response, sJson);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * 是否需要展示图形验证码
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 */
	public void isNeedDisplayVerify(HttpServletRequest request, HttpServletResponse response) {
		String userName = request.getParameter(Constants.LOGIN_USER_KEY);
		Map<String, Object> map = new HashMap<String, Object>(8);
		boolean isNeed = false;
		try {
			String tenantId = RevProxyUtil.getTenantCode(request);
			// A tenant that forces the verification code skips the per-user check below.
			if (LoginUtils.isForcedInputVerifyCode(tenantId)) {
				isNeed = true;
			}
			// The per-user strategy is consulted only when the global ignore switch is off; a user
			// who is not found leaves isNeed false.
			if (!LoginUtils.isIgnoreNeedVerifyCode() && !isNeed) {
				Map<String, Object> userMap = StrategeUtils.getUserId(request, userName);
				String userId = null;
				Account currentCenter = null;
				if (userMap != null && userMap.get(USER_ID) != null) {
					userId = (String) userMap.get(USER_ID);
					currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty())
							.getAccount();
					if (!kd.bos.login.utils.StringUtils.isEmpty(userId)) {
						isNeed = StrategeUtils.isNeedDisplayVerifyCode(currentCenter, userMap, LoginClientEnum.WEB.toString());
					}
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
		map.put("isNeed", isNeed);
		try {
			String result = JSONUtils.toString(map);
			ActionUtil.writeResponseJson(response, result);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * 截取/kdctlres/之后的页面路径。
	 * 
	 * @param request HttpServletRequest对象
	 * @param path 路径
	 * @return 页面路径，不含/kdctlres/时返回原路径
	 */
	private static String getCorrectPagePath(HttpServletRequest request, String path) {
		String returnPath = path;
		if (path != null) {
			int index = path.indexOf("/kdctlres/");
			if (index != -1) {
				returnPath = path.substring(index + "/kdctlres/".length());
			}
		}
		return returnPath;
	}

	/**
	 * 获取用户语言
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 */
	public void getUserLanguage(HttpServletRequest request, HttpServletResponse response) {
		RequestContext rc = RequestContext.get();
		Map<String, Object> map = new HashMap<String, Object>(8);
		Lang lang = Lang.defaultLang();
		if (rc != null) {
			lang = rc.getLang();
			// userId is sent as the account id and the user id joined by "_", for example
			// "acc1_u9". With no request context, only the default language is sent.
			map.put(USER_ID, new StringBuilder(rc.getAccountId()).append("_").append(rc.getUserId()).toString());
		}
		map.put("language", lang.toString());
		try {
			Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty())
					.getAccount();
			Lang defaultLang = LangContext.getDefaultLang();
			// Falls back to "zh_CN" when no default language is configured.
			map.put("defaultLang", defaultLang == null ? "zh_CN" : defaultLang.name());
			map.put("accountId", currentCenter.getAccountId());
			String result = JSONUtils.toString(map);
			ActionUtil.writeResponseJson(response, result);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * 是否需要输入二次认证码
	 * 
	 * @param request  HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 */
	public void isNeedNewFactor(HttpServletRequest request, HttpServletResponse response) {
		String userName = request.getParameter(Constants.LOGIN_USER_KEY);
		Map<String, Object> map = new HashMap<String, Object>(8);
		boolean isNeed = false;
		try {
			Map<String, Object> userMap = StrategeUtils.getUserId(request, userName);
			Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty())
					.getAccount();
			// Starts from the general second-factor rule; the user's password strategy below can
			// then force a second factor.
			isNeed = LoginUtils.getIsNeedFactor(currentCenter,request, userMap);
			Map<String,Object> passwordStrategy =  PswStrategyService.getPasswordStrategyByUserId(currentCenter, userMap );
			// floginoptions "4" forces a second factor and names "email" as its kind; any other
			// value keeps the earlier answer.
			if(null != passwordStrategy.get("floginoptions")&&"4".equals(passwordStrategy.get("floginoptions"))) {
				map.put("factor", "email");
				isNeed = true;
			}
		} catch (Exception e) {
			// A failure after getIsNeedFactor keeps the value it returned, while a failure before
			// it leaves false.
			logger.error(e);
		}
		map.put("isNeed", isNeed);
		try {
			String result = JSONUtils.toString(map);
			ActionUtil.writeResponseJson(response, result);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * 获取登录错误信息
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 */
	public void getLoginErrorMessage(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>(8);
		// Exit messages are kept per global session id, read from the login cookie; without the
		// cookie the message is empty.
		String globalSessionId = LoginUtils.getKDCookieValue(request);
		String message = "";
		if (StringUtils.isNotEmpty(globalSessionId)) {
			message = SessionUtils.getLoginExitMessageBySessionId(globalSessionId);
			String userDisableMessage = SessionUtils.getLoginExitMessageBySessionId(globalSessionId,"userDisable");
			// A normal exit message is cleared once read so it shows only once; the user-disabled
			// message is used only when no normal message exists.
			if (StringUtils.isNotEmpty(message)) {
				SessionUtils.setLoginExitMessageBySessionId(globalSessionId, "", 0);
			}else if (StringUtils.isNotEmpty(userDisableMessage)) {
				message = userDisableMessage;
				// confirmType 4 and buttonType 0 go to the page with the disabled-user message.
				// The cached entry is then emptied, so this message also shows once.
				map.put("confirmType", 4);
				map.put("buttonType", 0);
				CacheLoginData.setAttribute("userDisable",LoginUtils.getExistsCachkey(globalSessionId) , "", 0);
			}
		}
		map.put("message", message);
		try {
			String result = JSONUtils.toString(map);
			ActionUtil.writeResponseJson(response, result);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * 获取登录页面自定义属性信息。
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 * @throws IOException IOException
	 */
	public void getCustomData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String returnValue = "";
		Map<String, Object> returnMap = new HashMap<String, Object>(8);
		try {
			// Starts from the page's custom data; a null result becomes an empty map so the extra
			// keys can still be added.
			returnMap = LoginUtils.getCustomDataMapNew(request, true);
			if (returnMap == null) {
				returnMap = new HashMap<String, Object>();
			}
			Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty())
					.getAccount();
			List<Language> lList = LoginUtils.getAllLanguagesByAccount(currentCenter);
			// languages is stored as a JSON string nested inside the outer JSON, so the page must
			// parse it a second time.
			String languages = SerializationUtils.toJsonString(lList);
			returnMap.put("languages", languages);
			returnMap.put("licenseType", LicenseServiceHelper.getLicenseType());
		} catch (Exception e) {
			// On failure the map is written as far as it was filled, possibly without languages or
			// licenseType.
			logger.error(e);
		}
		returnValue = JSON.toJSONString(returnMap);
		ActionUtil.writeResponseJson(response, returnValue);
	}

	/**
	 * 切换语言
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 * @throws IOException IOException
	 */
	public void switchLanguage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		boolean returnValue = false;
		// Without a request context nothing changes, and switched is false.
		if (RequestContext.get() != null) {
			Lang lang = LoginLangUtils.getLoginLanguage(request);
			// 判断用户语言是否和已有的上下文中语言一致。
			if (!lang.name().equals(RequestContext.get().getLang().name())) {
				boolean needChange = false;
				String language = request.getParameter("language");
				// A change needs three things: the resolved login language differs from the
				// session's language, the "language" parameter names that same language, and the
				// account lists it (matched case-insensitively on the number).
				if (StringUtils.isNotEmpty(language) && language.equals(lang.name())) {
					Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty())
							.getAccount();
					List<Language> languageList = LanguageService.getAllLanguage(currentCenter);
					if (languageList != null) {
						for (Language langObj : languageList) {
							if (language.equalsIgnoreCase(langObj.getNumber())) {
								needChange = true;
								break;
							}
						}
					}
				}
				if (needChange) {
					String sessionId = RequestContext.get().getGlobalSessionId();
					// Writes the new language into the global session, where later requests read
					// their language from.
					SessionManager.editSessionValue(sessionId, "language", lang.name());
					returnValue = true;
				}
			}
		}
		Map<String, Object> mpData = new HashMap<String, Object>(8);
		mpData.put("switched", returnValue);
		String sJson = JSONUtils.toString(mpData);
		ActionUtil.writeResponseJson(response, sJson);
	}

	/**
	 * 获取微信定制相关信息
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 * @throws IOException IOException
	 */
	public void getWeixinData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String returnValue = "";
		String errorMessage = "";
		boolean isOk = false;
		Map<String, Object> returnMap = new HashMap<String, Object>(8);
		try {
			// The Referer header becomes the url part of the signed string, so it must be the page
			// the script runs on.
			String url = request.getHeader("Referer");
			Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty())
					.getAccount();
			// 获取corpId,corpSecret
			CorpObj corpObj = WxqyhUtils.getCorpSecret(currentCenter);
			if (corpObj == null) {
				throw new Exception("corpId,corpSecret is not config.");
			}
			// 获取access_token
			String accessToken = WxqyhUtils.getAccess_token(corpObj.getCorpId(), corpObj.getCorpSecret(),
					currentCenter);
			// A missing access token is only logged; the reply then has success false with an
			// empty errorMessage.
			if (StringUtils.isEmpty(accessToken)) {
				logger.info("wxqyh：access_token is null !");
			} else {
				// 获取Weixin ticket
				String ticket = WxqyhUtils.getWeixinTicket(accessToken, currentCenter);
				String nonceStr = kd.bos.util.StringUtils.randomWord(16);
				Date now = new Date();
				String timestamp = String.valueOf(now.getTime());
				StringBuilder sb = new StringBuilder();
				// The signed text has the form "jsapi_ticket=T&noncestr=N&timestamp=TS&url=U",
				// where TS is milliseconds from Date.getTime(). The same nonce and timestamp are
				// returned so the page can present the signature with matching values.
				sb.append("jsapi_ticket=").append(ticket).append("&noncestr=").append(nonceStr).append("&timestamp=")
						.append(timestamp).append("&url=").append(url);
				// 日志中不输出jsapi_ticket
				logger.info(String.format("Weixin noncestr=%s&timestamp=%s&url=%s", nonceStr, timestamp, url));
				String signature = SHAUtils.sha(sb.toString());
				returnMap.put("appId", corpObj.getCorpId());
				returnMap.put("timestamp", timestamp);
				returnMap.put("nonceStr", nonceStr);
				returnMap.put("signature", signature);
				isOk = true;
			}
		} catch (KDException e) {
			logger.error(e);
			errorMessage = e.getMessage();
		} catch (Exception e) {
			logger.error(e);
			errorMessage = e.getMessage();
		}
		returnMap.put(SUCCESS, isOk);
		returnMap.put("errorMessage", errorMessage);
		try {
			String sJson = JSONUtils.toString(returnMap);
			ActionUtil.writeResponseJson(response, sJson);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * 获取应用类定制相关信息(企业微信、钉钉、kingdee_sky)
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 * @throws IOException IOException
	 */
	public void getAppTrdAuthData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Object> returnMap = new HashMap<String, Object>(8);
		// The account is resolved before the try block, and only KDException is caught in this
		// first phase; other exceptions leave the method.
		Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
		String url = request.getHeader("Referer");
		try {
			String appType = request.getParameter("apptype");
			String entryRole = request.getParameter("entryRole");
			if (url.contains("#")) {
				url = url.substring(0, url.indexOf("#"));
			}
			List<AuthSignatureResult> authSignatureList = new ArrayList<AuthSignatureResult>(2);
			// entryRole is required; a blank value raises a KDException, which is answered as
			// success false with its message.
			if (StringUtils.isBlank(entryRole)) {
				throw new KDException(LoginErrorCode.loginBizException, new Object[] { "entryRole is null." });
			}
			ThirdAuthApp thirdAuthAppInfo = getThirdAuthApp(request, appType, entryRole, url);
			authSignatureList = ThirdAppService.getAuthSignatureList(currentCenter, thirdAuthAppInfo);
			// When the service returns signatures, they are wrapped and written, and the method
			// ends here. An empty list falls through to the DD signing below.
			if (CollectionUtils.isNotEmpty(authSignatureList)) {
				returnMap = wrapAppTrdAuthData(authSignatureList);
				String sJson = JSONUtils.toString(returnMap);
				ActionUtil.writeResponseJson(response, sJson);
				return;
			}
		} catch (KDException e) {
			returnMap.put(SUCCESS, false);
			returnMap.put("message", e.getMessage());
			String sJson = JSONUtils.toString(returnMap);
			ActionUtil.writeResponseJson(response, sJson);
			return;
		}
		// 未取到签名时按钉钉方式签名
		String errorMessage = "";
		boolean isOk = false;
		String agentId = request.getParameter("agentId");
		// The DD fallback signs this request's own URL, not the Referer used in the first phase.
		url = request.getRequestURL().toString();
		if (url.contains("#")) {
			url = url.substring(0, url.indexOf("#"));
		}
		try {
			// 获取appkey,appsecret
			DDAppInfo appInfo = DDUtils.getAppInfo(currentCenter);
			if (appInfo == null) {
				throw new Exception("appkey or appSecret is null");
			}
			// 获取access_token
			String accessToken = DDUtils.getAccess_token(appInfo.getAppkey(), appInfo.getAppsecret(), currentCenter);
			if (StringUtils.isEmpty(accessToken)) {
				logger.info("ddauth：access_token is null !");
				errorMessage = "access_token is null !";
			} else {
				String jsticket = DDUtils.getJsapiTicket(appInfo.getAppkey(), accessToken, currentCenter);
				String nonceStr = DDConfigSign.getRandomStr(16);
				Date now = new Date();
				long timestamp = now.getTime();
				Map<String, Object> params = ParametersUtils.getCommonParameters(currentCenter);
				Object corpId = params.get("ddcorpid");
				// corpId comes from the ddcorpid common parameter and must be set; otherwise the
				// reply is success false with that message.
				if (corpId == null || StringUtils.isEmpty(corpId.toString())) {
					throw new Exception("corpId is not configure");
				}
				// timestamp is a long in milliseconds here and is put into the map as a number,
				// unlike the string timestamp in getWeixinData.
				String sign = DDConfigSign.sign(jsticket, nonceStr, timestamp, url);
				logger.info("dd sign:" + sign);
				returnMap.put("agentId", agentId);
				returnMap.put("corpId", corpId);
				returnMap.put("timeStamp", timestamp);
				returnMap.put("nonceStr", nonceStr);
				returnMap.put("signature", sign);
				isOk = true;
			}
		} catch (Exception e) {
			logger.error("getAppTrdAuthData error:" + e);
			errorMessage = e.getMessage();
		}
		// returnMap is still the empty map from the start, because the first phase only fills it
		// on paths that return.
		returnMap.put(SUCCESS, isOk);
		returnMap.put("errorMessage", errorMessage);
		try {
			String sJson = JSONUtils.toString(returnMap);
			ActionUtil.writeResponseJson(response, sJson);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * 获取用户来源类型
	 * @param account
	 */
	private String getUserSourceType(Account account){
		// The account's type list arrives as text such as "[1,2,3]"; it is rebuilt only when the
		// account has common parameters.
		String userSourceType = account.getUserSourceTypeOutput();
		Map<String, Object> paramMap = ParametersUtils.getCommonParameters(account);
		if (paramMap != null && !paramMap.isEmpty()) {
			// The brackets are stripped and the text is split on commas; the entries are then
			// handled as plain strings.
			String temp = userSourceType.replace("[","").replace("]","");
			String[] typeList = temp.split(",");
			List<String> sourceTypeList = new ArrayList<String>(8);
			sourceTypeList.addAll(Arrays.asList(typeList));
			// 去掉来源类型3
			List<String> typeResult = sourceTypeList.stream().filter(v -> !v.equals("3")).collect(Collectors.toList());
			// Example: "[1,2,3]" with isenablewxqyh true and open_sms_login true on a non-global
			// deployment gives the list [1,2,6,7], written back as "[1,2,6,7]".
			boolean isEnableWxBusiness = paramMap.containsKey("isenablewxqyh") && Boolean.parseBoolean(String.valueOf(paramMap.get("isenablewxqyh")));
			if (isEnableWxBusiness) {
				typeResult.add("6");
			}
			//启动短信登录
			boolean globalDeploy = GlobalDeployUtils.isGlobalDeploy(account.getTenantId());
			// Type "7" is added only when the account's tenant is not a global deployment.
			if (!globalDeploy && paramMap.containsKey("open_sms_login") && Boolean.parseBoolean(String.valueOf(paramMap.get("open_sms_login")))) {
				typeResult.add("7");
			}
			// If the resulting list is empty, the original text is returned unchanged.
			if (typeResult != null && typeResult.size() > 0) {
				userSourceType = String.format("[%S]", String.join(",", typeResult));
			}
		}
		return userSourceType;
	}

	/**
	 * 校验bindingflag对应的会话是否在线
	 *
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void verifyBindingFlag(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);
		String tenantAlias =  RevProxyUtil.getTenantCode(request);
		tenantAlias = LoginAction.getDefaultTenant(tenantAlias);
		String errorMessage = "";
		boolean isOK = false;
		boolean isSuccess = false;
		try {
			// The flag is read from the request parameters first; only a JSON POST without it has
			// its body parsed for the same key.
			String bindingFlag = LoginUtils.getParamerter(request, BINDING_FLAG);
			//json方式传递，格式为 {"bindingflag":"xx"}
			if ("POST".equalsIgnoreCase(request.getMethod()) && LoginUtils.isJson(request) && StringUtils.isEmpty(bindingFlag)) {
				ApiRequestContext.initThreadLocal(request, response);
				ApiRequestContext ctx = ApiRequestContext.get();
				try {
					// A body that cannot be read as a map is ignored, which leaves bindingFlag
					// empty and reported as invalid.
					Map<String, String> mapReq = (Map) ctx.getPostData(HashMap.class);
					if (mapReq != null) {
						bindingFlag = mapReq.get(BINDING_FLAG);
					}
				} catch (Exception e) {
				}
			}
			String errorText = ResManager.loadKDString("bindingflag参数无效或已经过期。","ApiInterfaceAction_5",BOS_LOGIN, new Object[0]);
			if (StringUtils.isNotEmpty(bindingFlag)) {
				// The flag maps to a session id, and online is true only if that session still
				// exists. An id that is found but has no live session gives online false with an
				// empty errorMessage.
				String sesssionId = EncreptSessionUtils.getSessionIdByBindingFlag(bindingFlag);
				if (StringUtils.isNotEmpty(sesssionId)) {
					SessionInfo sessionInfo = LoginUtils.getSessinInfoBySessionId(sesssionId);
					if (sessionInfo != null) {
						isOK = true;
					}
				}else {
					errorMessage = errorText;
				}
			} else {
				errorMessage = errorText;
			}
			// success means the check ran without an exception, not that the session is online;
			// the page must read online for that.
			isSuccess = true;
		} catch (Exception e) {
			logger.error(e);
			errorMessage = e.getMessage();
		}
		Map<String, Object> returnMap = new HashMap<String, Object>(8);
		returnMap.put(SUCCESS, isSuccess);
		returnMap.put("online", isOK);
		returnMap.put("errorMessage", errorMessage);
		try {
			String sJson = JSONUtils.toString(returnMap);
			ActionUtil.writeResponseJson(response, sJson);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * 查询参数信息
	 *
	 * @param request  HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 * @throws IOException IOException
	 */
	public void queryParameters(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);
		// The tenant id from the same LoginAccount selects the tenant-level properties read
		// further below.
		LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty());
		Account currentCenter = loginAccount.getAccount();
		String tenantId = loginAccount.getTenantId();
		String userSourceType = "";
		int defaultUserSourceType = DEFAULT_USER_SOURCE_TYPE_COSMIC;
		boolean hasLDAP = false;
		String domain = "";
		boolean closeEncrypt = false;
		boolean forbidRememberPwd = false;
		Map<String, Object> paramMap = ParametersUtils.getCommonParameters(currentCenter);
		Map<String, Object> returnMap = new HashMap<String, Object>(8);
		// success is set false first and then true at the start of the try, so it stays true even
		// if a later step throws; values not yet computed keep their defaults.
		returnMap.put("success", false);
		try {
			// 获取结果
			returnMap.put("success", true);
			// 获取AD域
			hasLDAP = LoginUtils.isSupportLDAP(currentCenter);
			LoginUtils.getLdapInfo(currentCenter);
			if (hasLDAP) {
				domain = ResManager.loadKDString("已启用AD域账号密码登录。",
						"ApiInterfaceAction_6", BOS_LOGIN, new Object[0]);
			}
			// 获取是否进行登录加密
			if (paramMap != null) {
				Object closePwdEncrypt = paramMap.get("close_login_encrypt");
				// Encryption is turned off only when close_login_encrypt is present and parses as
				// true.
				if (!ObjectUtils.isEmpty(closePwdEncrypt)	&& Boolean.parseBoolean(closePwdEncrypt.toString())) {
					closeEncrypt = true;
				}
			}
			//获取用户来源类型
			userSourceType = getUserSourceType(currentCenter);
			//获取用户来源默认类型
			Map<String, Object> customDataMap = LoginUtils.getCustomDataMapNew(request, true);
			String defaultUserSourceTypeStr = kd.bos.login.utils.StringUtils.getStringValue(customDataMap.get("defaultusersourcetype"));
			if (StringUtils.isNotEmpty(defaultUserSourceTypeStr)) {
				// A non-numeric defaultusersourcetype throws here; the catch below then keeps the
				// class default.
				defaultUserSourceType = Integer.parseInt(defaultUserSourceTypeStr);
			}
			// The configured default is kept only if its text appears in the type string. For
			// example, default "5" with "[1,2,6]" falls back to 2.
			if(!userSourceType.contains(String.valueOf(defaultUserSourceType))) {
				defaultUserSourceType = DEFAULT_USER_SOURCE_TYPE_COSMIC;
			}
			// 是否允许“记住用户名和密码”
			if (paramMap != null && paramMap.get("forbid_remember_pwd") != null) {
				forbidRememberPwd = Boolean.parseBoolean(String.valueOf(paramMap.get("forbid_remember_pwd")));
			}
			// forbidRememberPwd is put only inside the try, so an earlier failure leaves the key
			// out.
			returnMap.put("forbidRememberPwd", forbidRememberPwd);
		} catch (Throwable e) {
			logger.error("queryParameters#error", e);
		}
		returnMap.put("hasLDAP", hasLDAP);
		returnMap.put("domain", domain);
		returnMap.put("userSourceType", userSourceType);
		returnMap.put("defaultUserSourceType", defaultUserSourceType);
		returnMap.put("closeEncrypt", closeEncrypt);
		returnMap.put("needSignPrivacy", PrivacyPolicyService.enablePrivacy());
		// The tenant property must read exactly "true" for the page to be told to use OAEP padding
		// with RSA.
		if (kd.bos.util.StringUtils.isNotEmpty(SystemPropertyUtils.getProptyByTenant(ENABLE_RSA_ECB_OAEP, tenantId)) && SystemPropertyUtils.getProptyByTenant(ENABLE_RSA_ECB_OAEP, tenantId).equals("true")) {
			returnMap.put("rsaPadding", "oaep");
		}
		if ("true".equals(SystemPropertyUtils.getProptyByTenant("enable_dataCenter_loginPage", tenantId))) {
			returnMap.put("enableDataCenterLoginPage", true);
		}
		// These optional flags are put only when enabled, so the page must treat an absent key as
		// false.
		if (SessionKeys.isAccountSession(tenantId)) {
			returnMap.put("isAccountSession", true);
		}
		if (ParametersUtils.getBooleanParameters(currentCenter, "enable_soft_keyboard")) {
			returnMap.put("enableSoftKeyboard", true);
		}
		// needCustomDynamicCode is set when a custom dynamic-code login class name is configured
		// for the account.
		String customLoginClass = DefaultParameterService.getDefaultParamsConfig(currentCenter,"custom_dynamiccode_login_class");
		if(kd.bos.login.utils.StringUtils.isNotEmpty(customLoginClass)) {
			returnMap.put("needCustomDynamicCode", true);
		}
		try {
			String sJson = JSONUtils.toString(returnMap);
			ActionUtil.writeResponseJson(response, sJson);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * 处理服务商回调
	 * 
	 * @param request HttpServletRequest对象
	 * @param response HttpServletResponse对象
	 * @throws IOException IOException
	 */
	public void weChatCallBack(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty())
				.getAccount();
		String type = request.getParameter("apptype");
		// Stays "error" unless a verify or push handler returns a value; exceptions below are
		// logged and keep this value.
		String result = "error";
		// The kingdee_sky type is handed whole to ThirdAppService; every other type goes through
		// WXBizMsgCrypt with the stored token and AES key.
		if (!"kingdee_sky".equals(type)) {
			// 获取配置信息
			Map<String, Object> paramMap = ParametersUtils.getCommonParameters(currentCenter);
			// 获取suiteID
			String suiteID = request.getParameter("suiteID");
			// 获取token
			String sToken = "";
			// 消息加解密密钥
			String sEncodingAESKey = "";
			// A missing token, AES key or id is only logged, not rejected, and the crypto object
			// is still built with empty values.
			if (paramMap != null && null != paramMap.get("qywxh_stoken")) {
				sToken = paramMap.get("qywxh_stoken").toString();
			}
			if (paramMap != null && null != paramMap.get("qywxh_aes_key")) {
				sEncodingAESKey = paramMap.get("qywxh_aes_key").toString();
			}
			if (StringUtils.isEmpty(sToken)) {
				logger.info("stoken is null");
			}
			if (StringUtils.isEmpty(sEncodingAESKey)) {
				logger.info("sEncodingAESKey is null");
			}
			// 获取corpId
			String serviceCorpID = request.getParameter("serviceCorpID");
			if (StringUtils.isEmpty(serviceCorpID)) {
				logger.info("serviceCorpID is null");
			}
			String msgSig = request.getParameter("msg_signature");
			String verifyTimeStamp = request.getParameter("timestamp");
			String verifyNonce = request.getParameter("nonce");
			String sVerifyEchoStr = request.getParameter("echostr");
			String corpId = request.getParameter("corpId");
			if (StringUtils.isEmpty(corpId)) {
				logger.info("corpId is null");
			}
			WXBizMsgCrypt wxcpt = null;
			try {
				// A non-POST request is URL verification: the signature fields and echostr go to
				// verifyURL, and its result becomes the reply.
				if (!"post".equals(request.getMethod().toLowerCase(Locale.ENGLISH))) {
					if (kd.bos.login.utils.StringUtils.isNotEmpty(corpId)) {
						// A corpId parameter takes precedence over serviceCorpID as the receive id
						// for verification.
						serviceCorpID = corpId;
					}
					wxcpt = new WXBizMsgCrypt(sToken, sEncodingAESKey, serviceCorpID);
					result = WxqyhUtils.verifyURL(wxcpt, msgSig, verifyTimeStamp, verifyNonce, sVerifyEchoStr);
				} else {
					// POST pushes need suiteID as the receive id; without it, the method returns
					// without writing any response.
					if (!StringUtils.isEmpty(suiteID)) {
						wxcpt = new WXBizMsgCrypt(sToken, sEncodingAESKey, suiteID);
						result = WxqyhUtils.dealWechatPushData(wxcpt, msgSig, verifyTimeStamp, verifyNonce);
					} else {
						logger.info("suiteID is null");
						return;
					}
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
		} else {
			result = ThirdAppService.dealPushData(request);
		}
		ActionUtil.writeResponseJson(response, result);
	}

	// 将签名结果按config/agentConfig分组封装为返回数据
	private Map<String, Object> wrapAppTrdAuthData(List<AuthSignatureResult> authSignatureList) {
		Map<String, Object> result = new HashMap<String, Object>(8);
		JSONObject authSignature = new JSONObject();
		// Each result goes under "config" or "agentConfig" according to its config type; a later
		// result of the same type replaces an earlier one.
		for (AuthSignatureResult authSignatureResult : authSignatureList) {
			JSONObject json = new JSONObject();
			json.put("agentId", authSignatureResult.getAgentId());
			json.put("appId", authSignatureResult.getAppId());
			json.put("eid", authSignatureResult.getEid());
			json.put("signature", authSignatureResult.getSignature());
			// The timestamp is converted to a Long so it is sent as a JSON number.
			json.put("timestamp", Long.valueOf(authSignatureResult.getTimestamp()));
			json.put("nonce", authSignatureResult.getNonce());
			if ("agentConfig".equals(authSignatureResult.getConfigType())) {
				authSignature.put("agentConfig", json);
			} else {
				authSignature.put("config", json);
			}
		}
		// An empty list leaves authSignature empty, and the reply then carries only success false.
		if (ObjectUtils.isEmpty(authSignature)) {
			result.put(SUCCESS, false);
			return result;
		}
		result.put(SUCCESS, true);
		// errorCode 0 and data are added only on success.
		result.put("errorCode", 0);
		result.put("data", authSignature);
		return result;
	}

	/**
	 * 组装第三方应用认证信息，kingdee_sky类型时使用配置中的corpid和corpsecret
	 */
	private ThirdAuthApp getThirdAuthApp(HttpServletRequest request, String appType, String entryRole, String url) {
		ThirdAuthApp thirdAuthAppInfo = new ThirdAuthApp();
		String eid = request.getParameter("eid");
		// The entryRole text is mapped to a numeric app user type by ThirdAppService and stored
		// back as its decimal string.
		long thirdAppType = ThirdAppService.getThirdAppUserType(entryRole);
		thirdAuthAppInfo.setEntryRole(String.valueOf(thirdAppType));
		thirdAuthAppInfo.setErpRole(SkyUtils.getSystemEnv());
		thirdAuthAppInfo.setLightAppId(request.getParameter("lightAppId"));
		thirdAuthAppInfo.setCorpId(request.getParameter("corpId"));
		thirdAuthAppInfo.setAgentId(request.getParameter("agentId"));
		thirdAuthAppInfo.setSecret(request.getParameter("appSecret"));
		thirdAuthAppInfo.setAccessUrl(url);
		// For kingdee_sky, the corp id and secret from the request are replaced by the first
		// config row found by eid and type, and mode is set to "0". With no matching row, the
		// request values stay.
		if ("kingdee_sky".equals(appType)) {
			DynamicObject[] data = ThirdAppService.getThirdappsConfigByCorpid(eid, thirdAppType);
			if (data != null && data.length > 0) {
				thirdAuthAppInfo.setCorpId(String.valueOf((Object) data[0].get("corpid")));
				thirdAuthAppInfo.setSecret(String.valueOf((Object) data[0].get("corpsecret")));
			}
			thirdAuthAppInfo.setMode("0");
		}
		return thirdAuthAppInfo;
	}
	
	/**
	 * @param voList 创建的数据中心列表
	 * @param tenantId 租户id
	 * @return 数据中心信息列表
	 */
	
	private List<Map<String, Object>> handleDatacenter(List<AccountVO> voList,String tenantId) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(8);
		for (AccountVO accountVO : voList) {
			Map<String, Object> data = new HashMap<String, Object>(8);
			// kdcdc holds the account id in every entry; the accountId key is omitted when the
			// tenant property bos.svc.accountId.hidden is "true".
			data.put("kdcdc", accountVO.getAccountId());
			if(!"true".equals(SystemPropertyUtils.getProptyByTenant("bos.svc.accountId.hidden", tenantId))) {
				data.put(ACCOUNT_ID, accountVO.getAccountId());
			}
			data.put("accountName", accountVO.getAccountName());
			data.put("accountNumber", accountVO.getAccountNumber());
			data.put("default", accountVO.isDefault());
			data.put("userSourceType", accountVO.getUserSourceType());
			data.put("defaultUserSourceType", accountVO.getDefaultUserSourceType());
			result.add(data);
		}
		
		// 通过扩展实现对数据中心的个性化需求
		CustomParam customParam=new CustomParam();
		Set<String> keySet= new HashSet<String>(8);
		String key_class_name="bos_svc_login_kdcdc_class";
		keySet.add(key_class_name);
		customParam.setSearchKeySet(keySet);
		// The cached custom parameter bos_svc_login_kdcdc_class names a bean. When it is set, that
		// ILoginExtService receives the built list, and its return value replaces the list.
		Map<String, String> map= SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
		if (map != null && map.get(key_class_name)!=null) {
			ILoginExtService loginExtService= (ILoginExtService) BeanUtils.getBean(map.get(key_class_name));
			result=loginExtService.handleDatacenter(result);
		}
		
		return result;
	}
}
