/*
 * Resolves the login language from a request's language parameter and installs it for the current
 * thread. getLang(String) maps en and en_US, case-insensitively, to Lang.en_US and passes any
 * other code to Lang.from. setLang stores a non-null language in LangContext and registers
 * LoginLangHolder so later Lang lookups see it.
 */
package kd.bos.login.lang;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.lang.Lang;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/** 
 * <p>登录时的语言处理工具类</p>
 */
@SdkPublic
public final class LoginLangUtils {
    public static final String KEY_REQUEST_LANGUAGE = "language";

    @SdkInternal
    public static Lang getLoginLanguage(HttpServletRequest servletRequest){
        String lang = servletRequest.getParameter(KEY_REQUEST_LANGUAGE);
        return getLang(lang);
    }
    
    @SdkInternal
    public static Lang getLoginLanguage(Map<String,String> req){
        String lang = req.get(KEY_REQUEST_LANGUAGE);
        return getLang(lang);
    }

    @SdkInternal
    public static Lang getLang(String lang) {
        // For example, "EN" returns en_US here without ever reaching Lang.from.
        if("en".equalsIgnoreCase(lang) || "en_US".equalsIgnoreCase(lang)){
            return Lang.en_US;
        }
        return Lang.from(lang);
    }
    
    private LoginLangUtils() {};
    
    public static void setLang(Lang lang) {
        // A null lang leaves the thread value unchanged, but the holder is still registered, so
        // lookups fall back to the request context or the default.
        if (lang != null) {
            LangContext.setLang(lang);
        }
        // 设置语言holder
        Lang.setHolder(new LoginLangHolder());
    }
    
    @SdkInternal
    public static Lang getLang() {
        // LangHolder获取语言的时候，会尝试从requestContext中获取语言，如果获取不到，才会获取线程变量的语言，最终统一通过LangHolder获取语言
    	Lang lang = LangContext.getLang();
        // Unlike LoginLangHolder, this ignores the request context and checks the thread's default
        // language before Lang.defaultLang().
        if (lang == null) {
            lang = LangContext.getDefaultLang();
        }
        if (lang == null) {
            lang = Lang.defaultLang();
        }
        return lang;
    }
}
