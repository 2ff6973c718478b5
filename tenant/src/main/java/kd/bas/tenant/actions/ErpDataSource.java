/*
 * Runs statements and queries against a database described by a string map with the keys kstype,
 * dburl, dbdriver, instance, user and psd. Statements are first translated from KSQL for the
 * numeric kstype. They then run on one connection with auto-commit off, one at a time or as a
 * single batch, and are committed together or rolled back together. Queries hand the open
 * ResultSet to a caller's handler before everything is closed. Each call opens its own connection
 * from the map's properties plus fixed timeouts.
 */
package kd.bas.tenant.actions;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bas.tenant.dao.ResultSetHandler;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 连接ERP数据库，获取连接
 */
class ErpDataSource {

	/**
	 * The same value is written to the connectTimeout, socketTimeout and initialTimeout properties
	 * of every connection.
	 */
	private static final int TIMEOUT_DEFAULT = 3000;

	private static final String PARAM_KS_TYPE = "kstype";
	private static final String PARAM_URL = "dburl";
	private static final String PARAM_DRIVER = "dbdriver";
	private static final String PARAM_INSTANCE = "instance";
	private static final String PARAM_USERNAME = "user";
	private static final String PARAM_PSD = "psd";

	private static final Logger LOGGER = Logger.getLogger(ErpDataSource.class);

	// 执行ERP库的语句
	public static void execErpDBSQL(Map<String, String> pm, List<String> sqlList) throws Exception {
		// Same as the three-argument form, with the exception's stack trace always logged on
		// failure.
		execErpDBSQL(pm, sqlList, true);
	}

	// 执行ERP库的语句
	public static void execErpDBSQL(Map<String, String> pm, List<String> sqlList, boolean logErrorDetails)
			throws Exception {
		// kstype must be an integer string; a missing key or a non-numeric value throws
		// NumberFormatException before any connection is opened.
		int type = Integer.parseInt(pm.get(PARAM_KS_TYPE));
		// 类型 12、13 逐条执行，其余批量执行
		boolean isGauss = type == 12 || type == 13;
		// Translation runs before connecting, so the statements logged on failure are the
		// translated ones.
		sqlList = translate(sqlList, type);

		try (Connection conn = getDBConnection(pm)) {
			try (Statement stmt = conn.createStatement()) {
				if (isGauss) {
					for (String sql : sqlList) {
						stmt.executeUpdate(sql);
					}
				} else {
					for (String sql : sqlList) {
						stmt.addBatch(sql);
					}
					stmt.executeBatch();
				}
				// Needed because getDBConnection turns auto-commit off, so nothing this call ran
				// is committed without it.
				conn.commit();
			} catch (Exception ex) {
				if (logErrorDetails) {
					LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
				}
				// The full statement list is logged even when logErrorDetails is false.
				LOGGER.info("当前执行SQL：" + String.join("\r\n", sqlList));
				// Undoes statements that already ran in this call before the exception is rethrown
				// to the caller.
				conn.rollback();
				throw ex;
			}
		}
	}

	// 取得ERP库的记录集
	public static <T> T getErpRs(Map<String, String> pm, String sSQL, ResultSetHandler<T> rsHandler) throws Exception {
		try (Connection conn = getDBConnection(pm);) {
			try (PreparedStatement stmt = conn.prepareStatement(sSQL);) {
				// 获取结果集
				try (ResultSet rs = stmt.executeQuery();) {
					// The handler must read all it needs here, because the ResultSet, statement
					// and connection close as soon as it returns.
					return rsHandler.handle(rs);
				}
			} catch (SQLException sqlEx) {
				// Only SQLException is caught here, and the caller then gets null; any other
				// exception from the handler propagates.
				LOGGER.error(sqlEx.getMessage() + "\r\n" + "当前执行SQL：" + sSQL);
				conn.rollback();
				return null;
			}
		}

	}

	public static Connection getDBConnection(Map<String, String> pm) throws Exception {
		Properties prop = getDBProperties(pm);
		prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
		prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
		prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));
		// 指定driver类
		Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();
		// 指定url
		String url = prop.getProperty("url");
		// 建立连接
		Connection connection = driver.connect(url, prop);
		// 禁止事务自动提交
		connection.setAutoCommit(false);
		return connection;
	}

	public static Properties getDBProperties(Map<String, String> pm) {
		int type = Integer.parseInt(pm.get(PARAM_KS_TYPE));
		String instance = pm.get(PARAM_INSTANCE);
		Properties prop = new Properties();

		prop.setProperty("driverClassName", pm.get(PARAM_DRIVER));
		prop.setProperty("url", pm.get(PARAM_URL));
		prop.setProperty("user", pm.get(PARAM_USERNAME));
		prop.setProperty("password", pm.get(PARAM_PSD));
		// 类型 2 不设置 database 属性
		if (StringUtils.isNotEmpty(instance) && 2 != type) {
			prop.setProperty("database", instance);
		}
		return prop;
	}

	// 将 KSQL 转为目标数据库语句，转换失败时保留原语句
	private static List<String> translate(List<String> kSql, int dbType) {
		List<String> sqlList = new ArrayList<>();
		for (String sql : kSql) {
			try {
				String tranSql = TransUtil.translate(sql, dbType, new FormatOptions());
				// 空字符串值改为一个空格；字符串中转义的单引号（'O''Neil'）与 CONCAT('', …) 不变
				tranSql = tranSql.replaceAll("(?<=[,=\\s])''(?=[,)\\s]|$)", "' '");
				sqlList.add(tranSql);
			} catch (SqlTranslateException e) {
				LOGGER.error("转换KSQL失败: " + ExceptionUtils.getExceptionStackTraceMessage(e));
				LOGGER.error(String.format("转换类型：%s，转换前SQL：%s", dbType, sql));
				// The untranslated statement is kept, so the output list has the same size and
				// order as the input.
				sqlList.add(sql);
			}
		}
		return sqlList;
	}
}
