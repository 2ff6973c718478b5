/*
 * Connects over JDBC to a configured database service (type, addresses, user, encrypted password,
 * default instance). It checks whether instances and tables exist, creates databases and runs
 * script files. Every operation opens its own connection through getConnection and closes it
 * before returning. getConnection builds the URL from the type and addresses, decodes the password
 * and applies a 10-second login timeout. dbExists records connection failures per instance name in
 * errors, which getErrorMessage reads, so getErrorMessage reflects a failure only after dbExists
 * has run for the same name.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.mode.DataBase;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 在数据库服务上执行管理中心的检查与建库。
 * 建库脚本放在 mc.sql.path(默认 sql)目录下: 每个分库标识一个子目录(&lt;分库标识&gt;/*.sql), 存储过程脚本为 procedure/&lt;数据库类型&gt;.sql
 */
public class SqlHelper {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(SqlHelper.class);
    /**
     * Captures the table name after CREATE TABLE, optionally skipping IF NOT EXISTS and one
     * opening backtick or double quote; for example, create table if not exists "T_Log" yields
     * T_Log.
     */
    private static final Pattern CREATE_TABLE = Pattern.compile("CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?[`\"]?(\\w+)",
            Pattern.CASE_INSENSITIVE);

    private final MCDBType mcdbType;
    private final List<MCDBAddress> addresses;
    private final String user;
    private final String encPwd;
    private final String instance;
    /**
     * 实例 -&gt; 最近一次连接失败的信息
     */
    private final Map<String, String> errors = new HashMap<>();

    public SqlHelper(DynamicObject dbConnection) {
        this(dbConnection.getString("dbtype"), MCDBAddress.getAddresses(dbConnection), dbConnection.getString("username"),
                dbConnection.getString("password"), dbConnection.getString("instancename"));
    }

    public SqlHelper(String type, List<MCDBAddress> addresses, String user, String encPwd, String instance) {
        // A null or empty type is looked up as the empty name.
        this.mcdbType = MCDBType.getByDbName(StringUtils.isEmpty(type) ? "" : type);
        this.addresses = addresses;
        this.user = user;
        this.encPwd = encPwd;
        this.instance = instance;
    }

    public MCDBType getMcdbType() {
        return mcdbType;
    }

    /**
     * 实例(MySQL 的库, PostgreSQL 的数据库)是否存在; 空实例只检查能否连接数据库服务。连接失败记入 getErrorMessage
     */
    public boolean dbExists(String instance) {
        // Connects to the helper's own configured instance, not the one being checked, so a
        // missing target instance gives false rather than a connection error.
        try (Connection conn = getConnection(this.instance)) {
            // A successful connection drops any earlier failure for this name, so getErrorMessage
            // then reports the instance as missing.
            errors.remove(instance);
            if (StringUtils.isEmpty(instance)) {
                return true;
            }
            // MySQL types query information_schema; every other type is queried through
            // PostgreSQL's pg_database catalog.
            String sql = mcdbType.getKsType() == MCDBType.MYSQL.getKsType()
                    ? "SELECT 1 FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?"
                    : "SELECT 1 FROM pg_database WHERE datname = ?";
            try (java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, instance);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (Exception e) {
            LOGGER.warn(String.format("连接数据库服务[%s]失败：%s", MCDBAddress.getUrls(addresses), e.getMessage()));
            // The failure is stored under the requested name, so getErrorMessage(instance) finds
            // it.
            errors.put(instance, e.getMessage());
            return false;
        }
    }

    /**
     * 实例不存在或连接失败的说明
     */
    public String getErrorMessage(String instance) {
        // When no failure is recorded, the instance is reported as missing, even if dbExists was
        // never called.
        String error = errors.get(instance);
        if (StringUtils.isNotEmpty(error)) {
            return String.format("连接数据库服务[%s]失败：%s", MCDBAddress.getUrls(addresses), error);
        }
        return String.format("数据库服务[%s]上不存在实例[%s]", MCDBAddress.getUrls(addresses), instance);
    }

    /**
     * 分库标识的建库脚本所建的表是否都已存在于实例中
     */
    public boolean tbExists(String instance, String dbKey) throws Exception {
        List<String> tables = new ArrayList<>();
        // Collects table names from every script in the dbKey directory, in file-name order.
        for (String path : getSqlFiles(dbKey)) {
            Matcher m = CREATE_TABLE.matcher(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                String table = m.group(1);
                // Checks the character just before the captured name within the match to see
                // whether it was a double quote. On non-MySQL types, unquoted names are lowercased
                // the way PostgreSQL folds them: CREATE TABLE T_Log becomes t_log, while "T_Log"
                // stays T_Log.
                boolean quoted = m.group().charAt(m.start(1) - m.start() - 1) == '"';
                tables.add(mcdbType.getKsType() != MCDBType.MYSQL.getKsType() && !quoted
                        ? table.toLowerCase(Locale.ROOT) : table);
            }
        }
        // With no scripts, or no CREATE TABLE statement found, there is nothing to check.
        if (tables.isEmpty()) {
            return true;
        }
        try (Connection conn = getConnection(instance)) {
            for (String table : tables) {
                // The instance is passed as the catalog, and the table name must match exactly,
                // which is why the lowercasing above matters. The first missing table ends the
                // check with false.
                try (ResultSet rs = conn.getMetaData().getTables(instance, null, table, null)) {
                    if (!rs.next()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void exeSql4CreateDb(String instance) throws Exception {
        // The name is quoted with backticks for MySQL and double quotes otherwise, which keeps its
        // case on PostgreSQL. The connection goes to the configured instance because the target
        // does not exist yet.
        String quote = mcdbType.getKsType() == MCDBType.MYSQL.getKsType() ? "`" : "\"";
        try (Connection conn = getConnection(this.instance); Statement st = conn.createStatement()) {
            st.execute("CREATE DATABASE " + quote + instance + quote);
        }
    }

    /**
     * 数据库各分库标识的建库脚本, 按文件名排序
     */
    public List<String> getSqlFiles(DataBase db) {
        List<String> files = new ArrayList<>();
        // Each id of db adds its own directory's files in turn, so the order is by id first, then
        // by file name.
        for (String dbKey : db.getIds()) {
            files.addAll(getSqlFiles(dbKey));
        }
        return files;
    }

    private List<String> getSqlFiles(String dbKey) {
        // dbKey is trimmed and only .sql names are kept; a missing directory makes listFiles
        // return null, which gives an empty list.
        File[] files = new File(getSqlPath(), dbKey.trim()).listFiles((dir, name) -> name.endsWith(".sql"));
        List<String> paths = new ArrayList<>();
        if (files != null) {
            // Files sort by path text, so 10_a.sql runs before 2_b.sql.
            Arrays.sort(files);
            for (File file : files) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }

    public String getProcedureFile() {
        // Resolves to procedure/<type name>.sql under the script directory, sql by default.
        return new File(new File(getSqlPath(), "procedure"), mcdbType.getDbName() + ".sql").getPath();
    }

    /**
     * 以分号结尾的行为语句结束; DELIMITER 行改换结束符(存储过程脚本)
     */
    public void exeSqlFile(String instance, String path) throws Exception {
        List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        // Every statement of the file runs on one Statement of a single connection to instance.
        exeSql(instance, st -> {
            String delimiter = ";";
            StringBuilder sql = new StringBuilder();
            for (String line : lines) {
                // A DELIMITER line is never executed; after DELIMITER $$, statements end at lines
                // ending in $$.
                if (line.trim().toUpperCase().startsWith("DELIMITER ")) {
                    delimiter = line.trim().substring("DELIMITER ".length()).trim();
                    continue;
                }
                sql.append(line).append('\n');
                // A statement ends only when a line ends with the delimiter; a delimiter in
                // mid-line does not split. The delimiter is cut off before execution, so "CREATE
                // TABLE a (x int);" runs as "CREATE TABLE a (x int)".
                if (line.trim().endsWith(delimiter)) {
                    String statement = sql.toString().trim();
                    st.execute(statement.substring(0, statement.length() - delimiter.length()));
                    sql.setLength(0);
                }
            }
            // Text left after the last delimiter still runs as a final statement.
            if (!sql.toString().trim().isEmpty()) {
                st.execute(sql.toString().trim());
            }
        });
    }

    /**
     * 租户开通(kd.bas.tenant)连接实例所用的参数
     */
    public Map<String, String> getConnectionParams(String instance) {
        Map<String, String> params = new HashMap<>();
        // kstype and dbtype both carry the same numeric type code.
        params.put("kstype", String.valueOf(mcdbType.getKsType()));
        params.put("dbtype", String.valueOf(mcdbType.getKsType()));
        params.put("dburl", mcdbType.getURL(addresses, instance));
        params.put("dbdriver", mcdbType.getDriver());
        params.put("instance", instance);
        params.put("user", user);
        // The password goes through Encrypters.decode, as it does in getConnection.
        params.put("psd", Encrypters.decode(encPwd));
        return params;
    }

    public void exeSql(String instance, DbExecHelper.DbExecSqlHandler handler) throws Exception {
        // The connection and statement are closed whether the handler returns or throws.
        try (Connection conn = getConnection(instance); Statement st = conn.createStatement()) {
            handler.handle(st);
        }
    }

    private Connection getConnection(String instance) throws Exception {
        String url = mcdbType.getURL(addresses, instance);
        mcdbType.checkInvalidUrl(url);
        // DriverManager's login timeout is a JVM-wide setting, so it also applies to other
        // connections opened through DriverManager.
        Class.forName(mcdbType.getDriver());
        DriverManager.setLoginTimeout(10);
        return DriverManager.getConnection(url, user, Encrypters.decode(encPwd));
    }

    private static String getSqlPath() {
        // The default relative path "sql" resolves against the working directory.
        return System.getProperty("mc.sql.path", "sql");
    }
}
