// Stand-in for the host platform: the languages the platform speaks; the current one comes from the registered LangHolder.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {

    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE);

    private static volatile LangHolder holder;

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /** BCP 47 tag, e.g. "zh-CN". */
    public String getLangTag() {
        return locale.toLanguageTag();
    }

    public static void setHolder(LangHolder langHolder) {
        holder = langHolder;
    }

    /** The holder's language, else the default one. */
    public static Lang get() {
        LangHolder h = holder;
        Lang lang = h == null ? null : h.get();
        return lang == null ? defaultLang() : lang;
    }

    /** Setting lang.default (e.g. "en_US"), else zh_CN. */
    public static Lang defaultLang() {
        Lang lang = find(kd.bos.session.SystemPropertyUtils.getProptyByTenant("lang.default", null));
        return lang == null ? zh_CN : lang;
    }

    /** Accepts "zh_CN" or "zh-CN" in any case; blank or unknown values give the default language. */
    public static Lang from(String name) {
        Lang lang = find(name);
        return lang == null ? defaultLang() : lang;
    }

    private static Lang find(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String key = name.trim().replace('-', '_');
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(key)) {
                return lang;
            }
        }
        return null;
    }
}
