/*
 * Builds the JS signature list for the sky app in two steps: get an access token through SkyUtils,
 * then pass that token to SkyUtils to fetch the signatures. A blank token stops the call with a
 * login business exception.
 */
package kd.bos.login.thirdauth.app.sky;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.AuthSignatureResult;
import kd.bos.login.model.ThirdAuthApp;
import kd.bos.login.thirdauth.app.ThirdAppAuthStrategy;

import org.apache.commons.lang3.StringUtils;

public class SkyAuthStrategy implements ThirdAppAuthStrategy {
    private static Log logger = LogFactory.getLog(SkyAuthStrategy.class);
    @Override
    public List<AuthSignatureResult> getJsSignatureList(Account currentCenter, ThirdAuthApp thirdAuthAppInfo) {
        // Stays the empty list when a non-KDException is caught below, because that path only
        // logs; callers then get no signatures rather than an error.
        List<AuthSignatureResult> authSignatureResultList = new ArrayList(2);
        try {
            AuthSignatureResult authSignatureResult = new AuthSignatureResult();
            String accessToken = SkyUtils.getSkyAccessToken(currentCenter, thirdAuthAppInfo);
            if (StringUtils.isBlank(accessToken)) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{"accessToken is null,please check the configuration."});
            }
            authSignatureResultList = SkyUtils.getAuthSignatureResultList(currentCenter,accessToken,thirdAuthAppInfo);
        } catch (KDException e) {
            // Rewraps every KDException, including the blank-token one thrown above, as a login
            // business exception that carries only the original message.
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{e.getMessage()});
        } catch (Exception e) {
            logger.info("getAuthSignatureList error", e);
        }
        return authSignatureResultList;
    }
}
