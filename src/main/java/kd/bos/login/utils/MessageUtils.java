/*
 * Sends SMS verification codes through a new KDSMSSender per call and supplies their settings. The
 * code length and timeout come from bounded system properties via getInt. getSignature reads the
 * per-language signature from the account's SMS configuration and falls back to a resource string.
 * The message text is built from a localised template.
 */
package kd.bos.login.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.SmsService;
import kd.bos.login.utils.sms.SMSSender;
import kd.bos.login.utils.sms.impl.KDSMSSender;

/**
 * 短信验证码的发送与参数
 */
public class MessageUtils {

    private static final String BOS_LOGIN = "bos-login";
    private static Log logger = LogFactory.getLog(MessageUtils.class);

    /**
     * 按短信模板发送验证码（验证码作为模板参数），message 为完整文本，只用于日志
     */
    public static boolean sendMessage(String phone, String code, String message, String signature, Lang lang) {
        SMSSender sender = new KDSMSSender();
        // The code goes in as the template parameter; message is never sent, only its length is
        // logged on failure.
        boolean ok = sender.sendMessage(phone, code, signature, lang);
        if (!ok) {
            // The phone is masked and only the text length is logged, so neither the number nor
            // the code reaches the log.
            logger.info("send sms by template failed, phone=" + mask(phone) + ", length=" + (message == null ? 0 : message.length()));
        }
        return ok;
    }

    /**
     * 直接发送完整短信文本
     */
    public static boolean sendMessage(String phone, String message, String signature) {
        SMSSender sender = new KDSMSSender();
        return sender.sendMessage(phone, message, signature);
    }

    /**
     * 验证码有效期（秒），系统参数 login.sms.timeout，默认 300
     */
    public static int getSMSTimeOut() {
        // Example: "120" gives 120, "30" is below 60 and gives 300, and "abc" gives 300.
        return getInt("login.sms.timeout", 300, 60, 3600);
    }

    /**
     * 验证码位数，系统参数 login.sms.codelength，默认 6（4～10）
     */
    public static int getSMSCodelength() {
        return getInt("login.sms.codelength", 6, 4, 10);
    }

    public static String getSMSContent(String code) {
        return String.format(ResManager.loadKDString("验证码：%s，来自短信验证码登录，5分钟内有效。", "MessageUtils_0",
                BOS_LOGIN, new Object[0]), code);
    }

    /**
     * 短信通道配置中当前语言的签名，未配置时用默认签名
     */
    public static String getSignature(Account account) {
        String signature = null;
        try {
            // The config is JSON whose "signature" value is itself JSON keyed by the language's
            // name(), e.g. {"signature":{"zh_CN":"…"}}.
            String config = SmsService.getSmsConfig(account);
            if (StringUtils.isNotBlank(config)) {
                Map<?, ?> configMap = JSON.parseObject(config, Map.class);
                Object multiLang = configMap == null ? null : configMap.get("signature");
                if (multiLang != null) {
                    Map<?, ?> signatureMap = JSON.parseObject(multiLang.toString(), Map.class);
                    Object value = signatureMap == null ? null : signatureMap.get(LoginLangUtils.getLang().name());
                    signature = value == null ? null : value.toString();
                }
            }
        } catch (Exception e) {
            logger.error("MessageUtils--getSignature error", e);
        }
        // A blank configured signature is treated like a missing one.
        if (StringUtils.isBlank(signature)) {
            signature = ResManager.loadKDString("示例云平台", "MessageUtils_1", BOS_LOGIN, new Object[0]);
        }
        return signature;
    }

    private static int getInt(String key, int defaultValue, int min, int max) {
        String value = System.getProperty(key);
        // The 1–6 digit pattern rejects signs, decimals and anything long enough to overflow
        // parseInt.
        if (value != null && value.trim().matches("\\d{1,6}")) {
            int number = Integer.parseInt(value.trim());
            if (number >= min && number <= max) {
                return number;
            }
        }
        return defaultValue;
    }

    private static String mask(String phone) {
        // Example: "13812345678" becomes "138****5678"; null or under 7 characters gives "***".
        if (phone == null || phone.length() < 7) {
            return "***";
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
