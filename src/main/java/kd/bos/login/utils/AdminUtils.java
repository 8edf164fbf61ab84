/*
 * Holds the fixed list of built-in administrator user codes. It returns them either as an
 * unmodifiable list or as a quoted, comma-joined fragment for an SQL in clause.
 */
package kd.bos.login.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 系统内置管理员账号（用户编码）
 */
public class AdminUtils {

    private static final List<String> ADMIN_LIST = Collections.unmodifiableList(
            Arrays.asList("administrator", "cosmic", "security", "auditor"));

    public static List<String> getAdminList() {
        return ADMIN_LIST;
    }

    /**
     * SQL in 列表形式，如 'administrator','cosmic','security','auditor'
     */
    public static String getAdminStr() {
        return ADMIN_LIST.stream().map(s -> "'" + s + "'").collect(Collectors.joining(","));
    }
}
