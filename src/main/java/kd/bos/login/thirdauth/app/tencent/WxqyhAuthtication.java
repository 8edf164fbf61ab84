/*
 * Logs a user in from a third-party app by exchanging the request's one-time code and resolving
 * which local identity to use. isNeedHandle accepts apptype wxqyh or wxqyhxcx, or kingdee_sky with
 * entryRole 1. appAuthtication hands the kingdee_sky case to WxqyhUtils. Otherwise it loads the
 * enabled corp secret, gets an access token, turns the code into the app user ID and fetches the
 * user details. The user flag becomes a mobile number, an email, or a local user ID found through
 * bas_immapping, and the app user ID is cached under the code so WxqyhLoginAfter can bind it after
 * login. Every failure ends as an unsuccessful result, and KDExceptions are also written to the
 * third-app log.
 */
package kd.bos.login.thirdauth.app.tencent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.log.ThirdAppLogInfo;
import kd.bos.login.utils.log.ThirdAppLogUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WxqyhAuthtication extends ThirdAppAuthtication {
    private static Log logger = LogFactory.getLog(WxqyhAuthtication.class);
    /**
     * Lifetime passed to CacheLoginData for the code-to-user-ID entries; its unit is whatever
     * CacheLoginData uses.
     */
    private static final Integer QYWX_TIME_OUT = 120;

    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
        String app_type = request.getParameter("apptype");
        if (StringUtils.isEmpty(app_type)) {
            return false;
        }
        String entryRole = request.getParameter("entryRole");
        // wxqyh and wxqyhxcx match case-insensitively, but kingdee_sky must match exactly and
        // entryRole must be the string "1".
        return "wxqyh".equalsIgnoreCase(app_type) || "wxqyhxcx".equalsIgnoreCase(app_type)||("kingdee_sky".equals(app_type) && "1".equals(entryRole));
    }

    @Override
    public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
        AppAuthResult result = new AppAuthResult();
        // Starts unsuccessful so each early return reports failure without further setup.
        result.setSucceed(false);
        String app_type = request.getParameter("apptype");
        if (StringUtils.isEmpty(app_type)) {
            return result;
        }
        String code = request.getParameter("code");
        if (StringUtils.isEmpty(code)) {
            return result;
        }

        String corpId = request.getParameter("corpid");
        String agentId = request.getParameter("agentid");

        try {

            if (StringUtils.isEmpty(agentId)) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_4", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_4")));
            }

            String entryRole = request.getParameter("entryRole");

            // This path skips the local secret lookup and everything below; the helper's result is
            // returned unchanged.
            if (("kingdee_sky".equals(app_type) && "1".equals(entryRole))){
              result = WxqyhUtils.appAuthtication(request, currentCenter, code,corpId);
                return result;

            }

            // 只要企业ID和应用ID，接入系统里就可以找到密钥
            String corpSecret = StringUtils.getTrimedBlank(getCorpSecret(corpId, agentId));

            if (StringUtils.isEmpty(corpSecret)) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_2", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_2")));
            }

            corpSecret = corpSecret.trim();

            String accessToken = WxqyhUtils.getAccessTokenWithException(corpId, corpSecret, currentCenter);

            if (StringUtils.isEmpty(accessToken)) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_5", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_5")));
            }
            logger.info("wxqyh: code is : " + code);


            String userId = null;
            Map<String, Object> wxUserByCode = null;
            // For wxqyh the raw code-exchange response is kept because it may carry a user ticket;
            // for wxqyhxcx only the user ID is obtained, so wxUserByCode stays null. Any other
            // apptype leaves userId null and stops at the check below.
            if ("wxqyh".equalsIgnoreCase(app_type)) {
                // 企业号
                wxUserByCode = WxqyhUtils.getUserByCodeWithException(accessToken, code, currentCenter);
                userId = WxqyhUtils.getUserIdWithException(wxUserByCode);
            } else if ("wxqyhxcx".equalsIgnoreCase(app_type)) {
                // 取得用户ID
                userId = WxqyhUtils.getUserIdByMicroWxWithException(accessToken, code, currentCenter);
            }

            // Returns failure with a message directly, so this case is not written to the
            // third-app log.
            if (StringUtils.isEmpty(userId)) {
                logger.info("wxqyh：userId is null !");
                result.setErrorMessage("userId is null !");
                return result;
            }
           
            // 取得用户信息
            String userTicket = null;
            if (wxUserByCode != null && wxUserByCode.size() > 0) {
                userTicket = WxqyhUtils.getUserTicketWithException(wxUserByCode);
            }

            HashMap<String, Object> userMap;
            // Details come from the user ticket when one was returned, otherwise by user ID.
            if (StringUtils.isNotEmpty(userTicket)) {
                userMap = WxqyhUtils.getUserInfoByTicketWithException(accessToken, userTicket);
            } else {
                userMap = WxqyhUtils.getUserInfoWithException(accessToken, userId, currentCenter);
            }
            if (null == userMap) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_7", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_7")));
            }

            // errcode is compared as a string, so a missing errcode or "0" passes; any other value
            // fails with the whole map serialized into the exception.
            if (userMap.get("errcode") != null && !"0".equals(userMap.get("errcode").toString())) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_20", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_20")),
                        JSONUtils.toString(userMap));
            }

            String userFlag = "";

            Object mobile = userMap.get("mobile");

            Object qywxhUserid = userMap.get("userid");

            String wxqyhMode = request.getParameter("wxqyhMode");
            // 如果取不到用户手机号，且可使用用户ID跳转则使用用户id方式
            if (ObjectUtils.isEmpty(mobile) && !ObjectUtils.isEmpty(qywxhUserid)) {
                /* openid2userid */
                logger.info("mobile is null");
                DynamicObject[] imMapping;
                // thirdPartyMode matches the app user ID against encryopenid, any other mode
                // against openid; both restrict imtype to 3.
                if ("thirdPartyMode".equals(wxqyhMode)) {
                    imMapping = BusinessDataServiceHelper.load("bas_immapping", "id,userid,encryopenid,openid",
						new QFilter[] { new QFilter("encryopenid", "in", qywxhUserid),
								new QFilter("imtype", "=", Integer.valueOf(3)) });
				} else {
                    imMapping = BusinessDataServiceHelper.load("bas_immapping", "id,userid,encryopenid,openid",
						new QFilter[] { new QFilter("openid", "in", qywxhUserid),
								new QFilter("imtype", "=", Integer.valueOf(3)) });
                }
				// With no mapping the app user ID is still cached under the code, so that after
				// the user logs in another way WxqyhLoginAfter can save the binding.
				if (ObjectUtils.isEmpty(imMapping)) {
                    if (!ObjectUtils.isEmpty(qywxhUserid)) {
                        CacheLoginData.setAttribute("kingdee_sky", code, qywxhUserid.toString(),QYWX_TIME_OUT);
                    }
                    throw new KDException(new ErrorCode("WxqyErrorMsg_8", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_8")));
				}

				// Only the first mapping is used; an empty userid leaves userFlag blank, which
				// fails at the check below with WxqyErrorMsg_9.
				Object id = imMapping[0].get("userid");
                if (!ObjectUtils.isEmpty(id)) {
                    userFlag = id.toString();
                    result.setUserType(UserType.USER_ID);
                }

            } else {
                // find with "^[0-9]" only tests the first character: "123abc" counts as a mobile
                // number, while "+123" falls through to the email lookup.
                Pattern pattern = Pattern.compile("^[0-9]");

                userFlag = mobile.toString();
                result.setUserType(UserType.MOBILE_PHONE);
                Matcher matcher = pattern.matcher(userFlag);
                if (!matcher.find()) {
                    userFlag = getEmailByUserInfo(userMap);
                    result.setUserType(UserType.EMAIL);
                }
            }

            if (StringUtils.isEmpty(userFlag)) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_9", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_9")));
            }

            // Cached on success too, so the login-after step can create or refresh the binding for
            // this code.
            if (!ObjectUtils.isEmpty(qywxhUserid)) {
                CacheLoginData.setAttribute("kingdee_sky", code, qywxhUserid.toString(),QYWX_TIME_OUT);
            }
            result.setSucceed(true);
            result.setAppType(request.getParameter("apptype"));
            result.setUserFlag(userFlag);

        } catch (KDException kde) {
            ErrorCode errorCode = kde.getErrorCode();
            String resourceId = (errorCode != null) ? errorCode.getCode() : "";
            String thirdLogCode = "";
            // Only WxqyErrorMsg_17 gets the log code 60020; every other error is logged with an
            // empty code.
            if ("WxqyErrorMsg_17".equals(resourceId)) {
                // 需要保存Log
                thirdLogCode = "60020";
            }

            // The resource ID is recorded only when WxqyErrorMsg has a message for it, e.g. a
            // KDException without an error code gives "" and none is recorded.
            boolean codeExist = StringUtils.isNotEmpty(WxqyErrorMsg.getCodeMsg(resourceId));
            ThirdAppLogInfo thirdAppLogInfo = ThirdAppLogUtils.wrapThirdAppLogInfo(kde, request, codeExist);
            thirdAppLogInfo.setErrorcode(thirdLogCode);
            thirdAppLogInfo.setThirdType(3L);
            thirdAppLogInfo.setCorpid(corpId);
            thirdAppLogInfo.setAgentid(agentId);
            if (codeExist) {
                thirdAppLogInfo.setResourceId(resourceId);
            }
            ThirdAppLogUtils.addLog(thirdAppLogInfo);
            result.setErrorMessage(kde.getMessage());
        } catch (Exception e) {
            logger.info("appAuthtication error", e);
            result.setErrorMessage(e.getMessage());
        }
        return result;
    }

    /**
     * Prefers email over biz_mail; null when neither exists, which fails at the userFlag check
     * with WxqyErrorMsg_9.
     */
    private String getEmailByUserInfo(HashMap<String, Object> userMap) {
        if (null != userMap.get("email")) {
            return userMap.get("email").toString();
        } else if (null != userMap.get("biz_mail")) {
            return userMap.get("biz_mail").toString();
        } else {
            return null;
        }
    }

      /**
       * Unlike a plain lookup this never returns null for a missing record: no match throws
       * WxqyErrorMsg_21, a disabled first match throws WxqyErrorMsg_22.
       */
      private String getCorpSecret(String corpId, String agentId) {
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_wxqy_config", "corpsecret, enable",
				new QFilter[] { new QFilter("corpid", "=", corpId), new QFilter("agentid", "=", agentId) });
        if (null != load && load.length > 0) {
            DynamicObject dynamicObject = load[0];
            boolean enable = dynamicObject.getBoolean("enable");
            if (!enable) {
                throw new KDException(new ErrorCode("WxqyErrorMsg_22", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_22")));
            }

            return dynamicObject.getString("corpsecret");
        } else {
            throw new KDException(new ErrorCode("WxqyErrorMsg_21", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_21")));
        }
    }

 

}
