/*
 * Prepares database instances for a data center and checks that required stored procedures exist.
 * createDataBases walks a list of DataBase entries. For each one it builds a SqlHelper from the
 * entry's connection, creates the instance if it is missing, and runs its SQL files, or the
 * procedure script when there are none. Timestamped messages and a percentage go out through the
 * caller's handlers. dbExists probes a connection and caches its SqlHelper in a static map that
 * getSqlHelper reads back, and checkProcedures tries test calls against a scratch table that it
 * creates and then drops.
 */
package kd.bos.mc.utils;

import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

public class DbExecHelper {

    public static final String STATUS_READY = "0";
    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_FAILED = "2";
    public static final String STATUS_RUNNING = "3";
    public static final String STATUS_LOGGING = "302";

    private static final String TABLE_TEST = "T_MC_TEST_PROCEDURE";
    /**
     * Four KSQL procedure calls against the scratch table, filled once by the static block;
     * checkProcedures translates each one to the target dialect and treats a call that throws as a
     * missing procedure.
     */
    private static final List<String> SQL_TEST = new ArrayList<>(4);

    /**
     * Helpers keyed by connection id, written only by dbExists; an entry is replaced on each call
     * for the same id and never removed.
     */
    private static final Map<Long, SqlHelper> SQL_HELPERS = new HashMap<>(4);

    private static final Logger LOGGER = LoggerBuilder.gotLogger(DbExecHelper.class);

    static {
        // Each call targets the scratch table that checkProcedures creates; the last one renames
        // FID, so it runs after the calls that still refer to FID.
        SQL_TEST.add(String.format("EXEC p_AlterColumn '%s', 'FID', 'BIGINT', 'NOT NULL', '1111', '0';", TABLE_TEST));
        SQL_TEST.add(String.format("EXEC p_AlterPK 'PK_%s', '%s', 'FID', '1';", TABLE_TEST, TABLE_TEST));
        SQL_TEST.add(String.format("EXEC p_DropIdx 'IDX_%s', '%s';", TABLE_TEST, TABLE_TEST));
        SQL_TEST.add(String.format("EXEC p_ModifyObjectName '%s', 'FID', 'FMCID', 'COLUMN','BIGINT';", TABLE_TEST));
    }

    /**
     * Returns null for any id that dbExists has not yet registered.
     */
    public static SqlHelper getSqlHelper(long dbConnectionId) {
        return SQL_HELPERS.get(dbConnectionId);
    }

    /**
     * Each database adds an equal integer share of 100, capped at 99, so full completion is only
     * signalled by the final log line. For example, three databases give 33, 66 and 99, and seven
     * give steps of 14 ending at 98. dbs must be non-empty, because the share divides by its size.
     * An exception from createDataBase propagates and stops the remaining databases.
     */
    public static void createDataBases(List<DataBase> dbs, DbExecLogHandler logHandler, DbExecProgressHandler progressHandler) throws Exception {
        int bp = 100 / dbs.size();
        int currentPercent = 0;
        for (DataBase db : dbs) {
            createDataBase(db, logHandler);
            currentPercent += bp;
            if (currentPercent > 99) {
                currentPercent = 99;
            }
            if (Objects.nonNull(progressHandler)) {
                progressHandler.handle(currentPercent);
            }
        }
        logHandler.handle(getProgressLog("所有脚本文件执行完成。"));
    }

    /**
     * Databases flagged as existing are skipped untouched, and a missing connection is logged and
     * skipped rather than thrown. When the instance is absent it is created first, then the
     * helper's SQL files run in list order. Only when that list is empty does the procedure script
     * run, and a missing script file is logged and skipped.
     */
    private static void createDataBase(DataBase db, DbExecLogHandler handler) throws Exception {
        if (db.isExist()) {
            return;
        }

        String dbName = db.getDbName();
        String instance = db.getDbinstance();
        DynamicObject conn = DbConnectionService.getDbConnection(db.getDbId());
        if (Objects.isNull(conn)) {
            handler.handle(getProgressLog(String.format("实例[%s]无法获取数据源，跳过执行。", dbName)));
            return;
        }
        SqlHelper sqlHelper = new SqlHelper(conn);
        if (!sqlHelper.dbExists(instance)) {
            handler.handle(getProgressLog(String.format("实例[%s]不存在，准备新建实例...", dbName)));
            sqlHelper.exeSql4CreateDb(instance);
            handler.handle(getProgressLog(String.format("新建实例[%s]完成。", dbName)));
        }

        List<String> sqlFiles = sqlHelper.getSqlFiles(db);
        int sqlSize = sqlFiles.size();
        handler.handle(getProgressLog(String.format("实例[%s]，可执行脚本数[%s]", dbName, sqlSize)));
        for (String path : sqlFiles) {
            handler.handle(getProgressLog(String.format("执行文件：%s...", FilenameUtils.getName(path))));
            sqlHelper.exeSqlFile(instance, path);
        }

        // Procedures are installed only for instances that had no scripts to run.
        if (!sqlFiles.isEmpty()) {
            return;
        }
        handler.handle(getProgressLog(String.format("实例[%s]无可执行脚本，准备创建存储过程...", dbName)));
        String procedureFile = sqlHelper.getProcedureFile();
        if(!new MCFile(procedureFile).getFile().exists()) {
            handler.handle(getProgressLog(String.format("存储过程脚本文件[%s]缺失，跳过执行", procedureFile)));
            return;
        }
        sqlHelper.exeSqlFile(instance, procedureFile);
    }

    /**
     * Prefixes a message with the current time to the millisecond; a new SimpleDateFormat is made
     * per call, so no formatter instance is shared between threads.
     */
    private static String getProgressLog(String msg) {
        return String.format("%s: %s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis()), msg);
    }

    public interface DbExecLogHandler {
        void handle(String msg);
    }

    /**
     * Receives the running percentage after each database, never above 99.
     */
    public interface DbExecProgressHandler {
        void handle(int percent);
    }

    public interface DbExecSqlHandler {
        void handle(Statement st) throws Exception;
    }

    public static boolean dbExistsIgnoredFailed(long dbId, String instance) {
        return dbExistsIgnoredFailed(dbId, instance, Collections.emptyList());
    }

    /**
     * Turns any exception from dbExists, including the unreachable-server case, into false after
     * logging a warning.
     */
    public static boolean dbExistsIgnoredFailed(long dbId, String instance, List<String> dbKeys) {
        try {
            return dbExists(dbId, instance, dbKeys);
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
            return false;
        }
    }

    /**
     * First probes the connection's own instance name, or the empty string when none is set, to
     * confirm that the server answers. A failed probe throws rather than returning false, which
     * keeps an unreachable source apart from a missing instance. After that the target instance
     * must exist and every key in dbKeys must pass tbExists. All keys are checked and logged even
     * after one fails. The helper is cached before any probe, so it stays registered even when
     * this method throws.
     */
    public static boolean dbExists(long dbId, String instance, List<String> dbKeys) throws Exception {
        DynamicObject dbConnection = DbConnectionService.getDbConnection(dbId);
        if (Objects.isNull(dbConnection)) {
            return false;
        }
        SqlHelper sqlHelper = new SqlHelper(dbConnection);
        SQL_HELPERS.put(dbId, sqlHelper);

        String ins4DbConnection = dbConnection.getString("instancename");
        if(StringUtils.isEmpty(ins4DbConnection)) {
            ins4DbConnection = StringUtils.getEmpty();
        }
        boolean exist = sqlHelper.dbExists(ins4DbConnection);
        if(!exist) {
            throw new Exception("数据库服务连接异常，后续同一数据源不重复执行");
        }

        exist = sqlHelper.dbExists(instance);
        if (exist) {
            for (String dbKey : dbKeys) {
                boolean tbExists = sqlHelper.tbExists(instance, dbKey);
                LOGGER.info("[{}]库对应表校验结果：{}", dbKey, tbExists);
                if (!tbExists) {
                    exist = false;
                }
            }
        }
        return exist;
    }

    /**
     * Collects one message per instance that lacks procedures. Databases on the same connection id
     * share one helper, databases without a connection are skipped, and per-instance errors are
     * logged and left out of the result. An unknown data center gives an empty list.
     */
    public static List<String> checkProcedures(long dcId) {
        DataCenter dc = DataCenterService.getDataCenterById(dcId);
        if (Objects.isNull(dc)) {
            return new ArrayList<>();
        }
        List<DataBase> dbs = dc.getDataBaseList();
        List<String> rs = new ArrayList<>(dbs.size());

        Map<Long, SqlHelper> helperMap = new HashMap<>();
        for (DataBase db : dbs) {
            long dbId = db.getDbId();
            SqlHelper helper = helperMap.get(dbId);
            if (Objects.isNull(helper)) {
                DynamicObject conn = DbConnectionService.getDbConnection(dbId);
                if (Objects.isNull(conn)) {
                    continue;
                }
                helper = new SqlHelper(conn);
                helperMap.put(dbId, helper);
            }

            String instance = db.getDbinstance();
            try {
                String err = checkProcedures(helper, instance);
                if (StringUtils.isEmpty(err)) {
                    continue;
                }
                rs.add(err);
            } catch (Exception e) {
                LOGGER.error(String.format("实例[%s]检查存储过程失败：%s", instance, e.getMessage()));
            }
        }
        return rs;
    }

    /**
     * Creates the scratch table if absent, then runs each test call in turn on the same statement.
     * For each call that fails it records the second space-separated word of the translated call,
     * which in the EXEC form is the procedure name. Errors in the whole block are logged, not
     * thrown, and a drop of the table is attempted in finally. Returns the empty string when
     * nothing is missing, otherwise one message joining the names.
     */
    public static String checkProcedures(SqlHelper helper, String instance) throws Exception {
        List<String> missList = new ArrayList<>(SQL_TEST.size());
        // KSQL dialect code of the target database, used to translate every statement below.
        int ksType = helper.getMcdbType().getKsType();
        try {
            // 1.创建测试表
            helper.exeSql(instance, st -> {
                String kSqlCreateTable = String.format(
                        "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') " +
                                "CREATE TABLE %s (FID BIGINT NOT NULL);", TABLE_TEST, TABLE_TEST);
                st.execute(TransUtil.translate(kSqlCreateTable, ksType, new FormatOptions()));

                for (String kSql : SQL_TEST) {
                    String sql = TransUtil.translate(kSql, ksType, new FormatOptions());
                    if (checkProcedure(st, sql)) {
                        continue;
                    }
                    missList.add(sql.split(" ")[1]);
                }
            });
        } catch (Throwable e) {
            LOGGER.error("check procedure error.", e);
        } finally {
            // 2.清理临时表
            try {
                helper.exeSql(instance, st -> {
                    String ksql = String.format("IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') " +
                            "DROP TABLE %s;", TABLE_TEST, TABLE_TEST);
                    st.execute(TransUtil.translate(ksql, ksType, new FormatOptions()));
                });
            } catch (Throwable e) {
                LOGGER.error("drop table error.", e);
            }
        }
        String rs = StringUtils.getEmpty();
        if (!missList.isEmpty()) {
            rs = String.format("实例[%s]缺少存储过程[%s]", instance, String.join("，", missList));
        }
        return rs;
    }

    /**
     * Success means only that the call executed without throwing; any exception is logged together
     * with the statement and reported as false.
     */
    private static boolean checkProcedure(Statement st, String sql) {
        try {
            st.execute(sql);
            return true;
        } catch (Exception e) {
            LOGGER.warn(String.format("执行存储过程结果：%s", e.getMessage()));
            LOGGER.warn(sql);
        }
        return false;
    }
}
