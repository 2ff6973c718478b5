/*
 * Runs two jobs against the ERP database through ErpDataSource. backupTable copies a fixed set of
 * organisation and user tables into new tables whose names carry the current time. The copy SQL is
 * chosen by the numeric database type, and for some types it runs as two executions: all creates
 * first, then all row copies. record rebuilds five groups of history tables in turn. Each group
 * deletes the old rows and copies the live rows in, with FSTARTDATE set to CURDATE() and FENDDATE
 * set to a fixed timestamp. Each group commits as its own transaction, and a failing group stops
 * the groups after it.
 */
package kd.bas.tenant.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bas.tenant.model.SyncParam;
import kd.bas.tenant.utils.TenantSingleton;
import kd.bos.util.ExceptionUtils;

import org.apache.log4j.Logger;

/**
 * @Description 历史表任务
 */
public class HistoryAction {
	private static final Logger LOGGER = Logger.getLogger(HistoryAction.class);

	/**
	 * The table and row-copy statements go into two lists that are filled by 28 genBackupTableSql
	 * calls and then executed in order.
	 */
	public static void backupTable(SyncParam syncParam) throws Exception {
		int dbType = syncParam.getDbType();
		List<String> tableList = new ArrayList<>();
		List<String> dataList = new ArrayList<>();
		genBackupTableSql(dbType, "t_org_org", tableList, dataList);
		genBackupTableSql(dbType, "t_org_org_l", tableList, dataList);
		genBackupTableSql(dbType, "t_org_org_h", tableList, dataList);
		genBackupTableSql(dbType, "t_org_org_h_l", tableList, dataList);
		genBackupTableSql(dbType, "t_org_structure", tableList, dataList);
		genBackupTableSql(dbType, "t_org_structure_l", tableList, dataList);
		genBackupTableSql(dbType, "t_org_structure_h", tableList, dataList);
		genBackupTableSql(dbType, "t_org_structure_h_l", tableList, dataList);
		genBackupTableSql(dbType, "t_org_viewschema", tableList, dataList);
		genBackupTableSql(dbType, "t_org_viewschema_l", tableList, dataList);
		genBackupTableSql(dbType, "t_org_bizlist", tableList, dataList);
		genBackupTableSql(dbType, "t_org_bizlist_l", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_user", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_user_l", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_user_u", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_userposition", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_userposition_l", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_user_h", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_user_h_l", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_userposition_h", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_userposition_h_l", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_userposorgview", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_userchange", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_userchange_l", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_director", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_director_l", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_director_h", tableList, dataList);
		genBackupTableSql(dbType, "t_sec_director_h_l", tableList, dataList);
		try {
			// Creates run and commit before any row copy, so the inserts in dataList find their
			// target tables; dataList is filled only for database types outside 2, 3 and 5.
			ErpDataSource.execErpDBSQL(syncParam.getParamMap(), tableList);
			if (!dataList.isEmpty()) {
				ErpDataSource.execErpDBSQL(syncParam.getParamMap(), dataList);
			}
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			// The stack trace is logged just above; the rethrown exception keeps only the original
			// message.
			throw new Exception("备份组织和人员相关信息时出错：" + e.getMessage());
		}
	}

	/**
	 * 生成备份表语句
	 *
	 * @param dbType    数据库类型
	 * @param tableName 原表名
	 * @param sqlList   建表语句
	 * @param dataList  数据复制语句
	 */
	private static void genBackupTableSql(int dbType, String tableName, List<String> sqlList, List<String> dataList) {
		// The backup name is the source table name, an underscore, and the value returned by
		// getCurrentTime, read once for each table.
		String backupTableName = tableName + "_" + TenantSingleton.getInstance().getCurrentTime();
		LOGGER.info(String.format("备份[%s]表数据到[%s]", tableName, backupTableName));

		// Types 2, 3 and 5 create and fill the copy in one statement, so dataList gets nothing for
		// them. Any other type uses "create table ... like", which builds an empty table with the
		// source structure, so a separate insert adds the rows.
		if (2 == dbType) {
			sqlList.add(String.format("create table %s As select * from %s", backupTableName, tableName));
		} else if (3 == dbType) {
			sqlList.add(String.format("select * into %s from %s", backupTableName, tableName));
		}
		else if (5 == dbType) {
			sqlList.add(String.format("select * into %s from %s", backupTableName, tableName));
		} else {
			sqlList.add(String.format("create table %s like %s", backupTableName, tableName));
			dataList.add(String.format("insert into %s select * from %s", backupTableName, tableName));
		}
	}

	/**
	 * 记录历史信息到数据库
	 *
	 * @param baseMap 数据库信息
	 */
	public static void record(Map<String, String> baseMap) throws Exception {
		LOGGER.info("开始记录历史信息到数据库");
		// The groups run in this order, each committed separately; an exception in one group
		// leaves earlier groups committed and skips the rest.
		recordOrgHistory(baseMap);
		recordOrgStructureHistory(baseMap);
		recordUserHistory(baseMap);
		recordUserPositionHistory(baseMap);
		recordOrgDirectorHistory(baseMap);
		LOGGER.info("完成记录历史信息到数据库");
	}

	/**
	 * 记录组织历史
	 */
	private static void recordOrgHistory(Map<String, String> baseMap) throws Exception {
		LOGGER.info("记录组织历史信息到数据库");
		String fromTableName = "t_org_org";
		String toTableName = "t_org_org_h";
		List<String> sqlList = new ArrayList<>();
		// Both the main and language history tables are emptied, so after the inserts they hold
		// only the current snapshot; the deletes and inserts share one transaction.
		sqlList.add("delete from t_org_org_h;");
		sqlList.add("delete from t_org_org_h_l;");

		String selectFields = "FID,FYZJORGID,FNUMBER,FYZJIMORTED,FORGPATTERNID,FISADMINISTRATIVE,FISPURCHASE,FISSALE," +
				"FISPRODUCE,FISINVENTORY,FISQC,FISSETTLEMENT,FISBANKROLL,FISASSET,FISACCOUNTING,FISHR,FISSCC,FISBUDGET," +
				"FISCONTROLUNIT,FTAXREGNUM,FPHONE,FBANKACCOUNT,FSTATUS,FENABLE,FCREATORID,FCREATETIME,FMODIFYTIME,FMODIFIERID," +
				"FDISABLERID,FDISABLEDATE,FUNIFORMSOCIALCREDITCODE,FREGISTEREDCAPITAL,FESTABLISHMENTDATE,FBUSINESSTERM";
		// The source FID is selected twice, so each history row stores it in both FORGID and FID.
		sqlList.add(getInsertSql(fromTableName, toTableName, "FID," + selectFields, "FORGID," + selectFields));

		fromTableName = "t_org_org_l";
		toTableName = "t_org_org_h_l";
		selectFields = "FPKID,FID,FLOCALEID,FNAME,FCOMMENT,FFIRMNAME,FFIRMTYPE,FREPRESENTATIVE,FBIZSCOPE," +
				"FADDRESS,FDEPOSITBANK,FSIMPLENAME";
		// Language rows are copied column for column, with no date columns.
		sqlList.add(getLanguageInsertSql(fromTableName, toTableName, selectFields, selectFields));
		ErpDataSource.execErpDBSQL(baseMap, sqlList);
	}

	/**
	 * 记录组织结构历史
	 */
	private static void recordOrgStructureHistory(Map<String, String> baseMap) throws Exception {
		LOGGER.info("记录组织结构历史信息到数据库");
		String fromTableName = "t_org_structure";
		String toTableName = "t_org_structure_h";
		List<String> sqlList = new ArrayList<>();
		sqlList.add("delete from t_org_structure_h;");
		sqlList.add("delete from t_org_structure_h_l;");

		String selectFields = "FID,FNUMBER,FENABLE,FSTATUS,FCREATEORGID,FCREATORID,FCREATETIME,FMODIFYORGID,FMODIFIERID," +
				"FMODIFYTIME,FVIEWID,FORGID,FYZJORGID,FPARENTID,FYZJPARENTORGID,FISHR,FISLEAF,FLONGNUMBER,FLEVEL," +
				"FISSTATSUM,FISCTRLUNIT,FISFREEZE,FSEALUPTIME,FSORTCODE";
		// Structure rows use the same column names on both sides, so one list serves both the
		// select and the insert.
		sqlList.add(getInsertSql(fromTableName, toTableName, selectFields, selectFields));

		fromTableName = "t_org_structure_l";
		toTableName = "t_org_structure_h_l";
		selectFields = "FPKID,FID,FLOCALEID,FFULLNAME,FNAME";
		sqlList.add(getLanguageInsertSql(fromTableName, toTableName, selectFields, selectFields));
		ErpDataSource.execErpDBSQL(baseMap, sqlList);
	}

	/**
	 * 记录人员历史
	 *
	 * @param baseMap 数据库信息
	 */
	private static void recordUserHistory(Map<String, String> baseMap) throws Exception {
		LOGGER.info("记录人员历史信息到数据库");
		String fromTableName = "t_sec_user";
		String toTableName = "t_sec_user_h";
		List<String> sqlList = new ArrayList<>();
		sqlList.add("delete from t_sec_user_h;");
		sqlList.add("delete from t_sec_user_h_l;");

		String selectFields = "FID,FEID,FTID,FUID,FOPENID,FNUMBER,FPHONE,FEMAIL,FSTATUS,FGENDER,FBIRTHDAY,FIDCARD," +
				"FAVATAR,FUSERTYPE,FFULLPINYIN,FSIMPLEPINYIN,FSORTCODE,FENABLE,FCREATORID,FCREATETIME,FMODIFIERID," +
				"FMODIFYTIME,FDISABLERID,FDISABLEDATE";
		// As with organisations, the source FID fills both FUSERID and FID in the history row.
		sqlList.add(getInsertSql(fromTableName, toTableName, "FID," + selectFields, "FUSERID," + selectFields));

		fromTableName = "t_sec_user_l";
		toTableName = "t_sec_user_h_l";
		selectFields = "FPKID,FID,FLOCALEID,FTRUENAME,FCOMMENT";
		sqlList.add(getLanguageInsertSql(fromTableName, toTableName, selectFields, selectFields));
		ErpDataSource.execErpDBSQL(baseMap, sqlList);
	}

	/**
	 * 记录人员任职历史
	 *
	 * @param baseMap 数据库信息
	 */
	private static void recordUserPositionHistory(Map<String, String> baseMap) throws Exception {
		LOGGER.info("记录人员任职历史信息到数据库");
		String fromTableName = "t_sec_userposition";
		String toTableName = "t_sec_userposition_h";
		List<String> sqlList = new ArrayList<>();
		sqlList.add("delete from t_sec_userposition_h;");
		sqlList.add("delete from t_sec_userposition_h_l;");

		String selectFields = "FENTRYID,FID,FSEQ,FDPTID,FISPARTJOB,FISINCHARGE,FENABLE";
		// Position rows are copied with identical column lists on both sides.
		sqlList.add(getInsertSql(fromTableName, toTableName, selectFields, selectFields));

		fromTableName = "t_sec_userposition_l";
		toTableName = "t_sec_userposition_h_l";
		selectFields = "FPKID,FENTRYID,FLOCALEID,FPOSITION";
		sqlList.add(getLanguageInsertSql(fromTableName, toTableName, selectFields, selectFields));
		ErpDataSource.execErpDBSQL(baseMap, sqlList);
	}

	/**
	 * 记录人员负责人历史
	 */
	private static void recordOrgDirectorHistory(Map<String, String> baseMap) throws Exception {
		LOGGER.info("记录人员负责人历史信息到数据库");
		String fromTableName = "t_sec_director";
		String toTableName = "t_sec_director_h";
		List<String> sqlList = new ArrayList<>();
		// Directors have no language table, so only one history table is cleared and filled.
		sqlList.add("delete from t_sec_director_h;");

		String selectFields = "FID,FORGID,FDIRECTORID,FISCHIEF";
		sqlList.add(getInsertSql(fromTableName, toTableName, selectFields, selectFields));
		ErpDataSource.execErpDBSQL(baseMap, sqlList);
	}

	/**
	 * 历史数据插入语句
	 */
	private static String getInsertSql(String fromTable, String toTable, String fromFields, String toFields) {
		// For t_sec_director the result is "insert into t_sec_director_h
		// (FID,FORGID,FDIRECTORID,FISCHIEF,FSTARTDATE,FENDDATE ) select
		// FID,FORGID,FDIRECTORID,FISCHIEF,CURDATE(),{ts'2999-12-31 00:00:00'} from t_sec_director;
		// ". The whole text goes through String.format, so a percent sign in a table or field name
		// would be read as a format specifier.
		StringBuilder sql = new StringBuilder();
		sql.append("insert into ");
		sql.append(toTable);
		sql.append(" (");
		sql.append(toFields);
		sql.append(",FSTARTDATE,FENDDATE");
		sql.append(" )");
		sql.append(" select ");
		sql.append(fromFields);
		sql.append(",CURDATE(),%s");
		sql.append(" from ");
		sql.append(fromTable);
		sql.append("; \n");
		return String.format(sql.toString(), "{ts'2999-12-31 00:00:00'}");
	}

	/**
	 * 多语言历史数据插入语句
	 */
	private static String getLanguageInsertSql(String fromTable, String toTable, String fromFields, String toFields) {
		// Same shape as getInsertSql but without the date columns and without String.format, so
		// the text is returned as built.
		StringBuilder sql = new StringBuilder();
		sql.append("insert into ");
		sql.append(toTable);
		sql.append(" (");
		sql.append(toFields);
		sql.append(" )");
		sql.append(" select ");
		sql.append(fromFields);
		sql.append(" from ");
		sql.append(fromTable);
		sql.append("; \n");
		return sql.toString();
	}
}
