/*
 * Holds the settings of one import run, taken from the request map, plus mutable id maps keyed by
 * source id. handleImportYzjData builds one instance and passes that same object to the backup,
 * the organization sync and the user sync in turn.
 */
package kd.bas.tenant.model;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

public class SyncParam {

	// 前台传入的参数
	private Map<String, String> paramMap;

	// 数据库类型
	private int dbType = 6;
	// 云之家地址
	private String yzjUrl;
	private String eid;
	/**
	 * Stays null until set; handleImportYzjData sets it only after the key has been restored.
	 */
	private Key privateKey;
	// 管理员信息
	private UserModel admin;
	// 语言
	private String localeId;

	// 云之家组织id --》ERP组织id
	private Map<String, String> orgYzjErpIdMap = new HashMap<String, String>();
	// 云之家部门id --》ERP组织id
	private Map<String, String> orgDepIdMap = new HashMap<String, String>();
	// 云之家部门id --》ERP组织id
	private Map<String, String> orgDepErpIdMap = new HashMap<String, String>();

	// 云之家人员id --》ERP人员id
	private Map<String, Long> userYzjErpIdMap = new HashMap<String, Long>();

	/**
	 * Starts true, so a run counts as successful unless some step calls setSuccess(false).
	 */
	private boolean isSuccess = true;

	private String msg;

	/**
	 * Returns 6 unless setDbType is called; isExistsData treats 6 as MySql.
	 */
	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	public String getYzjUrl() {
		return yzjUrl;
	}

	public void setYzjUrl(String yzjUrl) {
		this.yzjUrl = yzjUrl;
	}

	public String getEid() {
		return eid;
	}

	public void setEid(String eid) {
		this.eid = eid;
	}

	public Key getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(Key privateKey) {
		this.privateKey = privateKey;
	}

	public UserModel getAdmin() {
		return admin;
	}

	public void setAdmin(UserModel admin) {
		this.admin = admin;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	public Map<String, String> getOrgDepIdMap() {
		return orgDepIdMap;
	}

	/**
	 * The map setters replace the map instance, so the initial HashMap is dropped and later writes
	 * go to the caller's map.
	 */
	public void setOrgDepIdMap(Map<String, String> orgDepIdMap) {
		this.orgDepIdMap = orgDepIdMap;
	}

	public Map<String, String> getOrgYzjErpIdMap() {
		return orgYzjErpIdMap;
	}

	public void setOrgYzjErpIdMap(Map<String, String> orgYzjErpIdMap) {
		this.orgYzjErpIdMap = orgYzjErpIdMap;
	}

	public Map<String, String> getOrgDepErpIdMap() {
		return orgDepErpIdMap;
	}

	public void setOrgDepErpIdMap(Map<String, String> orgDepErpIdMap) {
		this.orgDepErpIdMap = orgDepErpIdMap;
	}

	public Map<String, Long> getUserYzjErpIdMap() {
		return userYzjErpIdMap;
	}

	public void setUserYzjErpIdMap(Map<String, Long> userYzjErpIdMap) {
		this.userYzjErpIdMap = userYzjErpIdMap;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * Returns the map that was set, which in handleImportYzjData is the caller's basMap, so
	 * entries written here reach the caller's results.
	 */
	public Map<String, String> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}

}
