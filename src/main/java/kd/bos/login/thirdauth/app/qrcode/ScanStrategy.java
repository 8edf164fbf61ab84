/*
 * Each scan channel has its own implementation. It handles the login callback request and writes
 * the response itself, for example as an error text or a redirect.
 */
package kd.bos.login.thirdauth.app.qrcode;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 扫码登录回调（auth/updateLoginStatus.do）的处理，每个扫码渠道一个实现。
 */
public interface ScanStrategy {

    void handleCallback(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
