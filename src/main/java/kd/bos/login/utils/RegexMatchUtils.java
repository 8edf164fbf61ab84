/*
 * Tests whether a regular expression occurs anywhere in a string, compiling the pattern again on
 * every call.
 */
package kd.bos.login.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatchUtils {

    public static Boolean regexMatch(String regEx,String matcherStr) {
        Boolean flag=false;
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(matcherStr);
        // find() succeeds on any partial match, so "\\d+" against "ab12" gives true; anchors are
        // needed to test the whole string.
        if (!m.find()) {
            flag=false;
        } else {
            flag=true;
        }
        return  flag;
    }
}
