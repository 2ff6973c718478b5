/*
 * Rebuilds the user tables of the target database from the person, part-time job, org admin and
 * superior lists returned by an IYzjService. start drives the whole run. It reads the existing
 * open-id-to-id pairs before initialize deletes the user and position rows, so returning persons
 * keep their ids. It then writes built-in accounts, persons with main positions, default
 * passwords, part-time positions, in-charge flags, director and view rows, superiors and org
 * structure ids. The steps share the id maps held by SyncParam and the static userId and
 * positionId counters, so they depend on running in the order start uses.
 */
package kd.bas.tenant.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bas.tenant.model.SyncParam;
import kd.bas.tenant.model.UserModel;
import kd.bas.tenant.model.YzjOrgAdmin;
import kd.bas.tenant.model.YzjPartJob;
import kd.bas.tenant.model.YzjPerson;
import kd.bas.tenant.model.YzjPersonSuperior;
import kd.bas.tenant.service.YzjServiceFactory;
import kd.bas.tenant.service.interfaces.IYzjService;
import kd.bas.tenant.utils.CultureInfoUtils;
import kd.bos.lang.HZPinyin;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SyncUserAction {

	private static final Logger LOGGER = Logger.getLogger(SyncUserAction.class);

	/**
	 * Next candidate id for persons without a previous id; being static and only ever incremented,
	 * it keeps counting across calls to start within one JVM.
	 */
	private static long userId = 100001;
	/**
	 * Next FENTRYID for position rows, shared by main and part-time positions and also used as
	 * FPKID of the matching localized row.
	 */
	private static long positionId = 1;

	public static String start(SyncParam syncParam) throws Exception {

		String msg = "";

		IYzjService service = YzjServiceFactory.getService(syncParam);

		List<YzjPerson> userList = service.getAllUser();
		int count = userList.size();
		// An empty person list ends the run before any table is cleared and returns the error
		// text; a completed run returns the empty string.
		if (count == 0) {
			msg = "获取云之家人员信息失败";
			LOGGER.error(msg);
			return msg;
		} else {
			LOGGER.info(String.format("云之家人员总数：%s", count));
		}
		List<YzjPartJob> partJobList = service.getAllUserPartJob();
		List<YzjOrgAdmin> adminList = service.getAllOrgAdmin();

		// Has to be read before initialize empties t_SEC_User, otherwise every person would be
		// given a new id.
		Map<String, Long> oldIdMap = getOldIdMap(syncParam);

		initialize(syncParam);

		// Order matters: saveUser fills the open-id map that savePartJob and saveAdmin read, and
		// recordDirector copies the in-charge flags that saveAdmin sets.
		saveSuperAdmin(syncParam);
		saveUser(syncParam, userList, oldIdMap);
		saveDefaultPsd(syncParam);
		savePartJob(syncParam, partJobList);
		saveAdmin(syncParam, adminList);
		recordDirector(syncParam);
		updateSuperior(service, syncParam);
		updatePositionOrgStructrure(syncParam);

		return msg;
	}

	/**
	 * Maps fopenid to fid for current users, skipping fid 1 and blank open ids; a null result set
	 * gives an empty map, and for a repeated open id the last row read wins.
	 */
	private static Map<String, Long> getOldIdMap(SyncParam syncParam) throws Exception {
		String sql = "select fid,fopenid,fphone from t_sec_user";
		return ErpDataSource.getErpRs(syncParam.getParamMap(), sql, rs -> {
			Map<String, Long> idMap = new HashMap<>();
			if (rs == null)
				return idMap;
			while (rs.next()) {
				long id = rs.getLong("fid");
				if (id == 1)
					continue;
				String openId = rs.getString("fopenid");
				if (StringUtils.isNotBlank(openId))
					idMap.put(openId, id);

			}
			return idMap;
		});
	}

	/**
	 * From t_sec_user_u only the built-in ids 1, 2, 3 and 10 are removed, so password rows of
	 * synced persons survive the rebuild.
	 */
	private static void initialize(SyncParam syncParam) throws Exception {
		LOGGER.info("清空人员信息相关数据表");
		List<String> sqlList = new ArrayList<>();
		sqlList.add("delete from t_SEC_User;");
		sqlList.add("delete from t_SEC_User_L;");
		sqlList.add("delete from t_SEC_UserPosition;");
		sqlList.add("delete from t_SEC_UserPosition_L;");
		sqlList.add("delete from t_sec_user_u where fid in (1,2,3,10)");

		ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
	}

	/**
	 * Writes the built-in accounts with fixed ids 10, 1, 2 and 3; only ids 10 and 1 take the
	 * admin's phone and email, which stay empty when syncParam has no admin.
	 */
	public static void saveSuperAdmin(SyncParam syncParam) throws Exception {
		List<String> sqlList = new ArrayList<>();
		UserModel admin = syncParam.getAdmin();
		String phone = "";
		String email = "";
		if (admin != null) {
			phone = admin.getPhone();
			email = admin.getEmail();
		}
		UserModel user = new UserModel(10L, "cosmic", "cosmic", phone, email, " ");
		genAdminSql(sqlList, user);
		user = new UserModel(1L, "administrator", "administrator", phone, email,
				"/icons/pc/other/superAdministrators_38_38.png");
		genAdminSql(sqlList, user);
		// 审计员
		user = new UserModel(2L, "auditor", "auditor", " ", " ", " ");
		genAdminSql(sqlList, user);
		// 系统安全员
		user = new UserModel(3L, "security", "security", " ", " ", " ");
		genAdminSql(sqlList, user);

		ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);

		// Runs after the execute above because the admin's localized name is copied from the
		// freshly inserted row of user 1.
		setAdministratorPermission(syncParam);
	}

	/**
	 * Adds three statements per account: the user row (type '7', status 'C', end date 2999-12-31,
	 * both pinyin columns set to the name), its zh_CN localized name, and a password row whose
	 * user name is the number.
	 */
	private static void genAdminSql(List<String> sqlList, UserModel user) {
		long id = user.getId();
		String number = user.getNumber();
		String name = user.getName();
		String phone = escapeSql(user.getPhone());
		String email = escapeSql(user.getEmail());
		String headSculpture = user.getHeadSculpture();

		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_SEC_User(");
		sql.append(" FID,FMASTERID,FNumber,FEID,FTID,FUID,FOPENID,FPhone,FEmail,FUserType,FGENDER,FIDCARD");
		sql.append(" ,FStatus,fenable,fcreatorid,fcreatetime,fmodifierid,fmodifytime,FAVATAR,FHEADSCULPTURE");
		sql.append(" ,FSimplePinyin,ffullpinyin,fstartdate,fenddate");
		sql.append(" ) values(");
		sql.append(String.format(" %s,%s,'%s',0,0,0,' ','%s','%s','7',' ',' '", id, id, number, phone, email));
		sql.append(String.format(",'C','1',1,CURDATE(),1,CURDATE(),'%s','%s'", headSculpture, headSculpture));
		sql.append(String.format(",'%s','%s',CURDATE(),%s", name, name, "{ts'2999-12-31 00:00:00'}"));
		sql.append(") ");

		sqlList.add(sql.toString());

		sql = new StringBuilder();
		sql.append(" insert into t_SEC_User_L(FPKID,FID,FLOCALEID,FTRUENAME,FCOMMENT)");
		sql.append(String.format(" values(%s,%s,'zh_CN','%s',' ')", id, id, name));
		sqlList.add(sql.toString());

		// Uses the same password value and strategy id that saveDefaultPsd gives new persons.
		String pwSql = "insert into t_sec_user_u (FID,FUSERNAME,FPASSWORD,FISACTIVED,FISREGISTED,FPSWEFFECTIVEDATE,FPSWSTRATEGYID) values (%s,'%s','%s','1','1',CURDATE(),'%s')";
		pwSql = String.format(pwSql, id, number,
				"438e8a847c883d7e5ed0c713e7538147cc8f9e62893a7fbbadfe3c9dc23c5c5d07ecdb0ac317fbec0373a58a098c501be67ca956f695542726bbd4fbb9421cf05789a40f52a166c3689fd18030da3017",
				"338333884850648064");
		sqlList.add(pwSql);
	}

	/**
	 * Each person adds a user row, a localized row and, when the org is known, two position rows;
	 * the open id to id pair goes into syncParam's map for the later steps.
	 */
	private static void saveUser(SyncParam syncParam, List<YzjPerson> userList, Map<String, Long> oldIdMap)
			throws Exception {
		LOGGER.info("记录人员信息到数据库");
		List<String> sqlList = new ArrayList<>(16);

		Map<String, Long> userYzjErpIdMap = syncParam.getUserYzjErpIdMap();
		Map<String, String> orgYzjErpIdMap = syncParam.getOrgYzjErpIdMap();
		String eid = syncParam.getEid();
		String localeId = syncParam.getLocaleId();

		List<Long> usedIds = new ArrayList<>();
		for (YzjPerson user : userList) {
			long fid = getUserId(user, oldIdMap, usedIds);
			String number = user.getJobNo();
			// A blank job number or uid falls back to the id as text, e.g. fid 100001 gives
			// "100001".
			if (StringUtils.isBlank(number))
				number = Long.toString(fid);

			String uId = user.getUid();
			if (StringUtils.isBlank(uId))
				uId = Long.toString(fid);

			String name = user.getName();
			// A person named exactly "administrator" gets "_" plus the uid appended, e.g. uid "u7"
			// gives "administrator_u7", so the name differs from the built-in account.
			if ("administrator".equals(name))
				name = name + "_" + uId;

			// Pinyin longer than the column limits (50 for initials, 100 for the full spelling) is
			// replaced by a single space rather than cut.
			String simplePinyin = HZPinyin.getFirstSpell(name);
			if (simplePinyin.length() > 50)
				simplePinyin = " ";
			String fullPinyin = HZPinyin.getFullSpell(name, "");
			if (fullPinyin.length() > 100)
				fullPinyin = " ";
			String phone = user.getPhone();

			String birthday = user.getBirthday();
			String fields = "FID,FMASTERID,FEID,FTID,FUID,FOpenId,FNumber,FPhone,FEmail,FGender,FAvatar,FIDCard,FUserType,FStatus,fenable,fcreatorid,fcreatetime,fmodifierid,fmodifytime,FSimplePinyin,ffullpinyin, fstartdate,fenddate";
			// Fixed values: FUserType 1, status 'C', enabled, creator and modifier id 1, end date
			// 2999-12-31.
			String values = "%s,%s,%s,%s,'%s','%s','%s','%s','%s','%s','%s',' ',1,'C','1',%s,CURDATE(),%s,CURDATE(),'%s','%s',CURDATE(),%s";
			// The fbirthday column is added only for a non-blank birthday, which is wrapped as a
			// {ts'... 00:00:00'} literal and so has to be a date in yyyy-mm-dd form.
			if (StringUtils.isBlank(birthday)) {
				sqlList.add(String.format("insert into t_SEC_User(" + fields + ") values(" + values + ");",
						fid, fid, eid, eid, escapeSql(uId), escapeSql(user.getOpenId()), escapeSql(number), escapeSql(phone),
						escapeSql(user.getEmail()), escapeSql(String.valueOf(user.getGender())),
						StringUtils.isBlank(user.getPhotoUrl()) ? "" : escapeSql(user.getPhotoUrl() + "&spec=80"),
						1, 1, escapeSql(simplePinyin), escapeSql(fullPinyin), "{ts'2999-12-31 00:00:00'}"));
			} else {
				sqlList.add(
						String.format("insert into t_SEC_User(" + fields + ",fbirthday) values(" + values + ",%s);",
								fid, fid, eid, eid, escapeSql(uId), escapeSql(user.getOpenId()), escapeSql(number),
								escapeSql(phone), escapeSql(user.getEmail()), escapeSql(String.valueOf(user.getGender())),
								StringUtils.isBlank(user.getPhotoUrl()) ? "" : escapeSql(user.getPhotoUrl() + "&spec=80"),
								1, 1, escapeSql(simplePinyin), escapeSql(fullPinyin), "{ts'2999-12-31 00:00:00'}",
								String.format("{ts'%s 00:00:00'}", escapeSql(birthday))));
			}
			sqlList.add(String.format(
					"insert into t_SEC_User_L(FPKID,FID,FLOCALEID,FTRUENAME,FCOMMENT)  values('%s','%s','%s','%s',' ');",
					fid, fid, localeId, escapeSql(name)));
			// The main position always gets seq 1 and is not marked part-time.
			genUserPositionSql(sqlList, orgYzjErpIdMap, fid, user.getOrgId(), user.getJobTitle(), 1, false);
			userYzjErpIdMap.put(user.getOpenId(), fid);

			// Statements are sent in batches once the list passes 1000 entries; the remainder runs
			// after the loop.
			if (sqlList.size() > 1000) {
				ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
				sqlList.clear();
			}
		}

		ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
	}

	// doubles single quotes so a value can sit inside an SQL string literal; null gives an empty value
	private static String escapeSql(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	/**
	 * 获取用户ID
	 * 
	 * @param user
	 * @param oldIdMap-key：user.fopenid，value：user.fid
	 * @return
	 */
	private static long getUserId(YzjPerson user, Map<String, Long> oldIdMap, List<Long> usedIds) {

		// Prefers the previous id; otherwise it takes the next counter value if neither this run
		// nor an existing user holds it. The counter advances even when the value is rejected,
		// e.g. if 100002 belongs to an old user, the next new person reaches 100002, gets a random
		// id, and the one after gets 100003.
		String key = user.getOpenId();
		Long id = oldIdMap.get(key);
		if (Objects.isNull(id)) {
			long newId = userId++;
			if (!usedIds.contains(newId) && !oldIdMap.containsValue(newId)) {
				id = newId;
			}
		}

		// Any missing, zero or already used id, including a second person with the same open id,
		// is replaced by the absolute value of a random UUID's low 64 bits.
		if (Objects.isNull(id) || id == 0 || usedIds.contains(id)) {
			id = Math.abs(UUID.randomUUID().getLeastSignificantBits());
		}
		usedIds.add(id);
		return id;
	}

	/**
	 * 为新增用户记录默认密码，老用户不要修改默认密码
	 * 
	 * @param syncParam
	 */
	private static void saveDefaultPsd(SyncParam syncParam) throws Exception {
		LOGGER.info("记录初始密码到数据库");
		List<String> sqlList = new ArrayList<>(1);
		// Selects only user ids that have no row in t_sec_user_u, so ids whose password rows
		// survived initialize keep them.
		String sql = "insert into t_sec_user_u (fid,fpassword,FPswEffectiveDate,fpswstrategyid ) select fid,'%s',CURDATE(),'%s' from t_sec_user  where fid not in (select fid from t_sec_user_u)";
		sql = String.format(sql,
				"438e8a847c883d7e5ed0c713e7538147cc8f9e62893a7fbbadfe3c9dc23c5c5d07ecdb0ac317fbec0373a58a098c501be67ca956f695542726bbd4fbb9421cf05789a40f52a166c3689fd18030da3017",
				"338333884850648064");
		sqlList.add(sql);
		ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
	}

	/**
	 * Part-time positions of each user are numbered from seq 2 upward in list order, e.g. two part
	 * jobs for one user give seq 2 and 3; open ids that saveUser did not write are skipped.
	 */
	private static void savePartJob(SyncParam syncParam, List<YzjPartJob> partJobList) throws Exception {
		if (partJobList == null || partJobList.isEmpty())
			return;

		LOGGER.info("记录人员兼职信息到数据库");
		List<String> sqlList = new ArrayList<>(16);

		Map<String, Long> userYzjErpIdMap = syncParam.getUserYzjErpIdMap();
		Map<String, String> orgYzjErpIdMap = syncParam.getOrgYzjErpIdMap();
		Map<Long, Integer> seqMap = new HashMap<>(partJobList.size());
		for (YzjPartJob pjob : partJobList) {
			String openId = pjob.getOpenId();
			if (!userYzjErpIdMap.containsKey(openId))
				continue;
			long userId = userYzjErpIdMap.get(openId);

			int seq = 2;
			Integer seqObj = seqMap.get(userId);
			if (Objects.nonNull(seqObj))
				seq = seqObj + 1;
			seqMap.put(userId, seq);

			genUserPositionSql(sqlList, orgYzjErpIdMap, userId, pjob.getOrgId(), pjob.getJobTitle(), seq, true);
		}

		ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
	}

	/**
	 * A blank or unmapped org adds nothing and leaves positionId unchanged. FISINCHARGE always
	 * starts as '0' here and is set later by saveAdmin.
	 */
	private static void genUserPositionSql(List<String> sqlList, Map<String, String> orgYzjErpIdMap, Long userId,
			String yzjOrgId, String position, int seq, boolean isPartJob) {
		if (StringUtils.isBlank(yzjOrgId))
			return;

		String orgId = orgYzjErpIdMap.get(yzjOrgId);
		if (orgId == null)
			return;

		String sql = " insert into t_SEC_UserPosition(FID,FENTRYID,FSEQ,FDPTID,FISINCHARGE,FISPARTJOB,FSTARTDATE,FENDDATE,FENABLE) values(%s,%s,%s,%s,'0','%s',CURDATE(),%s,'1');";
		sqlList.add(String.format(sql, userId, positionId, seq, orgId, isPartJob ? '1' : '0', "{ts'2999-12-31 00:00:00'}"));
		sqlList.add(String.format(
				"insert into t_SEC_UserPosition_L(FPKID,FEntryId,FLocaleID,FPosition) values(%s,%s,'zh_CN','%s');",
				positionId, positionId, escapeSql(position)));
		positionId++;
	}

	/**
	 * Looks the department up in orgDepErpIdMap rather than orgYzjErpIdMap and flags every
	 * position the user holds in that org. Admins with an unknown user or department are skipped,
	 * and a user with no position there matches no row.
	 */
	private static void saveAdmin(SyncParam syncParam, List<YzjOrgAdmin> adminList) throws Exception {
		if (adminList == null || adminList.isEmpty())
			return;

		LOGGER.info("记录人员负责人信息到数据库");
		List<String> sqlList = new ArrayList<>(adminList.size());
		Map<String, Long> userYzjErpIdMap = syncParam.getUserYzjErpIdMap();
		Map<String, String> orgDepErpIdMap = syncParam.getOrgDepErpIdMap();
		for (YzjOrgAdmin orgadmin : adminList) {
			String openId = orgadmin.getOpenId();
			if (!userYzjErpIdMap.containsKey(openId))
				continue;

			String orgId = orgDepErpIdMap.get(orgadmin.getDepartment());
			if (StringUtils.isBlank(orgId))
				continue;
			long userId = userYzjErpIdMap.get(openId);
			sqlList.add(String.format("update t_SEC_UserPosition set FISINCHARGE='1' where FID='%s' and FDPTID='%s' ;",
					userId, orgId));
		}

		ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
	}

	/**
	 * Rebuilds the director table from positions flagged in charge, reusing each position's
	 * FENTRYID as the director FID. It also rebuilds the org view table with one displayed row per
	 * position in view 1. t_sec_director_l is emptied but not refilled here.
	 */
	private static void recordDirector(SyncParam syncParam) throws Exception {
		LOGGER.info("记录组织负责人信息到数据库");
		List<String> sqlList = new ArrayList<>();
		String sql = null;

		sqlList.add("delete from t_sec_director;");
		sqlList.add("delete from t_sec_director_l;");
		// 维护表：t_sec_director
		sql = "insert into t_sec_director (FID,FORGID,FDIRECTORID,FISCHIEF,fstartdate,fenddate) select FENTRYID,FDPTID,FID,'1',fstartdate,fenddate from t_sec_userposition pos where pos.FISINCHARGE = '1'; ";
		sqlList.add(sql);

		sqlList.add("delete from t_sec_userposorgview;");
		sql = "insert into t_sec_userposorgview (FID,FUSERPOSITIONID,FVIEWID,FISDISPLAY) select FENTRYID,FENTRYID,1,'1' from t_sec_userposition;";
		sqlList.add(sql);
		ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
	}

	/**
	 * Recreates admin record 1 for user 1 with a single business entry for org id 100000. The
	 * localized row takes user 1's true name in the default locale id, so it inserts nothing
	 * unless saveSuperAdmin wrote user 1 in that locale.
	 */
	private static void setAdministratorPermission(SyncParam syncParam) throws Exception {
		LOGGER.info("记录系统管理员信息到数据库");
		List<String> lstOrgAdmin = new ArrayList<>();
		String sLocaleID = CultureInfoUtils.getDefaultLCId();
		lstOrgAdmin.add("delete from t_perm_admin where fid = '1';");
		lstOrgAdmin.add("delete from t_perm_admin_L where fid = '1';");
		lstOrgAdmin.add("delete from t_perm_adminbizentry where fid = '1';");
		lstOrgAdmin.add(String.format(
				"INSERT INTO t_perm_admin(fid,FMASTERID,fnumber,fuserid,ftype,fcreatetime,fcreatorid,fmodifytime,fmodifierid,fstatus,fenable,flevel,flongnumber,fisleaf,fparentid) VALUES "
				+ "('1','1','01',%s,'10',CURDATE(),%s,CURDATE(),%s,' ','0','0',' ','0','0');",
				1, 1, 1));
		lstOrgAdmin.add(String.format(
				"INSERT INTO t_perm_admin_l (fpkid,fid,flocaleid,ffullname,fname)  "
				+ "select 'cb9ec1da00002aac',1,t1.flocaleid,' ',t1.ftruename from t_sec_user_l t1 inner join t_sec_user t2 on t1.fid=t2.fid where t2.fid=%s and t1.flocaleid='%s';",
				1, sLocaleID));
		lstOrgAdmin.add(String.format(
				"INSERT INTO t_perm_adminbizentry (fid,fentryid,fbizorgid,fseq) VALUES ('1', '1', %s, '1');", 100000));
		ErpDataSource.execErpDBSQL(syncParam.getParamMap(), lstOrgAdmin);
	}

	/**
	 * Fetches the ids of every person and leader open id with one IN query, then sets the leader's
	 * id as FSUPERIORID on all position rows of the person. Pairs where either side is not found,
	 * or resolves to id 1, are skipped.
	 */
	private static void updateSuperior(IYzjService service, SyncParam syncParam) throws Exception {
		LOGGER.info("更新人员更新直接上级");

		List<YzjPersonSuperior> superiorList = service.getAllUserSuperior();
		if (superiorList == null || superiorList.isEmpty()) {
			LOGGER.debug("云之家未设置人员直接上级");
			return;
		}

		StringBuilder sql = new StringBuilder(" select fid,fopenid from t_sec_user where fopenid in (");
		boolean isFirstTime = true;
		for (YzjPersonSuperior superior : superiorList) {
			String openId = superior.getOpenId();
			String leaderOpenId = superior.getLeaderOpenId();
			// Each pair contributes two quoted values, e.g. two pairs give ('a','b','c','d').
			if (isFirstTime)
				isFirstTime = false;
			else
				sql.append(',');
			sql.append(String.format("'%s'", escapeSql(openId)));
			sql.append(',');
			sql.append(String.format("'%s'", escapeSql(leaderOpenId)));
		}
		sql.append(')');

		Map<String, Long> idMap = ErpDataSource.getErpRs(syncParam.getParamMap(), sql.toString(), rs -> {
			Map<String, Long> idMap1 = new HashMap<>();
			while (rs.next()) {
				long id = rs.getLong("fid");
				if (id == 1)
					continue;
				String openId = rs.getString("fopenid");
				if (StringUtils.isNotBlank(openId))
					idMap1.put(openId, id);
			}
			return idMap1;
		});
		// With no superiors returned, or none of their open ids found, nothing is updated.
		if (Objects.isNull(idMap) || idMap.isEmpty())
			return;

		List<String> updateSuperiorSqlList = new ArrayList<>(superiorList.size());
		String updateSuperiorSql = "update t_sec_userposition set FSUPERIORID = '%s' where fid = '%s'";
		for (YzjPersonSuperior superior : superiorList) {
			String openId = superior.getOpenId();
			String leaderOpenId = superior.getLeaderOpenId();
			if (!idMap.containsKey(openId) || !idMap.containsKey(leaderOpenId))
				continue;
			updateSuperiorSqlList.add(String.format(updateSuperiorSql, idMap.get(leaderOpenId), idMap.get(openId)));
		}
		ErpDataSource.execErpDBSQL(syncParam.getParamMap(), updateSuperiorSqlList);
	}

	/**
	 * 更新人员任职表的组织结构ID
	 * 
	 * @param syncParam
	 * @throws Exception
	 */
	private static void updatePositionOrgStructrure(SyncParam syncParam) throws Exception {
		LOGGER.info("更新人员任职表的组织结构ID到数据库");
		List<String> sqlList = new ArrayList<>();
		// Positions whose FDPTID has no structure in view 1 get a null forgstructureid, because
		// the subquery returns no row.
		String sql = "update t_sec_userposition set forgstructureid = (SELECT FID from t_org_structure where fviewid=1 AND FORGID = t_sec_userposition.FDPTID);";
		sqlList.add(sql);
		ErpDataSource.execErpDBSQL(syncParam.getParamMap(), sqlList);
	}
}
