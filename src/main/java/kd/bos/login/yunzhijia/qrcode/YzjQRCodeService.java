/*
 * Fetches login QR-code data from a remote open API for a given callback address. The host, app id
 * and secret come from system properties. The callback is URL-encoded into a form body, and an
 * OAuth authorization header is built over the URL, body and POST method. The JSON reply is parsed
 * and returned as a string, and each checked exception is mapped to a KDException with its own
 * error code.
 */
package kd.bos.login.yunzhijia.qrcode;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.OAuth2Encrypter;
import kd.bos.login.utils.StringUtils;
import kd.bos.util.HttpClientUtils;

/**
 * 扫码登录服务端，获取二维码信息及回调地址
 *
 */
public class YzjQRCodeService {
	private static final String BOS_LOGIN = "bos-login";
	private static Log logger = LogFactory.getLog(YzjQRCodeService.class);

	/**
	 * 
	 * @param sCallbackURL
	 *            回调地址
	 * @return 二维码信息
	 */
	public static String getQRCodeInfo(String sCallbackURL) {
		String sYunzhijiaHost = System.getProperty("YunZhiJiaAppHost");
		String sAppID = System.getProperty("YZJAppID");
		String sAppSecret = System.getProperty("YZJAppSecret");
		String sQRURL = sYunzhijiaHost + "/openapi/third/v1/space/c/public/getloginercode";
		try {

			Map<String, Object> mpBody = new HashMap<>();
			// The callback is encoded with UTF-8 before it enters the body, and the same body map
			// is passed to the signer, so the header covers the encoded value.
			String sCallBackEncodeURL = URLEncoder.encode(sCallbackURL, "UTF-8");
			mpBody.put("callback", sCallBackEncodeURL);

			String oauth_signature_method = null;
			// The timestamp is in seconds. The nonce is the timestamp plus a random int, added as
			// longs, so timestamp 1000 and random 25 give "1025"; a negative random gives a
			// smaller value.
			long oauth_timestamp = System.currentTimeMillis() / 1000;
			String oauth_nonce = String.valueOf(oauth_timestamp + StringUtils.getRandom().nextInt());
			float oauth_version = 1.0F;

			// The encrypter is looked up as a bean by its implementation class name and cast to
			// the interface.
			OAuth2Encrypter oauth2Encrypter = (OAuth2Encrypter) BeanUtils
					.getBean("kd.bos.login.utils.oauth2.OAuth2EncrypterImpl");
			String sAuthorization = oauth2Encrypter.generateAuthorizationHeader(sAppID, sAppSecret,
					oauth_signature_method, oauth_timestamp, oauth_nonce, oauth_version, null, null, null, sQRURL,
					mpBody, "POST");

			Map<String, String> header = new HashMap<>();
			header.put("Authorization", sAuthorization);
			header.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");

			// The reply is parsed and serialized back, so the caller receives JSON text rather
			// than the raw body.
			JSONObject jsonQR = JSONObject.parseObject(HttpClientUtils.post(sQRURL, header, mpBody));

			logger.info("获取云之家二维码成功。");

			return jsonQR.toJSONString();

		} catch (UnsupportedEncodingException e) {
			throw new KDException(BosErrorCode.canNotCast,
					new Object[] { ResManager.loadKDString("云之家二维码回调地址转换错误。", "YzjQRCodeService_0", "bos-login",
							new Object[0]) });
		} catch (GeneralSecurityException | URISyntaxException e) {
			throw new KDException(BosErrorCode.oAuthSecurity,
					new Object[] { ResManager.loadKDString("云之家二维码oAuth验证失败。", "YzjQRCodeService_1", "bos-login",
							new Object[0]) });
		} catch (IOException e) {
			throw new KDException(BosErrorCode.jSONParsing,
					new Object[] { ResManager.loadKDString("云之家二维码JSON转换失败。", "YzjQRCodeService_2", "bos-login",
							new Object[0]) });
		}

	}

}
