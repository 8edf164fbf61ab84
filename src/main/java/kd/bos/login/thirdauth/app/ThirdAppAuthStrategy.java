/*
 * Returns the JS-SDK signatures for the given data center and app info; each app type supplies its
 * own implementation.
 */
package kd.bos.login.thirdauth.app;

import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.login.model.AuthSignatureResult;
import kd.bos.login.model.ThirdAuthApp;

/**
 * 第三方应用页面调用 JS-SDK 前所需的签名，每种应用一个实现。
 */
public interface ThirdAppAuthStrategy {

    List<AuthSignatureResult> getJsSignatureList(Account currentCenter, ThirdAuthApp thirdAuthAppInfo);
}
