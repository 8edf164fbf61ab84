/*
 * Authenticates upgrade-center calls with an HMAC signature tied to the current account and
 * tenant. When the tenant property mc_auth_login_appVal is empty, mcUpgradeAuth returns true
 * without any checks. Otherwise it rejects reused signatures through a cache and requires a
 * timestamp within 600 seconds of now. It then recomputes HMAC-SHA256 over the timestamp, account
 * id and tenant id, using the property as the key, and caches each accepted signature for 600
 * seconds. Every rejection is a KDException.
 */
package kd.bos.login.service.impl;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.api.APILoginError;
import kd.bos.login.model.KeyValuePair;
import kd.bos.login.service.IUpgradeAuthService;
import kd.bos.login.utils.KeyValueUtils;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.util.StringUtils;

/**
 * @ClassName UpgradeAuthServiceImpl
 * @Description 升级中心鉴权服务
 */
public class UpgradeAuthServiceImpl implements IUpgradeAuthService {
	private static Log logger = LogFactory.getLog(UpgradeAuthServiceImpl.class);
	private static Integer SIGN_TIMEOUT = 600;

	@Override
	public boolean mcUpgradeAuth(Account currentCenter, HttpServletRequest request) {
		String contentSign = request.getHeader("contentSign");
		String mcVal = SystemPropertyUtils.getProptyByTenant("mc_auth_login_appVal", currentCenter.getTenantId());
		if (!StringUtils.isNotEmpty(mcVal)) {
			return true;
		}
		String timeStamp = request.getHeader("timeStamp");
		// A signature already in the cache was accepted earlier, so it is rejected before any
		// other check runs.
		String contentSignCache = CacheLoginData.getAttribute("mcUpgradeAuth", contentSign);
		if (StringUtils.isNotEmpty(contentSignCache)) {
			throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
					new Object[] { contentSign + "sign is used." });
		}
		// checkDateTime either returns true or throws, so the signature check below runs for every
		// request that gets this far.
		if (checkDateTime(timeStamp)) {
			KeyValuePair accountEntry = new KeyValuePair("accountId", currentCenter.getAccountId());
			KeyValuePair tenantEntry = new KeyValuePair("tenantid", currentCenter.getTenantId());
			KeyValuePair timeEntry = new KeyValuePair("timeStamp", timeStamp);
			List<KeyValuePair> list = Arrays.asList(new KeyValuePair[] { timeEntry, accountEntry, tenantEntry });
			// The key property may be stored encrypted; it is decoded before its bytes are used as
			// the HMAC key.
			if (Encrypters.isEncrypted(mcVal)) {
				mcVal = Encrypters.decode(mcVal);
			}
			byte[] key = mcVal.getBytes(StandardCharsets.UTF_8);
			// The signed text is whatever KeyValueUtils.arrayAscToString builds from the three
			// pairs, so the caller must sign the same pairs in the same form; the comparison
			// ignores case.
			String sign = ShaSignUtils.hmacSHA256(KeyValueUtils.arrayAscToString(list).getBytes(StandardCharsets.UTF_8),
					key);
			// The key bytes are overwritten once the signature is computed, so the array no longer
			// holds the secret.
			Arrays.fill(key, (byte) -128);

			if (StringUtils.isEmpty(contentSign) || !contentSign.equalsIgnoreCase(sign)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { "contentSign is null or contentSign is not correct." });
			}
			// Caching the accepted signature for the same 600 seconds as the timestamp window
			// rejects a repeat for as long as its timestamp would still pass.
			CacheLoginData.setAttribute("mcUpgradeAuth", contentSign, contentSign, SIGN_TIMEOUT.intValue());
		}

		return true;
	}

	/**
	 * The timestamp is in milliseconds and the difference is divided down to whole seconds; e.g.
	 * now 1,000,000 with timestamp 399,500 gives 600 seconds and passes, while 399,000 gives 601
	 * and throws. A blank or non-numeric value also throws.
	 */
	private static boolean checkDateTime(String timeStamp) {
		long now = System.currentTimeMillis();

		if (StringUtils.isEmpty(timeStamp)) {
			throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
					new Object[] { "timeStamp is null or timeStamp is no correct." });
		}
		if (StringUtils.isNotEmpty(timeStamp) && StringUtils.isNumeric(timeStamp)) {
			long timeStampNum = Long.parseLong(timeStamp);
			if (Math.abs(now - timeStampNum) / 1000L <= SIGN_TIMEOUT.intValue()) {
				return true;
			}
		}
		throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
				new Object[] { "timeStamp is null or timeStamp is no correct." });
	}
}
