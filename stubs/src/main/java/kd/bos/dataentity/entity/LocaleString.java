// Stand-in for the host platform: a text in several languages (language name -> text).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public void setItem(String lang, String value) {
        put(lang, value);
    }
}
