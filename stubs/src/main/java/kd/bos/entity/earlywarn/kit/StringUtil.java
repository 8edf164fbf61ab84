// Stand-in for the host platform: string check, handed on to commons-lang3.
package kd.bos.entity.earlywarn.kit;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }
}
