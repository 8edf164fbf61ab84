/*
 * Builds the JS-API signature a Feishu light app needs to configure its page. It fetches an app
 * access token using the app id and an API URL derived from the account, then exchanges that token
 * for a JS-API ticket. It signs the ticket together with a fresh nonce, a timestamp and the app's
 * access URL. The result comes back as a single-element list.
 */
package kd.bos.login.thirdauth.app.feishu;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.AuthSignatureResult;
import kd.bos.login.model.ThirdAuthApp;
import kd.bos.login.thirdauth.app.ThirdAppAuthStrategy;
import kd.bos.login.thirdauth.app.dingding.DDConfigSign;

import org.apache.commons.lang3.StringUtils;

public class FeiShuAuthStrategy implements ThirdAppAuthStrategy {

	private static Log logger = LogFactory.getLog(FeiShuAuthStrategy.class);

	@Override
	public List<AuthSignatureResult> getJsSignatureList(Account currCenterInfo, ThirdAuthApp thirdAuthAppInfo) {
		// Holds at most one result, and is returned empty when a non-KDException failure occurs.
		List<AuthSignatureResult> authSignatureResultList = new ArrayList<>(2);
		try {
			AuthSignatureResult authSignatureResult = new AuthSignatureResult();
			// The same light app id goes in under two keys, next to the base URL from the account,
			// and the map is then handed to getAppAccessToken.
			Map<String, Object> parameters = new HashMap<>(8);
			parameters.put("feishu_app_id", thirdAuthAppInfo.getLightAppId());
			parameters.put("flyBookAppId", thirdAuthAppInfo.getLightAppId());
			parameters.put("feishu_api_url", FeiShuUtils.getFlyUrl(currCenterInfo));
			// A blank app id fails here, before any token request is sent.
			if (StringUtils.isBlank(thirdAuthAppInfo.getLightAppId())) {
				throw new KDException(LoginErrorCode.loginBizException,"lightAppId is null.");
			}

			String appAccessToken = FeiShuUtils.getAppAccessToken(parameters, currCenterInfo);
			// This check tests appAccessToken, so a blank token stops the ticket request.
			if (StringUtils.isBlank(appAccessToken)) {
				throw new KDException(LoginErrorCode.loginBizException,"appAccessToken is null,please check the configuration.");

			}
		    String jsapiTicket = FeiShuUtils.getJsapiTicket(currCenterInfo,appAccessToken);
			// The 16-character nonce and millisecond timestamp feed the signature and are also
			// returned in the result.
			String noncestr = kd.bos.login.utils.StringUtils.randomWord(16);
			// 声明时间戳字段
			long timestamp = new Date().getTime();
			// Signs the ticket, nonce, timestamp and access URL with the signing helper from the
			// dingding package.
			String sign =DDConfigSign.shaSign(jsapiTicket,noncestr,timestamp,thirdAuthAppInfo.getAccessUrl());
			authSignatureResult.setSignature(sign);
			authSignatureResult.setNonce(noncestr);
			authSignatureResult.setSignature(sign);
			authSignatureResult.setTimestamp(timestamp);
			authSignatureResult.setEid(thirdAuthAppInfo.getCorpId());
			authSignatureResult.setAppId(thirdAuthAppInfo.getLightAppId());
			authSignatureResult.setConfigType("config");
			authSignatureResultList.add(authSignatureResult);

		}catch (KDException e) {
			throw new KDException(LoginErrorCode.loginBizException,e.getMessage());
		}catch (Exception e) {
			logger.info("getAuthSignatureList error", e);
		}
		return authSignatureResultList;

	}
}
