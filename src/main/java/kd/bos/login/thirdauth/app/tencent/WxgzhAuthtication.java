/*
 * Has only a private constructor, so it cannot be instantiated and serves only as a class
 * reference.
 */
package kd.bos.login.thirdauth.app.tencent;

/**
 * 微信公众号一类的名称载体：企业微信 JS-SDK 签名（WxqyhAuthStrategy）按此类名记日志。
 */
public final class WxgzhAuthtication {

    private WxgzhAuthtication() {
    }
}
