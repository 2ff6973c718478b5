/*
 * Runs tenant-provisioning steps against a tenant's ERP database. Each public entry takes a string
 * parameter map, passes it to ErpDataSource to reach the database, and returns a JSON string with
 * an errorcode and a description. Reads go through ErpDataSource.getErpRs with a lambda that keeps
 * the value from the last row read. Writes are gathered as SQL strings in a list and run by
 * ErpDataSource.execErpDBSQL. The parameter, time-zone, super-admin and root-org steps first check
 * whether a fixed row exists and then emit INSERT or UPDATE, so calling them again updates those
 * rows rather than adding new ones.
 */
package kd.bas.tenant.actions;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bas.tenant.model.OrgViewTypeEnum;
import kd.bas.tenant.model.SyncParam;
import kd.bas.tenant.model.UserModel;
import kd.bas.tenant.model.YzjOrg;
import kd.bas.tenant.utils.SQLUtils;
import kd.bas.tenant.utils.Utils;
import kd.bos.ksql.util.StringUtil;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds only static entry points, so no state is shared between calls except the logger and the
 * class monitor that initLanguage locks.
 */
public class OpenTenant {
    private static final Logger LOGGER = Logger.getLogger(OpenTenant.class);

    public static String importYzjData4TenantMgr(
            Map<String, String> baseMap) {
        // The handler reports its outcome through the same map, because errorCode and msg are read
        // back from baseMap after this call.
        YzjActionNew.handleImportYzjData(baseMap);
        // If errorCode is missing or not numeric, Integer.parseInt throws here.
        return Utils.generateResultMsg(Integer.parseInt(baseMap.get("errorCode")), baseMap.get("msg"));
    }

    /**
     * This one-argument public method delegates to handleOpenTenantParams. The private
     * two-argument setSysParams further down is a separate overload that builds the
     * system-parameter SQL.
     */
    public static String setSysParams(Map<String, String> paramMap) {
        String reJSON = "{\"errorcode\":0,\"description\":\"成功设置租户开通参数。\"}";
        try {
            reJSON = handleOpenTenantParams(paramMap);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return reJSON;
    }

    /**
     * Collects SQL from the three setters into one list, in the order parameters, time zone,
     * languages, and runs it in a single execErpDBSQL call. Nothing is written unless all three
     * setters return without throwing, and any exception gives errorcode 6.
     */
    private static String handleOpenTenantParams(Map<String, String> paramMap) {
        String reJSON = "{\"errorcode\":0,\"description\":\"成功设置租户开通参数。\"}";
        try {
            List<String> lstOrgSQL = new ArrayList<>();
            setSysParams(paramMap, lstOrgSQL);
            setSysTimezone(paramMap, lstOrgSQL);
            setEnableLanguage(paramMap, lstOrgSQL);
            ErpDataSource.execErpDBSQL(paramMap, lstOrgSQL);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            reJSON = "{\"errorcode\":6,\"description\":\"租户开通时设置系统参数错误。\"}";
        }
        return reJSON;
    }

    /**
     * 转义SQL字符串字面量中的单引号，null 作空串处理
     */
    private static String escapeSqlValue(String value) {
        // For example, O'Neil becomes O''Neil, so the text stays inside the surrounding
        // single-quoted SQL literal.
        return StringUtils.replace(StringUtils.defaultString(value), "'", "''");
    }

    /**
     * Turns the semicolon-separated languagelist into two statements: one that disables every row
     * of t_int_language, followed by one that enables only the listed numbers.
     */
    private static void setEnableLanguage(Map<String, String> paramMap, List<String> lstOrgSQL) {
        String languagelist = paramMap.get("languagelist");
        if (StringUtils.isBlank(languagelist)) {
            return;
        }
        // split drops trailing empty strings, so "a;;" gives [a] but "a;;b" gives [a, "", b].
        // Blank entries are then skipped in the loop.
        String[] languageArray = languagelist.split(";");
        // Input such as ";;" is not blank but splits to an empty array, so no SQL is added.
        if (languageArray.length == 0) {
            return;
        }
        String disableAllLanSql = "UPDATE t_int_language set fenable = '0'";
        lstOrgSQL.add(disableAllLanSql);
        StringBuilder lanNumberList = new StringBuilder();
        boolean isFirst = true;
        for (String lan : languageArray) {
            if (!StringUtils.isBlank(lan)) {
                // Double quotes are removed before escaping, so an entry written as "zh_CN" with
                // quotes still ends up as 'zh_CN' in the IN list.
                lan = escapeSqlValue(lan.replaceAll("\"", ""));
                if (isFirst) {
                    isFirst = false;
                    lanNumberList.append(String.format("'%s'", lan));
                } else {
                    lanNumberList.append(String.format(",'%s'", lan));
                }
            }
        }
        // When every entry was blank, the disable statement just added is the last element of the
        // list. Removing it keeps all languages unchanged instead of disabling every one.
        if (lanNumberList.length() == 0) {
            lstOrgSQL.remove(lstOrgSQL.size() - 1);
            return;
        }
        LOGGER.info("设置启用语言类型：" + lanNumberList);
        // For languagelist zh_CN;en_US this gives ... where fnumber in('zh_CN','en_US').
        String updateLanSql = "UPDATE t_int_language set fenable = '1' where fnumber in(" + lanNumberList + ")";
        lstOrgSQL.add(updateLanSql);
    }

    /**
     * Points the system time-zone row at the t_int_timezone row whose FNUMBER equals the timezone
     * parameter. A null parameter is looked up as the empty string.
     */
    private static void setSysTimezone(Map<String, String> paramMap, List<String> lstOrgSQL) throws Exception {
        String timezone = paramMap.get("timezone");
        LOGGER.info("系统时区：" + timezone);
        String sysTimezoneSql = "SELECT fid, FTIMEZONEID from T_INT_SysTimeZone";
        // Returns 0 for a null result set, for no rows, or for a stored FTIMEZONEID of 0. All
        // three cases are treated as "no system row yet".
        Long sysTimezoneID = ErpDataSource.getErpRs(paramMap, sysTimezoneSql, rs -> {
            long timezoneID = 0L;
            if (rs == null) {
                return timezoneID;
            }
            while (rs.next()) {
                timezoneID = rs.getLong("FTIMEZONEID");
            }
            return timezoneID;
        });
        boolean isNeedInsertSysTZ = false;
        if (Objects.isNull(sysTimezoneID) || sysTimezoneID == 0L) {
            isNeedInsertSysTZ = true;
        }
        String timezoneSql = String.format("SELECT fid from t_int_timezone where FNUMBER = '%s'", escapeSqlValue(timezone));
        Long timezoneID = ErpDataSource.getErpRs(paramMap, timezoneSql, rs -> {
            long timezoneID1 = 0L;
            if (rs == null) {
                return timezoneID1;
            }
            while (rs.next()) {
                timezoneID1 = rs.getLong("fid");
            }
            return timezoneID1;
        });
        // An unknown or missing time-zone number adds no SQL, so the current system time zone
        // stays as it is.
        if (Objects.isNull(timezoneID) || timezoneID == 0L) {
            return;
        }
        if (isNeedInsertSysTZ) {
            LOGGER.info("新增系统时区，ID：" + timezoneID);
            // The new system row always gets fid 1.
            String insertSql = "INSERT into T_INT_SysTimeZone(fid, FTIMEZONEID) VALUES(1, " + timezoneID + ")";
            lstOrgSQL.add(insertSql);
        } else {
            LOGGER.info("更新系统时区，ID：" + timezoneID);
            // The update has no WHERE clause, so every row of T_INT_SysTimeZone receives the new
            // id.
            String updateSql = "UPDATE T_INT_SysTimeZone set FTIMEZONEID = " + timezoneID + "";
            lstOrgSQL.add(updateSql);
        }
    }

    /**
     * Merges three keys into the JSON stored in FDATA of the base system-parameter row for org
     * 100000. Keys already present in that JSON are kept.
     */
    private static void setSysParams(Map<String, String> paramMap, List<String> lstOrgSQL) throws Exception {
        String commonParamsSql = "SELECT FDATA from t_bas_sysparameter where FSUBSYSTEM = 'application/SYS/base' and FORGID = 100000 ";
        String commonParams = ErpDataSource.getErpRs(paramMap, commonParamsSql, rs -> {
            String commonParams1 = null;
            if (rs == null) {
                return null;
            }
            while (rs.next()) {
                commonParams1 = rs.getString("FDATA");
            }
            return commonParams1;
        });
        boolean isNeedInsertParams = false;
        Map<String, String> comParamsMap;
        // With no stored JSON, the map starts with only the _Type_ marker and an INSERT is emitted
        // instead of an UPDATE.
        if (StringUtil.isEmpty(commonParams)) {
            isNeedInsertParams = true;
            comParamsMap = new HashMap<>();
            comParamsMap.put("_Type_", "bos_publicparametertpl");
        } else {
            comParamsMap = JSONObject.parseObject(commonParams, HashMap.class);
        }
        String isyzjenable = paramMap.get("isyzjenable");
        String yzjurl = paramMap.get("yzjurl");
        // A blank yzjurl falls back to a fixed default address.
        if (StringUtils.isBlank(yzjurl)) {
            yzjurl = "https://www.yunzhijia.com";
        }
        String tenantmgrurl = paramMap.get("tenantmgrurl");

        // isyzjenable and tenantmgrurl are stored as given, even when null. By default fastjson's
        // toJSONString leaves out null map values, so a null here removes that key from the saved
        // JSON.
        comParamsMap.put("isyunzhijiaenable", isyzjenable);
        comParamsMap.put("yzjurl", yzjurl);
        comParamsMap.put("tenantmgrurl", tenantmgrurl);
        commonParams = JSONObject.toJSONString(comParamsMap);
        LOGGER.info("设置是否启用云之家，云之家地址参数：" + commonParams);
        if (isNeedInsertParams) {
            String insertSql = "INSERT INTO t_bas_sysparameter(FORGID, FVIEWTYPEID, FACCTBOOKID, FSUBSYSTEM, FDATA, FLOCKFIELDS) VALUES ('100000', '15', '0', 'application/SYS/base', '"
                    + escapeSqlValue(commonParams) + "', NULL)";
            lstOrgSQL.add(insertSql);
        } else {
            String updateSql = "UPDATE t_bas_sysparameter set FDATA = '" + escapeSqlValue(commonParams)
                    + "' where FSUBSYSTEM = 'application/SYS/base' and FORGID = 100000 ";
            lstOrgSQL.add(updateSql);
        }
    }

    /**
     * Makes sure user 1 carries the given phone and email. If the user is absent, it is created
     * through SyncUserAction.saveSuperAdmin. Otherwise users 1 and 10 are updated and user 1 gets
     * the super-administrator avatar.
     */
    public static String setSuperAdmin(Map<String, String> paramMap) {
        String phone = paramMap.get("phone");
        String email = paramMap.get("email");

        String reJSON = "{\"errorcode\":0,\"description\":\"成功设置超级管理员。\"}";
        try {
            List<String> lstOrgSQL = new ArrayList<>();

            String superAdminSql = "SELECT fid from t_sec_user where fid = 1";
            Long superAdmimeID = ErpDataSource.getErpRs(paramMap, superAdminSql, rs -> {
                long userID = 0L;
                if (rs == null) {
                    return userID;
                }
                while (rs.next()) {
                    userID = rs.getLong("fid");
                }
                return userID;
            });
            boolean isNeedInsertSuperAdmin = false;
            if (Objects.isNull(superAdmimeID) || superAdmimeID == 0L) {
                isNeedInsertSuperAdmin = true;
            }
            if (isNeedInsertSuperAdmin) {
                SyncParam syncParam = new SyncParam();
                syncParam.setParamMap(paramMap);
                UserModel admin = new UserModel();
                admin.setPhone(phone);
                admin.setEmail(email);
                syncParam.setAdmin(admin);
                // On this path saveSuperAdmin writes the user itself, so lstOrgSQL ends up holding
                // only the two password statements added below.
                SyncUserAction.saveSuperAdmin(syncParam);
            } else {
                String updateSql = " UPDATE t_sec_user set FPHONE = '" + escapeSqlValue(phone) + "', FEMAIL = '" + escapeSqlValue(email)
                        + "' where fid = 1 ";
                lstOrgSQL.add(updateSql);

                String updateCosmic = "UPDATE t_sec_user set FPHONE = '" + escapeSqlValue(phone) + "', FEMAIL = '" + escapeSqlValue(email)
                        + "' where fid = 10 ";
                lstOrgSQL.add(updateCosmic);

                String updateIcon = String.format(
                        " UPDATE t_sec_user set FAVATAR = '%s' where fid = 1",
                        "/icons/pc/other/superAdministrators_38_38.png");
                lstOrgSQL.add(updateIcon);
            }
            // These two statements run on both paths. They set a missing password effective date
            // to the database's current time and give users with no password strategy (0 or null)
            // a fixed strategy id.
            lstOrgSQL.add(" UPDATE T_SEC_User_U set FPswEffectiveDate = NOW() where FPswEffectiveDate is null");
            lstOrgSQL.add(String.format(
                    " UPDATE T_SEC_User_U set fpswstrategyid = %s where fpswstrategyid = 0 or fpswstrategyid is null",
                    "338333884850648064"));
            // Failure here, in the lookup, or in saveSuperAdmin gives errorcode 6.
            ErpDataSource.execErpDBSQL(paramMap, lstOrgSQL);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            reJSON = "{\"errorcode\":6,\"description\":\"设置超级管理员信息失败。\"}";
        }
        return reJSON;
    }

    /**
     * 设置根组织
     *
     * @param paramMap 根组织参数映射集合
     * @return 设置根组织的结果
     */
    public static String setRootOrg(Map<String, String> paramMap) {
        // A non-blank result from initViewSchema is an error, so the root org is never created
        // when the view schemas could not be written.
        String reJSON = initViewSchema(paramMap);
        if (StringUtils.isNotBlank(reJSON)) {
            return reJSON;
        }

        reJSON = initRootOrg(paramMap);
        // initRootOrg returns an empty string on success, which is replaced here by the success
        // message.
        if (StringUtils.isBlank(reJSON)) {
            reJSON = "{\"errorcode\":0,\"description\":\"成功设置根组织。\"}";
        }
        return reJSON;
    }

    /**
     * Inserts a t_org_viewschema row for each OrgViewTypeEnum constant whose id is not stored yet.
     * Returns an empty string on success and errorcode 1 on failure.
     */
    private static String initViewSchema(Map<String, String> paramMap) {
        String reJSON = "";
        String localeId = "zh_CN";
        OrgViewTypeEnum[] viewTypeEnums = OrgViewTypeEnum.values();
        int viewTypeCount = viewTypeEnums.length;

        List<String> viewIds = new ArrayList<>(viewTypeCount);
        for (OrgViewTypeEnum orgView : viewTypeEnums) {
            viewIds.add(String.valueOf(orgView.getId()));
        }
        try {
            String viewIdStr = String.join(",", viewIds);
            // For enum ids 1 and 2 this reads: select fid from t_org_viewschema where fid in
            // (1,2).
            String selectViewSql = String.format("select fid from t_org_viewschema where fid in (%s)", viewIdStr);
            List<Long> currentViewIds = ErpDataSource.getErpRs(paramMap, selectViewSql, rs -> {
                List<Long> ids = new ArrayList<>(viewTypeCount);
                if (rs == null) {
                    return ids;
                }
                while (rs.next()) {
                    ids.add(rs.getLong("fid"));
                }
                return ids;
            });
            // A null from getErpRs is treated as success, and nothing is inserted.
            if (Objects.isNull(currentViewIds)) {
                return reJSON;
            }
            List<String> sqlList = new ArrayList<>();
            for (OrgViewTypeEnum orgView : viewTypeEnums) {
                long id = orgView.getId();
                // The long id is autoboxed to Long, so contains compares it by value against the
                // Long values read from fid.
                if (currentViewIds.contains(id)) {
                    continue;
                }
                String name = orgView.getName();
                LOGGER.info(String.format("记录%s组织视图方案信息到数据库", name));
                SQLUtils.genInsertOrgViewSchemaSql(sqlList, id, name, localeId);
            }
            // When every view already exists, an empty list is passed to execErpDBSQL.
            ErpDataSource.execErpDBSQL(paramMap, sqlList);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            reJSON = "{\"errorcode\":1,\"description\":\"执行生成组织视图类型的SQL失败。\"}";
        }
        return reJSON;
    }

    /**
     * Creates org 100000 together with one structure row per view type when it is missing. When it
     * exists, only its structure row is flagged as control unit and statistics summary. Returns an
     * empty string on success.
     */
    private static String initRootOrg(Map<String, String> paramMap) {
        String reJSON = "";
        String rootOrgSql = "SELECT fid from t_org_org where fid = 100000";
        try {
            Long rootOrgID = ErpDataSource.getErpRs(paramMap, rootOrgSql, rs -> {
                long rootOrgID1 = 0L;
                if (rs == null) {
                    return rootOrgID1;
                }
                while (rs.next()) {
                    rootOrgID1 = rs.getLong("fid");
                }
                return rootOrgID1;
            });
            boolean isNeedInsertRootOrg = false;
            if (Objects.isNull(rootOrgID) || rootOrgID == 0L) {
                isNeedInsertRootOrg = true;
            }
            if (isNeedInsertRootOrg) {
                String name = paramMap.get("name");
                // Only the insert path needs a name. A blank name returns errorcode 1 before any
                // SQL runs.
                if (StringUtils.isBlank(name)) {
                    return Utils.generateResultMsg(1, "初始化根组织失败：名称不能为空");
                }
                String number = paramMap.get("number");
                if (StringUtils.isBlank(number)) {
                    number = Integer.toString(100000);
                }
                List<String> lstOrgSQL = new ArrayList<>();
                String localeId = "zh_CN";
                YzjOrg org = new YzjOrg();
                org.setId("");
                org.setName(name);
                org.setNumber(number);

                SQLUtils.genInsertRootOrgSql(lstOrgSQL, org, "zh_CN");
                for (OrgViewTypeEnum orgView : OrgViewTypeEnum.values()) {
                    SQLUtils.genInsertOrgStructureSql(lstOrgSQL, org, 100000L, orgView.getId(), localeId);
                }
                // The org and structure statements run first. The name, control-unit and duty
                // statements follow as three further separate execErpDBSQL calls.
                ErpDataSource.execErpDBSQL(paramMap, lstOrgSQL);

                List<String> lstOrgNameSQL = new ArrayList<>();
                SQLUtils.genInsertRootOrgStructureNameSql(lstOrgNameSQL, "zh_CN");
                ErpDataSource.execErpDBSQL(paramMap, lstOrgNameSQL);
                ErpDataSource.execErpDBSQL(paramMap, SQLUtils.genUpdateCtrlUnitSQL());
                ErpDataSource.execErpDBSQL(paramMap, Collections.singletonList(SQLUtils.genUpdateRootOrgDutySQL()));
            } else {
                List<String> lstOrgSQL = new ArrayList<>();
                lstOrgSQL.add(" update t_org_structure set FISCTRLUNIT = '1', FISSTATSUM = '1' where forgid = 100000");
                ErpDataSource.execErpDBSQL(paramMap, lstOrgSQL);
            }
            // This update runs on both paths with the extra false argument. If it fails, the
            // exception is only logged, so the overall result stays successful.
            try {
                // Sets ftreetypeid to the largest t_org_bizlist fid whose fnumber matches the
                // view's ftreetype, or to 0 when nothing matches. It only touches rows that are
                // still 0.
                List<String> sqlList = Collections.singletonList(
                "UPDATE t_org_viewschema SET ftreetypeid = "
                +"CASE WHEN "
                +"(SELECT max(t.fid) FROM t_org_bizlist t WHERE fnumber = t_org_viewschema.ftreetype) "
                +"IS NULL THEN 0 ELSE "
                +"(SELECT max(t.fid) FROM t_org_bizlist t WHERE fnumber = t_org_viewschema.ftreetype) "
                +"END "
                +"WHERE ftreetypeid = 0;"
                );
                ErpDataSource.execErpDBSQL(paramMap, sqlList,false);
            } catch (Exception ex) {
                LOGGER.info(ex.getMessage());
                LOGGER.info("尝试执行更新根组织SQL文件抛出异常，若当前苍穹环境版本较低（5.0以下），则无需执行。");
            }
        } catch (Exception e) {
            // Any failure in the lookup or the main statements gives errorcode 1.
            reJSON = "{\"errorcode\":1,\"description\":\"执行生成根组织的SQL失败。\"}";
            LOGGER.error(reJSON);
            LOGGER.error(e.getMessage());
        }
        return reJSON;
    }

    /**
     * Replaces the contents of T_INT_EnabledLanguage with the entries of the languageList JSON
     * array. The method is synchronized on the class, so within this JVM two calls cannot
     * interleave their delete and inserts.
     */
    public synchronized static String initLanguage(Map<String, String> paramMap) {
        // The key here is languageList, while setEnableLanguage reads languagelist.
        JSONArray languageList = JSONArray.parseArray(paramMap.get("languageList"));
        if (languageList == null || languageList.isEmpty()) {
            return Utils.generateResultMsg(1, "初始化语言数据失败：数据不能为空");
        }
        String reJSON = "{\"errorcode\":0,\"description\":\"成功执行初始化语言表数据。\"}";
        try {
            // This pass only validates and discards the parsed values. An element that is not a
            // JSON object also fails here, through the cast.
            for (Object o : languageList) {
                Long.parseLong(StringUtils.trim(((JSONObject) o).getString("ID")));
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return "{\"errorcode\":6,\"description\":\"初始化语言表错误。\"}";
        }
        try {
            // If the delete fails, the method returns errorcode 0 with the error text appended and
            // skips the inserts.
            ErpDataSource.execErpDBSQL(paramMap, Collections.singletonList("delete from T_INT_EnabledLanguage"));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return "{\"errorcode\":0,\"description\":\"成功执行初始化语言表数据。忽略了错误：" + e.getMessage() + "\"}";
        }
        try {
            List<String> lstOrgSQL = new ArrayList<>(languageList.size());
            List<String> existIds = new ArrayList<>(languageList.size());
            for (Object o : languageList) {
                JSONObject language = (JSONObject) o;
                // IDs are trimmed and normalized through Long, so " 007 " becomes "7" and counts
                // as a duplicate of "7". A missing or non-numeric ID is rejected before the table
                // is cleared.
                final String langId = String.valueOf(Long.parseLong(StringUtils.trim(language.getString("ID"))));
                // Only the first entry for each normalized ID is inserted.
                if (existIds.contains(langId)) {
                    continue;
                }
                final String isDefault;
                // Any ISDEFAULT other than the string "1", including null, is stored as "0".
                if ("1".equals(language.getString("ISDEFAULT"))) {
                    isDefault = "1";
                } else {
                    isDefault = "0";
                }
                // For ID 7 and NUMBER zh_CN the statement starts VALUES (7,7, 'zh_CN', ... A null
                // NUMBER, NAME or DESCRIPTION is written as ''.
                String insertSqlLanguage = "INSERT INTO T_INT_EnabledLanguage (FID,FMASTERID, FNUMBER, FISDEFAULT, FName, FDescription) VALUES (" + langId + "," + langId + ", '"
                        + escapeSqlValue(language.getString("NUMBER")) + "', '" + isDefault + "', '" + escapeSqlValue(language.getString("NAME")) + "', '"
                        + escapeSqlValue(language.getString("DESCRIPTION")) + "')";
                lstOrgSQL.add(insertSqlLanguage);
                existIds.add(langId);
            }
            // The delete has already run by this point. If this batch fails, the method returns
            // errorcode 6 with the table left however that failed batch left it.
            ErpDataSource.execErpDBSQL(paramMap, lstOrgSQL);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            reJSON = "{\"errorcode\":6,\"description\":\"初始化语言表错误。\"}";
        }

        return reJSON;
    }
}
