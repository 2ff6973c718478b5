// Stand-in for the host platform's KSQL translator: turns the KSQL its callers send into MySQL/MariaDB
// (KSQL type 6); SQL for any other type is returned as it is.
package kd.bos.ksql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;

public class TransUtil {

    private static final int MYSQL = 6;
    private static final String USER_TABLE = "\\(\\s*SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME\\s*=\\s*'\\w+'\\s*\\)\\s*";
    private static final Pattern IF_NOT_EXISTS_CREATE = Pattern.compile("(?is)^IF NOT EXISTS\\s*" + USER_TABLE + "CREATE TABLE ");
    private static final Pattern IF_EXISTS_DROP = Pattern.compile("(?is)^IF EXISTS\\s*" + USER_TABLE + "DROP TABLE ");
    private static final Pattern IF_NOT_EXISTS_INDEX = Pattern.compile(
            "(?is)^IF NOT EXISTS\\s*\\(\\s*SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME\\s*=\\s*'\\w+'\\s*\\)\\s*CREATE\\s+(CLUSTERED\\s+)?INDEX ");
    private static final Pattern EXEC = Pattern.compile("(?is)^EXEC\\s+(\\w+)\\s+(.*)$");

    public static String translate(String ksql, int dbType, FormatOptions options) throws SqlTranslateException {
        if (ksql == null) {
            throw new SqlTranslateException("KSQL is null");
        }
        // Any type but 6 gets the KSQL back untouched, whereas the platform's translator rewrites
        // it into the dialect of the target database, such as Oracle or SQL Server.
        if (dbType != MYSQL) {
            return ksql;
        }
        String sql = ksql.trim().replaceAll(";\\s*$", "");
        sql = sql.replaceAll("\\{ts\\s*('[^']*')\\s*}", "$1");
        sql = sql.replaceAll("(?i)\\bISNULL\\s*\\(", "IFNULL(");
        sql = IF_NOT_EXISTS_CREATE.matcher(sql).replaceFirst("CREATE TABLE IF NOT EXISTS ");
        sql = IF_EXISTS_DROP.matcher(sql).replaceFirst("DROP TABLE IF EXISTS ");
        sql = IF_NOT_EXISTS_INDEX.matcher(sql).replaceFirst("CREATE INDEX IF NOT EXISTS ");
        Matcher exec = EXEC.matcher(sql);
        if (exec.matches()) {
            sql = "CALL " + exec.group(1) + " (" + exec.group(2) + ")";
        }
        return sql;
    }
}
