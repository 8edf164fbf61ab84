// Stand-in for the host platform: user texts; this host has no translations, so the given text is returned (formatted with the args).
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project) {
        return text;
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
