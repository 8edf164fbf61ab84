// Stand-in for the host platform: the languages enabled for login, from the host table t_host_language.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.login.model.Language;

public class InteServiceHelper {

    /** Enabled languages in display order; the same for every data center of this host. */
    public static List<Language> getAllLanguageForLogin(Account account) {
        return DB.query(DBRoute.base, "SELECT fnumber, fname, fisdefault FROM t_host_language"
                + " WHERE fenable = '1' ORDER BY fseq, fnumber", rs -> {
                    List<Language> list = new ArrayList<>();
                    while (rs.next()) {
                        Language language = new Language();
                        language.setNumber(rs.getString(1));
                        language.setName(rs.getString(2));
                        language.setDefault("1".equals(rs.getString(3)));
                        list.add(language);
                    }
                    return list;
                });
    }
}
