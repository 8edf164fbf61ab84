/*
 * Supplies the languages offered at login and picks a default locale from them. getAllLanguage
 * asks the integration service for the account's languages and, if that gives nothing, returns one
 * English entry marked default. getDefaultLang reads the account's languages through LoginUtils
 * and turns the first default one into a Lang.
 */
package kd.bos.login.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.Language;
import kd.bos.login.utils.LoginUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class LanguageService {
    private static Log logger = LogFactory.getLog(LanguageService.class);

    /**
     * 获取登录可用的语言，查询失败或为空时返回英文
     *
     * @return language's List
     */
    public static List<Language> getAllLanguage(Account currentAccount) {
        List<Language> returnList = new ArrayList<Language>(8);
        try {
            // If this call throws, returnList stays the empty list made above, so the English
            // fallback below still applies.
            returnList = InteServiceHelper.getAllLanguageForLogin(currentAccount);
        } catch (Exception e) {
            logger.error(e);
        }
        if (returnList.size() <= 0) {
            Language language = new Language();
            language.setName("English");
            language.setNumber("en_US");
            language.setDefault(true);
            returnList.add(language);
        }
        return returnList;
    }

    /**
     * Uses the first language flagged default, resolved by its locale code. If none is flagged,
     * Lang.defaultLang() is returned.
     */
    public static Lang getDefaultLang(final Account currentCenter){
        List<Language> lList = LoginUtils.getAllLanguagesByAccount(currentCenter);
        for (Language language : lList) {
            if (language.isDefault()) {
                // The language number is a locale code such as "en_US", which Lang.from resolves.
                return Lang.from(language.getNumber());
            }
        }
        return Lang.defaultLang();
    }

}
