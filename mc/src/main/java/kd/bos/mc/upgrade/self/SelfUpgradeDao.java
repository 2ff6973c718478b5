/*
 * Data access for the self-upgrade on the base database route: it reads the installed version and
 * machine and configuration rows, and it creates a fixed set of missing tables once. The table
 * repair is a check-then-run-then-record cycle. hasExecutedRepairScript looks for a
 * deployment-detail row named by REPAIR_SQL_NAME. executeRepairScript runs every statement from
 * getRepairScript and calls writeRepairRecord only when all of them succeed. A failed run leaves
 * no record, so the next check reports false and the whole script is run again. The one shared
 * instance holds no mutable state, so callers can use it from any thread.
 */
package kd.bos.mc.upgrade.self;

import java.sql.ResultSet;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.Machine;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * description: 升级，数据库操作dao<br>
 */
public class SelfUpgradeDao {

    /**
     * Receives the statement text and exception of each failed repair statement, so a partly
     * failed repair can be traced.
     */
    private static final Logger logger = LoggerBuilder.gotLogger(SelfUpgradeDao.class);

    /**
     * File name written to and looked up in T_BAS_DEPLOYINFODETAIL. The same constant is used for
     * the lookup and the insert, so the existence check matches the record this class writes.
     */
    private static final String REPAIR_SQL_NAME = "kd_mc_repair_bos_miss_tables.sql";

    /**
     * Private constructor, so getInstance is the only way to get an instance.
     */
    private SelfUpgradeDao() {}
    /**
     * Holder idiom: the instance is created when getInstance first touches Holder. JVM class
     * initialisation makes this happen once, with no explicit locking.
     */
    private static class Holder {
        static SelfUpgradeDao instance = new SelfUpgradeDao();
    }

    public static SelfUpgradeDao getInstance() {
        return Holder.instance;
    }

    /**
     * 从当前数据库中获取环境版本信息
     * @param prodNum 云苍穹产品编码
     */
    public String getVersion(String prodNum) {
        // The data center id is fixed to the self-upgrade constant, so only the product number
        // varies between calls.
        final String sql = "SELECT FVERSION FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = ? AND FPRODUCTNUMBER = ? ;";
        return DB.query(DBRoute.base, sql, new Object[]{Constants.MC_SELF_DATACENTER_ID, prodNum},
                resultSet -> {
                    if (resultSet.next()) {
                        return resultSet.getString("FVERSION");
                    }
                    // A missing row gives an empty string rather than null, so callers can use the
                    // result without a null check. Only the first matching row is read.
                    return StringUtils.getEmpty();
                });
    }

    /**
     * bos缺失表修复
     * @return 是否已有脚本执行记录
     */
    public boolean hasExecutedRepairScript() {
        final String sql = "SELECT FFILENAME FROM T_BAS_DEPLOYINFODETAIL TBD WHERE FFILENAME = ? ;";
        // ResultSet::next returns true as soon as one row exists, so the method reports whether
        // any record with the repair file name exists. Duplicate records make no difference.
        return DB.query(DBRoute.base, sql, new Object[]{REPAIR_SQL_NAME}, ResultSet::next);
    }

    /**
     * 写入repair bos缺失表脚本执行记录
     */
    public void writeRepairRecord() {
        final String sql = "INSERT INTO T_BAS_DEPLOYINFODETAIL(FDETAILID, FENTRYID, FEXECTIME, FFILENAME) VALUES (?,?,?,?) ;";
        // Builds the insert values: a new long id generated for the table, a fixed entry id of 1,
        // the current time as execution time, and the repair file name that
        // hasExecutedRepairScript later looks for.
        final Object[] args = new Object[]{DB.genLongId("T_BAS_DEPLOYINFODETAIL"), 1L, new Date(), REPAIR_SQL_NAME};
        DB.execute(DBRoute.base, sql, args);
    }

    /**
     * 修复bos基础表
     */
    public boolean executeRepairScript() {
        // The loop does not stop at the first failure. Every statement is tried, and one failure
        // turns the overall result to false.
        boolean allSuccess = true;
        for (String ksql: getRepairScript()) {
            try {
                // A false return from DB.execute is turned into an exception, so it goes through
                // the same catch-and-log path as a thrown database error.
                if (!DB.execute(DBRoute.base, ksql)) {
                    throw new RuntimeException("execute ksql not success.");
                }
            } catch (Exception e) {
                allSuccess = false;
                logger.error("repair missing table error, ksql is {}", ksql, e);
            }
        }
        // The record is written only after a fully successful pass. After a partial failure
        // nothing is recorded, so the next call runs all statements again. The table and index
        // statements are guarded by IF NOT EXISTS, so tables that already exist are not created
        // twice.
        if (allSuccess) {
            writeRepairRecord();
        }
        return allSuccess;
    }

    /**
     * 从库中获取机器信息
     */
    public Machine getMachineById(long id) {
        // Reads the connection fields of one machine by primary key. When no row matches, the
        // method returns null, and callers must handle that.
        String sql = "SELECT FID, FLOGINUSER, FLOGINPASSWORD, FIP, FPORT, FUSEKEYFILE, FKEYFILE FROM T_MC_MACHINE WHERE FID = ? ";
        return DB.query(DBRoute.base, sql, new Object[]{id},
                rs -> {
                    if (rs.next()) {
                        long machineId = rs.getLong("FID");
                        String user = rs.getString("FLOGINUSER");
                        String psd = rs.getString("FLOGINPASSWORD");
                        String ip = rs.getString("FIP");
                        // FPORT is read as a string and parsed. A null or non-numeric value makes
                        // parseInt throw out of the query callback.
                        int port = Integer.parseInt(rs.getString("FPORT"));
                        boolean isUseKeyFile = rs.getBoolean("FUSEKEYFILE");
                        String keyFile = rs.getString("FKEYFILE");
                        // The first Machine argument is the IP and the port joined with no
                        // separator.
                        return new Machine(ip + port, ip, port, user, psd, isUseKeyFile, keyFile);
                    }
                    return null;
                });
    }

    /**
     * 从库中获取配置信息
     */
    public String querySelfConfig(String key) {
        // Joins the configuration table to its localised table and keeps only the zh_CN locale.
        // The key is bound as a parameter.
        String sql = " SELECT FVALUE FROM T_MC_SELFCONF CONF LEFT JOIN T_MC_SELFCONF_L L ON CONF.FID = L.FID " +
                " WHERE FLOCALEID = 'zh_CN' AND FKEY = ? ;";
        return DB.query(DBRoute.base, sql, new Object[]{key}, rs -> {
            if (rs.next()) {
                return rs.getString("FVALUE");
            }
            // A missing key returns null, unlike getVersion, which returns an empty string.
            return null;
        });
    }

    /**
     * 建表脚本，需原样保留
     * @return 发布生成的ksql
     */
    public String[] getRepairScript() {
        // Each array element is run as a separate statement, in order. For each table, the CREATE
        // TABLE comes before its P_ALTERPK call and its index statements, because those need the
        // table to exist. T_LOG_ARCHIVE_L and T_LOG_ARCHIVE are both created before either gets
        // its key and indexes. Every CREATE is guarded by a KSQL_USERTABLES or KSQL_INDEXES
        // existence check, so a repeated run skips objects that already exist.
        return new String[] {"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_AM_ACCTOPENBILL_CUR') " +
                "\n CREATE TABLE T_AM_ACCTOPENBILL_CUR (\n" +
                "FPKID BIGINT DEFAULT 0 NOT NULL,\n" +
                "FID BIGINT DEFAULT 0 NOT NULL,\n" +
                "FBASEDATAID BIGINT DEFAULT 0 NOT NULL\n" +
                ");",
                " EXEC P_ALTERPK 'PK_T_AM_ACCTOPENBILL_CUR', 'T_AM_ACCTOPENBILL_CUR', 'FPKID', '0';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_ACCTOPENBILL_CUR') CREATE  CLUSTERED INDEX IDX_ACCTOPENBILL_CUR ON T_AM_ACCTOPENBILL_CUR ( FID ,FBASEDATAID );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_AM_DORMANTSET') " +
                "\n CREATE TABLE T_AM_DORMANTSET (\n" +
                "FID BIGINT DEFAULT 0 NOT NULL,\n" +
                "FTRADECOUNT BIGINT DEFAULT 0 NOT NULL,\n" +
                "FDATARANGE NVARCHAR(80) DEFAULT ' ' NOT NULL\n" +
                ");",
                " EXEC P_ALTERPK 'PK_T_AM_DORMANTSET', 'T_AM_DORMANTSET', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_DORMANTSET_C') CREATE INDEX IDX_DORMANTSET_C ON T_AM_DORMANTSET ( FTRADECOUNT );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PRESET_PKG_RECORD') " +
                "\n CREATE TABLE T_QING_PRESET_PKG_RECORD (\n" +
                "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FNAME VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FFILENAME VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FVERSION VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FCREATETIME DATETIME\n" +
                ");",
                " EXEC P_ALTERPK 'PK_T_QING_PRESET_PKG_RECORD', 'T_QING_PRESET_PKG_RECORD', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PPRN') CREATE INDEX IDX_T_QING_PPRN ON T_QING_PRESET_PKG_RECORD ( FFILENAME );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_CONFIG_INFO') " +
                "\n CREATE TABLE T_QING_PUSH_CONFIG_INFO (\n" +
                "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FTAGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FSOURCETYPE VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FNAMERULE VARCHAR(255),\n" +
                "FSCHEDULE BLOB,\n" +
                "FWEBHOOK VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                "FNAME VARCHAR(150) DEFAULT ' ' NOT NULL,\n" +
                "FDESCTEXT VARCHAR(300),\n" +
                "FUSERID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FOPENSCHEDULE CHAR(1) DEFAULT '0' NOT NULL,\n" +
                "FTHUMBNAILPATH VARCHAR(255),\n" +
                "FSCHEMATYPE CHAR(1) DEFAULT '0' NOT NULL,\n" +
                "FLAYOUTTYPE VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                "FCREATETIME DATETIME,\n" +
                "FUPDATETIME DATETIME,\n" +
                "FPUSHTARGET VARCHAR(20) DEFAULT ' ' NOT NULL\n" +
                ");",
                " EXEC P_ALTERPK 'PK_T_QING_PUSH_CONFIG_INFO', 'T_QING_PUSH_CONFIG_INFO', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG_INFO') CREATE INDEX IDX_T_QING_PUSH_CONFIG_INFO ON T_QING_PUSH_CONFIG_INFO ( FUSERID );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_CONFIG_SCHEMA') " +
                "\n CREATE TABLE T_QING_PUSH_CONFIG_SCHEMA (\n" +
                "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FCONFIGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FINDEX INT DEFAULT 0 NOT NULL,\n" +
                "FCONTENT BLOB\n" +
                ");",
                " EXEC P_ALTERPK 'PK_T_QING_PUSH_CONFIG_SCHEMA', 'T_QING_PUSH_CONFIG_SCHEMA', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG_SCHEMA') CREATE INDEX IDX_T_QING_PUSH_CONFIG_SCHEMA ON T_QING_PUSH_CONFIG_SCHEMA ( FCONFIGID );",
                "\nIF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_RECORD') " +
                "\n CREATE TABLE T_QING_PUSH_RECORD (\n" +
                "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FCONFIGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FANALYSISID VARCHAR(50),\n" +
                "FNAME VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                "FPUBLISHID VARCHAR(50),\n" +
                "FPUSHTIME DATETIME,\n" +
                "FUSERID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                "FERRORMESSAGE VARCHAR(400)\n" +
                ");",
                " EXEC P_ALTERPK 'PK_T_QING_PUSH_RECORD', 'T_QING_PUSH_RECORD', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG') CREATE INDEX IDX_T_QING_PUSH_CONFIG ON T_QING_PUSH_RECORD ( FCONFIGID );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_APPSETTING') " +
                "\n CREATE TABLE T_LOG_APPSETTING (\n" +
                "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FAUTOARCHIVEAMT INT DEFAULT 0 NOT NULL,\n" +
                "FAUTOCLEARTIME INT DEFAULT 0 NOT NULL\n" +
                ");",
                " EXEC P_ALTERPK 'PK_T_LOG_APPSETTING', 'T_LOG_APPSETTING', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IX_LOG_APPSETTING_ARCHIVE') CREATE INDEX IX_LOG_APPSETTING_ARCHIVE ON T_LOG_APPSETTING ( FAUTOARCHIVEAMT ,FAUTOCLEARTIME );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_ARCHIVE_L') " +
                "\n CREATE TABLE T_LOG_ARCHIVE_L (\n" +
                "FPKID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FLOCALEID VARCHAR(10) DEFAULT ' ' NOT NULL,\n" +
                "FOPNAME NVARCHAR(255) DEFAULT ' ',\n" +
                "FOPDESCRIPTION NVARCHAR(255) DEFAULT ' ',\n" +
                "FCLIENTNAME NVARCHAR(255) DEFAULT ' '\n" +
                ");",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_ARCHIVE') " +
                "\n CREATE TABLE T_LOG_ARCHIVE (\n" +
                "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FUSERID BIGINT DEFAULT 0 NOT NULL,\n" +
                "FBIZAPPID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FBIZOBJID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                "FORGID BIGINT DEFAULT 0 NOT NULL,\n" +
                "FOPTIME DATETIME,\n" +
                "FCLIENTTYPE VARCHAR(30) DEFAULT ' ' NOT NULL,\n" +
                "FCLIENTIP VARCHAR(128) DEFAULT ' ' NOT NULL,\n" +
                "FARCHIVETIME DATETIME\n" +
                ");",
                " EXEC P_ALTERPK 'PK_T_LOG_ARCHIVE_L', 'T_LOG_ARCHIVE_L', 'FPKID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_LOG_ARCHIVE_L_FID') CREATE INDEX IDX_LOG_ARCHIVE_L_FID ON T_LOG_ARCHIVE_L ( FID ,FLOCALEID );",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_LOG_ARCHIVE_L_OPNAME') CREATE INDEX IDX_LOG_ARCHIVE_L_OPNAME ON T_LOG_ARCHIVE_L ( FOPNAME );",
                " EXEC P_ALTERPK 'PK_T_LOG_ARCHIVE', 'T_LOG_ARCHIVE', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IX_LOG_ARCHIVE_OPTIMEUSERID') CREATE INDEX IX_LOG_ARCHIVE_OPTIMEUSERID ON T_LOG_ARCHIVE ( FOPTIME ,FUSERID );"
        };
    }
}
