/*
 * Exchanges a one-time auth code for basic user profile data through an open API GET endpoint. The
 * code is looked up in the login cache to get a user id. The entry is then removed, the matching
 * bos_user record is loaded, and its fields are copied into an AuthUserDTO.
 */
package kd.bos.login.kapi;

import com.drew.lang.annotations.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.model.AuthUserDTO;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

@ApiController(value = "authen", desc = "auth")
@ApiMapping(value = "/authen")
public class ApiAuthUserController {

	private static Log logger = LogFactory.getLog(ApiAuthUserController.class);

	private LoginCacheService cacheService = new LoginCacheService();

	@ApiGetMapping(value = "/getUserInfo", desc = "getUserInfo")
	public CustomApiResult<AuthUserDTO> getUserInfo(@ApiParam(value = "auth code") @NotNull String code) {
		AuthUserDTO authUser = new AuthUserDTO();
		if (StringUtils.isBlank(code)) {
			return CustomApiResult.fail("40028", "code is null");
		}
		String userId = cacheService.get(code);
		if (StringUtils.isBlank(userId)) {
			logger.info(code + " is null");
			return CustomApiResult.fail("40029", "invalid code");
		}
		// Removing the entry after a successful lookup makes each code single-use, so a second
		// call with the same code gets 40029.
		cacheService.remove(code);
		logger.info(code + " is remove");
		// The cached value must be a decimal user id, because Long.parseLong throws
		// NumberFormatException otherwise.
		DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.parseLong(userId), "bos_user");
		authUser.setEmail(user.getString("email"));
		authUser.setMobile(user.getString("phone"));
		authUser.setUserName(user.getString("username"));
		authUser.setName(user.getString("name"));
		authUser.setWorkNumber(user.getString("number"));
		return CustomApiResult.success(authUser);

	}
}
