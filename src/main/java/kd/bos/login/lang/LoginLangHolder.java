/*
 * Supplies the active language to the Lang API. It tries the request context first, then this
 * thread's LangContext value, and finally Lang.defaultLang().
 */
package kd.bos.login.lang;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.lang.LangHolder;

public class LoginLangHolder implements LangHolder {

    @Override
    public Lang get() {
        RequestContext ctx = RequestContext.get();
        Lang lang = null;
        if (ctx != null) {
            lang = ctx.getLang();
        }
        if (lang == null) {
            lang = LangContext.getLang();
        }
        if (lang == null) {
            lang = Lang.defaultLang();
        }
        return lang;
    }
}
