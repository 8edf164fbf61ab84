package kd.bos.login.utils;

public class TransferUtil {

    /**
     * 云平台接口签名：UTF-8 文本的 SHA-1 摘要，小写十六进制
     */
    public static String sha1(String str) {
        return SHAUtils.sha(str);
    }
}
