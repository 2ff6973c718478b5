/*
 * Imports organizations and users from a request map into the ERP database and writes the outcome
 * back into that same map as errorCode and msg. handleImportYzjData restores a private key from
 * the Base64 "key" entry and copies the map's values into one SyncParam. It stops early if either
 * history table already holds rows. Otherwise it backs up tables, syncs organizations and then
 * users, and records history only when both syncs return blank.
 */
package kd.bas.tenant.actions;

import java.security.Key;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Objects;

import kd.bas.tenant.model.SyncParam;
import kd.bas.tenant.model.UserModel;
import kd.bas.tenant.utils.EncryptUtils;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class YzjActionNew {
	private static final Logger LOGGER = Logger.getLogger(YzjActionNew.class);

	/**
	 * 导入云之家组织和人员数据，结果写回 errorCode 和 msg
	 */
	public static void handleImportYzjData(Map<String, String> basMap) {
		long start = System.currentTimeMillis();
		String sLocaleID = "zh_CN";

		String dbtypeStr = basMap.get("dbtype");
		// parseInt sits outside every try, so a missing or non-numeric dbtype throws
		// NumberFormatException to the caller and no errorCode is written.
		int iDbType = Integer.parseInt(dbtypeStr);
		LOGGER.info("解码云之家密钥");
		String originalKeyString = basMap.get("key");
		byte[] keyByte = Base64.decodeBase64(originalKeyString);
		Key privateKey;
		try {
			privateKey = EncryptUtils.restorePrivateKey(keyByte);
		} catch (Exception e) {
			String msg = "解析云之家密钥失败，请确认密钥是否正确：" + e.getMessage();
			basMap.put("errorCode", "1");
			basMap.put("msg", msg);
			LOGGER.error(msg);
			return;
		}
		SyncParam syncParam = new SyncParam();
		syncParam.setParamMap(basMap);
		syncParam.setDbType(iDbType);
		syncParam.setEid(basMap.get("eid"));
		UserModel admin = new UserModel();
		admin.setPhone(basMap.get("superUserPhone"));
		syncParam.setAdmin(admin);
		syncParam.setYzjUrl(basMap.getOrDefault("yzjurl", "https://www.yunzhijia.com"));
		syncParam.setPrivateKey(privateKey);
		syncParam.setLocaleId(sLocaleID);
		try {
			// Existing history rows stop the run before the backup; this return, like the other
			// early returns below, skips the timing log at the end.
			if (YzjActionNew.isExistsData(syncParam)) {
				String msg = "已存在历史数据，请确认是否已开通过租户：已开通过租户时，请在苍穹进行云之家差异对比；未开通时，请将组织和人员相关历史表的数据清空后，重新执行！（开通租户时会清理组织和人员相关数据，重复开通租户可能会丢失原有数据！）";
				basMap.put("errorCode", "0");
				basMap.put("msg", msg);
				LOGGER.error(msg);
				return;
			}
			// 备份原始数据
			HistoryAction.backupTable(syncParam);

			// A non-blank return string is taken as the error message, so users are never synced
			// after a failed organization step.
			String result = SyncOrgAction.start(syncParam);
			if (StringUtils.isNotBlank(result)) {
				basMap.put("errorCode", "1");
				basMap.put("msg", result);
				return;
			}
			result = SyncUserAction.start(syncParam);
			if (StringUtils.isNotBlank(result)) {
				basMap.put("errorCode", "1");
				basMap.put("msg", result);
				return;
			}
			// 初始化历史表数据
			HistoryAction.record(basMap);
			basMap.put("errorCode", "0");
			basMap.put("msg", "组织和人员导入成功");
			LOGGER.info("组织和人员导入成功");
		} catch (Exception e) {
			// Exceptions from the check, backup, sync or record steps all end here with errorCode
			// 1; only the message goes to msg, the stack trace goes to the log.
			String msg = "执行数据库更新SQL异常：" + e.getMessage() ;
			basMap.put("errorCode", "1");
			basMap.put("msg", msg);
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		long end = System.currentTimeMillis();
		// Integer division truncates to whole seconds, e.g. 2500 ms logs 2.
		LOGGER.info("执行云之家数据同步总共耗时：" + (end - start) / 1000 + "(s)");
	}

	/**
	 * True when ResultSet::next finds a row in the organization history table or, only if it finds
	 * none there, in the user history table; a null result counts as false.
	 */
	private static boolean isExistsData(SyncParam syncParam) throws Exception {
		String sql = "select fid from %s";
		int dbType = syncParam.getDbType();
		// Each case limits the probe to one row in its SQL dialect, and any other dbType keeps the
		// unlimited query.
		switch (dbType) {
			case 6: // MySql
				sql = "select fid from %s LIMIT 0, 1";
				break;
			case 5: // Postgresql
				sql = "select fid from %s LIMIT 1";
				break;
			case 3: // Microsoft SQL
				sql = "SELECT TOP 1 fid FROM %s";
				break;
			case 2: // oracle
				sql = "SELECT fid FROM %s WHERE ROWNUM <= 1";
				break;
		}
		// 判断组织历史数据
		String orgSql = String.format(sql, "t_org_org_h");
		Boolean isExistsData = ErpDataSource.getErpRs(syncParam.getParamMap(), orgSql, ResultSet::next);
		if (Objects.isNull(isExistsData)) {
			isExistsData = false;
		}
		// 判断人员历史数据
		if (!isExistsData) {
			String userSql = String.format(sql, "t_sec_user_h");
			isExistsData = ErpDataSource.getErpRs(syncParam.getParamMap(), userSql, ResultSet::next);
		}
		if (Objects.isNull(isExistsData)) {
			isExistsData = false;
		}
		return isExistsData;
	}
}
