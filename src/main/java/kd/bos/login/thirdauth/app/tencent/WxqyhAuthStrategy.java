/*
 * Builds the JS API signature that a third-party app page needs, returned as a list holding at
 * most one result. The corp secret is looked up locally by corp ID and agent ID. If none is found,
 * a per-data-center secret from WxqyhUtils is used instead, which can also overwrite the corp ID
 * on the passed-in app info. An access token and a jsapi ticket are then fetched, and the ticket,
 * a random nonce, a millisecond timestamp and the access URL are SHA-hashed. KDExceptions are
 * rethrown, while any other exception is logged and the list comes back empty.
 */
package kd.bos.login.thirdauth.app.tencent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.AuthSignatureResult;
import kd.bos.login.model.ThirdAuthApp;
import kd.bos.login.thirdauth.app.ThirdAppAuthStrategy;
import kd.bos.login.utils.SHAUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WxqyhAuthStrategy implements ThirdAppAuthStrategy {
	private static Log logger = LogFactory.getLog(WxgzhAuthtication.class);


	@Override
	public List<AuthSignatureResult> getJsSignatureList(Account currentCenter, ThirdAuthApp thirdAuthAppInfo) {

		List<AuthSignatureResult> authSignatureResultList = new ArrayList<AuthSignatureResult>(2);

		try {
			AuthSignatureResult authSignatureResult = new AuthSignatureResult();
			// 获取用户密钥
			String corpSecret = StringUtils.getTrimedBlank(
					getCorpSecret(thirdAuthAppInfo.getCorpId(), thirdAuthAppInfo.getAgentId(), currentCenter));

			// 本地没找到对应的密钥配置
			if (org.apache.commons.lang3.StringUtils.isBlank(corpSecret)) {
				// 按数据中心查找corpSecret
				CorpObj corpObj = WxqyhUtils.getCorpSecret(currentCenter);

				if (corpObj != null) {
					corpSecret = corpObj.getCorpSecret();
					thirdAuthAppInfo.setCorpId(corpObj.getCorpId());
				}

			}

			// Checked only after the fallback, so a corp ID supplied by the data-center config
			// satisfies it.
			if (org.apache.commons.lang3.StringUtils.isBlank(thirdAuthAppInfo.getCorpId())) {
				throw new KDException(LoginErrorCode.loginBizException, "corpId is null");
			}

			if (org.apache.commons.lang3.StringUtils.isBlank(corpSecret)) {
				throw new KDException(LoginErrorCode.loginBizException, "secret is null");
			}
			// 获取AccessToken
			String accessToken = WxqyhUtils.getAccess_token(thirdAuthAppInfo.getCorpId(), corpSecret, currentCenter);
			
			if(org.apache.commons.lang3.StringUtils.isBlank(accessToken)) {
				throw new KDException(LoginErrorCode.loginBizException, "accessToken is null,please check the configuration.");
			}
			
			// 取得jsapi_ticket
			String ticket = WxqyhUtils.getWeixinTicket(accessToken, currentCenter);
			String noncestr = StringUtils.randomWord(16);
			// Milliseconds since the epoch from Date.getTime, not seconds.
			long timestamp = (new Date()).getTime();
			// Keys are appended in ascending alphabetical order, e.g. ticket T, nonce N, timestamp
			// 123 and URL U give "jsapi_ticket=T&noncestr=N&timestamp=123&url=U", which is then
			// hashed.
			StringBuilder s = new StringBuilder();
			s.append("jsapi_ticket=").append(ticket).append("&noncestr=").append(noncestr).append("&timestamp=")
					.append(timestamp).append("&url=").append(thirdAuthAppInfo.getAccessUrl());

			String signature = SHAUtils.sha(s.toString());

			authSignatureResult.setSignature(signature);
			authSignatureResult.setNonce(noncestr);
			authSignatureResult.setTimestamp(timestamp);
			authSignatureResult.setEid(thirdAuthAppInfo.getCorpId());
			authSignatureResult.setAppId(thirdAuthAppInfo.getLightAppId());
			authSignatureResult.setAgentId(thirdAuthAppInfo.getAgentId());
			authSignatureResult.setConfigType("config");

			authSignatureResultList.add(authSignatureResult);
		} catch (KDException e) {
			throw new KDException(LoginErrorCode.loginBizException, e.getMessage());
		} catch (Exception e) {
			logger.info("getAuthSignatureList error", e);
		}
		return authSignatureResultList;
	}



	
	/**
	 * Returns the corpsecret of the first cts_wxqyh record matching both corp ID and agent ID, or
	 * null when there is none, which triggers the data-center fallback.
	 */
	private String getCorpSecret(String corpId, String agentId, Account currentCenter) {
		DynamicObject[] load = BusinessDataServiceHelper.load("cts_wxqyh", "corpsecret",
				new QFilter[] { new QFilter("corpid", "=", corpId), new QFilter("agentid", "=", agentId) });
		if (null != load && load.length > 0) {
			DynamicObject dynamicObject = load[0];
			return dynamicObject.getString("corpsecret");
		}

		return null;
	}

}
