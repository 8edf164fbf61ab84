/*
 * Holds a per-thread current login language and a separate per-thread default language. Each
 * getter returns null on a thread where its matching setter has not run.
 */
package kd.bos.login.lang;

import kd.bos.lang.Lang;

/**
 *<p>登录语言上下文<br/>
 * ·优先在这里获取语言信息，非必要不使用其它语言相关API
 *</p> 
 */
public class LangContext {
    private static ThreadLocal<Lang> language = new ThreadLocal<>();
    private static ThreadLocal<Lang> defaultLang = new ThreadLocal<>();
    
    public static void setLang(Lang lang) {
        language.set(lang);
    }
    
    public static Lang getLang() {
    	return language.get();
    }
    
    public static Lang getDefaultLang() {
    	return defaultLang.get();
    }
    
    public static void setDefaultLang(Lang lang) {
        defaultLang.set(lang);
    }
}
