/*
 * Extension hook: subclasses receive the request and the new session info after a login.
 */
package kd.bos.login.after;

import javax.servlet.http.HttpServletRequest;

import kd.bos.session.SessionInfo;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 登录之后扩展钩子
 *
 */
@SdkPublic
public abstract class LoginAfterBase {

	@SdkInternal
	public abstract void handling(HttpServletRequest request, SessionInfo sessionInfo);
}
