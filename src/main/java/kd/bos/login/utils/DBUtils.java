/*
 * Normalizes a SQL statement for a target database by stripping trailing semicolons. For the two
 * KSQL types handled here, a multi-row insert is split into its parenthesized rows and rebuilt as
 * one INSERT ALL statement.
 */
package kd.bos.login.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 标准 SQL 到具体数据库方言的转换（管理中心初始化用）
 */
public class DBUtils {

    /** KSQL 数据库类型，取值见 MCDBType.type4KSQL */
    private static final int KSQL_ORACLE = 2;
    private static final int KSQL_GAUSS_100 = 13;

    /**
     * Group 1 is the table name with its optional column list and group 3 is everything after
     * VALUES; DOTALL lets the rows span lines.
     */
    private static final Pattern MULTI_INSERT = Pattern.compile(
            "^\\s*insert\\s+into\\s+([\\w.`\"]+\\s*(\\([^)]*\\))?)\\s*values\\s*(.+)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * 去掉结尾分号；Oracle、Gauss100 不支持的多行 insert ... values (..),(..) 改写为 insert all ... select 1 from dual
     */
    public static String batchTranslatedSQL(String sql, int ksqlDbType) {
        String result = sql.trim();
        while (result.endsWith(";")) {
            result = result.substring(0, result.length() - 1).trim();
        }
        if (ksqlDbType == KSQL_ORACLE || ksqlDbType == KSQL_GAUSS_100) {
            Matcher matcher = MULTI_INSERT.matcher(result);
            if (matcher.matches()) {
                List<String> rows = splitRows(matcher.group(3));
                // A single row is left as written. Example: insert into t(a) values (1),(2)
                // becomes INSERT ALL INTO t(a) VALUES (1) INTO t(a) VALUES (2) SELECT 1 FROM DUAL.
                if (rows.size() > 1) {
                    StringBuilder sb = new StringBuilder("INSERT ALL");
                    for (String row : rows) {
                        sb.append(" INTO ").append(matcher.group(1).trim()).append(" VALUES ").append(row);
                    }
                    return sb.append(" SELECT 1 FROM DUAL").toString();
                }
            }
        }
        return result;
    }

    /**
     * 按顶层括号拆分 values 后的各行，字符串字面量中的括号和逗号不参与拆分
     */
    private static List<String> splitRows(String values) {
        List<String> rows = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inQuote = false;
        for (int i = 0; i < values.length(); i++) {
            char c = values.charAt(i);
            // A quote toggles the in-literal flag, so parentheses inside string literals are
            // ignored; a doubled quote toggles twice and leaves the state unchanged.
            if (c == '\'') {
                inQuote = !inQuote;
            } else if (!inQuote && c == '(') {
                // Only the outermost opening parenthesis marks the start of a row, so nested calls
                // such as f(1) stay inside their row, and the commas between rows are skipped.
                if (depth++ == 0) {
                    start = i;
                }
            } else if (!inQuote && c == ')' && --depth == 0) {
                rows.add(values.substring(start, i + 1));
            }
        }
        return rows;
    }
}
