/*
 * Integration tests that run each OpenTenant action against a freshly created database, loaded
 * from the bundled schema script, and a local YzjServer holding one company, then read the tables
 * back with SQL. setUp builds the database and fills the parameter map pm, and tearDown closes the
 * server and drops the database. Checks go through q, which flattens a query into one pipe-joined
 * string.
 */
package kd.bas.tenant.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bas.tenant.model.SyncParam;
import kd.bas.tenant.service.YzjServiceFactory;
import kd.bas.tenant.service.impl.YzjPrivateCloudService;
import kd.bas.tenant.service.impl.YzjPublicCloudService;
import kd.bas.tenant.service.interfaces.IYzjService;
import kd.bas.tenant.utils.EncryptUtils;
import kd.bas.tenant.utils.TenantSingleton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import yzj.server.YzjServer;

/** Runs the tenant-opening jobs against a fresh MariaDB database (scripts/start-mariadb.sh) and the Yunzhijia replacement. */
class OpenTenantTest {
    /**
     * Server URL with no database; setUp appends each test's database name to form dburl.
     */
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3307/";
    /**
     * Fixture: d0 has children d1 and d3, and d1 has d2; p1 sits in d2 with a part-time post in d3
     * and p2 as leader, p2 heads d1, and p2's name holds an apostrophe the import must keep.
     */
    private static final String COMPANY = "{depts:[{id:'d0',name:'总公司'},{id:'d1',name:'研发部',parentId:'d0'},"
            + "{id:'d2',name:'前端组',parentId:'d1'},{id:'d3',name:'华南分公司',parentId:'d0'}],"
            + "persons:[{openId:'p1',name:'张三',orgId:'d2',jobTitle:'工程师',birthday:'1990-05-01',gender:1},"
            + "{openId:'p2',name:\"O'Neil\",orgId:'d1',jobTitle:'经理',phone:'138'}],"
            + "orgAdmins:[{openId:'p2',orgId:'d1'}],partTimeJobs:[{openId:'p1',orgId:'d3',jobTitle:'顾问'}],"
            + "relations:[{openId:'p1',leaderOpenId:'p2',relationType:'1'}]}";

    /**
     * JUnit makes one instance per test method by default, so each test gets its own database.
     */
    private final String db = "tenant_t" + System.nanoTime();
    private final Map<String, String> pm = new HashMap<>();
    /**
     * The public half goes to the fake server and the private half into pm as Base64, so imports
     * succeed only with this matching pair.
     */
    private final KeyPair keys;
    private YzjServer yzj;
    private Connection conn;

    OpenTenantTest() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @BeforeEach
    void setUp() throws Exception {
        // No catalog yet: the database is created first and only then selected.
        conn = DriverManager.getConnection(SERVER, "mc", "mc");
        run("create database " + db);
        conn.setCatalog(db);
        try (InputStream in = OpenTenant.class.getResourceAsStream("/kd/bas/tenant/erp_mysql.sql")) {
            // Comments are stripped before splitting on semicolons, so the script must keep
            // semicolons and double dashes out of string literals.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--.*", "").split(";")) {
                if (!sql.isBlank()) {
                    run(sql);
                }
            }
        }
        pm.putAll(Map.of("kstype", "6", "dbtype", "6", "dburl", SERVER + db, "dbdriver", "com.mysql.cj.jdbc.Driver",
                "instance", db, "user", "mc", "psd", "mc"));
        yzj = YzjServer.start();
        yzj.addCompany("1001", keys.getPublic(), JSON.parseObject(COMPANY));
        pm.putAll(Map.of("eid", "1001", "yzjurl", yzj.getUrl(), "superUserPhone", "139",
                "key", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded())));
    }

    @AfterEach
    void tearDown() throws Exception {
        // The drop runs before the connection that issues it is closed.
        yzj.close();
        run("drop database " + db);
        conn.close();
    }

    private void run(String sql) throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Rows (a,b),(c,d) give a|b|c|d; no rows give an empty string, and a SQL NULL becomes the text
     * null.
     */
    private String q(String sql) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            List<String> row = new ArrayList<>();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
            }
            return String.join("|", row);
        }
    }

    @Test
    void importsOrgsAndUsersFromYunzhijia() throws Exception {
        assertEquals("{\"errorcode\":0,\"description\":\"组织和人员导入成功\"}", OpenTenant.importYzjData4TenantMgr(pm));
        String d1 = q("select fid from t_org_org where fyzjorgid = 'd1'");
        String d2 = q("select fid from t_org_org where fyzjorgid = 'd2'");
        String d3 = q("select fid from t_org_org where fyzjorgid = 'd3'");
        // The top department shows as 100000 in the long number, which puts d2 at level 3 with the
        // names joined by underscores.
        assertEquals("3|100000!" + d1 + "!" + d2 + "|总公司_研发部_前端组", q("select s.flevel, s.flongnumber, l.ffullname"
                + " from t_org_structure s join t_org_structure_l l on l.fid = s.fid where s.forgid = " + d2));
        assertEquals("16", q("select count(*) from t_org_structure where forgid = 100000"));
        String p1 = q("select fid from t_sec_user where fopenid = 'p1'");
        String p2 = q("select fid from t_sec_user where fopenid = 'p2'");
        // 张三 yields both short and full pinyin, the date text becomes a midnight datetime, and the
        // apostrophe in p2's name survives.
        assertEquals("zs|zhangsan|1990-05-01 00:00:00|O'Neil", q("select u.fsimplepinyin, u.ffullpinyin, u.fbirthday,"
                + " (select ftruename from t_sec_user_l where fid = " + p2 + ") from t_sec_user u where u.fid = " + p1));
        // p1's primary post in d2 and part-time post in d3, in fseq order, both with p2 as
        // superior taken from the relation.
        assertEquals(d2 + "|1|0|" + p2 + "|工程师|" + d3 + "|2|1|" + p2 + "|顾问", q("select p.fdptid, p.fseq, p.fispartjob,"
                + " p.fsuperiorid, l.fposition from t_sec_userposition p join t_sec_userposition_l l on l.fentryid = p.fentryid"
                + " where p.fid = " + p1 + " order by p.fseq"));
        assertEquals(d1 + "|" + p2, q("select forgid, fdirectorid from t_sec_director"));
        // With no email given, user 1 gets a single space; 139 comes from superUserPhone.
        assertEquals("139| |1,2,3,10", q("select fphone, femail, (select group_concat(fid order by fid)"
                + " from t_sec_user where fusertype = '7') from t_sec_user where fid = 1"));
        // Four org history rows, one per fixture department.
        assertEquals("4|6", q("select count(*), (select count(*) from t_sec_user_h) from t_org_org_h"));
        // history now exists: a second opening refuses to run
        assertTrue(OpenTenant.importYzjData4TenantMgr(pm).startsWith("{\"errorcode\":0,\"description\":\"已存在历史数据"));
        // with the history cleared it syncs again, and a user keeps the password he set
        run("update t_sec_user_u set fpassword = 'own' where fid = " + p1);
        // Both history tables must be empty, or the import refuses as above.
        run("delete from t_org_org_h");
        run("delete from t_sec_user_h");
        // the backup tables are named by the start of the process: as after a restart, this run's are gone
        for (String backup : q("select group_concat(table_name) from information_schema.tables where table_schema = database()"
                + " and table_name like '%" + TenantSingleton.getInstance().getCurrentTime() + "'").split(",")) {
            // If no table matched, the query yields the text null and this drop fails, so the
            // first import must have made at least one backup.
            run("drop table " + backup);
        }
        assertEquals("{\"errorcode\":0,\"description\":\"组织和人员导入成功\"}", OpenTenant.importYzjData4TenantMgr(pm));
        // Same fid and the password he set: the resync updates p1 instead of recreating him.
        assertEquals(p1 + "|own", q("select fid, fpassword from t_sec_user_u where fid = (select fid from t_sec_user where fopenid = 'p1')"));
    }

    @Test
    void importStopsOnBadKeyOrRefusedCompany() throws Exception {
        // A Base64 value that does not restore to a private key stops the import at the key step
        // with errorcode 1.
        pm.put("key", "bm90IGEga2V5");
        assertTrue(OpenTenant.importYzjData4TenantMgr(pm).startsWith("{\"errorcode\":1,\"description\":\"解析云之家密钥失败"));
        run("insert into t_org_org (fid, fnumber) values (7, 'old')");
        // A valid key from another pair does not match the public key registered for 1001, so the
        // org fetch fails.
        pm.put("key", Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded()));
        assertEquals("{\"errorcode\":1,\"description\":\"获取云之家组织信息失败\"}", OpenTenant.importYzjData4TenantMgr(pm));
        // The row inserted after the first failure survives the failed fetch.
        assertEquals("old", q("select fnumber from t_org_org"));
    }

    @Test
    void yunzhijiaClientPicksCloudAndPagesThrough() throws Exception {
        SyncParam param = new SyncParam();
        param.setEid("1001");
        // getEncoded on an RSA private key gives PKCS#8 bytes, the form restorePrivateKey takes.
        param.setPrivateKey(EncryptUtils.restorePrivateKey(keys.getPrivate().getEncoded()));
        param.setYzjUrl(yzj.getUrl());
        IYzjService privateCloud = YzjServiceFactory.getService(param);
        assertTrue(privateCloud instanceof YzjPrivateCloudService);
        // orgDepIdMap is filled from each full department name to its id before part jobs are
        // fetched from the private-cloud client chosen for the plain URL.
        privateCloud.getAllOrg().forEach(org -> param.getOrgDepIdMap().put(org.getDepartment(), org.getId()));
        assertEquals("d3", privateCloud.getAllUserPartJob().get(0).getOrgId());
        List<Object> persons = new ArrayList<>();
        // 1001 persons, which the client must gather across pages; index 1000 is the last, so
        // order is checked too.
        for (int i = 0; i < 1001; i++) {
            persons.add(Map.of("openId", "u" + i));
        }
        JSONObject company = JSON.parseObject(COMPANY);
        company.put("persons", persons);
        yzj.addCompany("1001", keys.getPublic(), company);
        // A path naming the public host makes the factory return the public-cloud client, checked
        // by exact class.
        param.setYzjUrl(yzj.getUrl() + "/www.yunzhijia.com");
        IYzjService publicCloud = YzjServiceFactory.getService(param);
        assertEquals(YzjPublicCloudService.class, publicCloud.getClass());
        assertEquals("u1000", publicCloud.getAllUser().get(1000).getOpenId());
        assertEquals("d3", publicCloud.getAllUserPartJob().get(0).getOrgId());
    }

    @Test
    void setsSystemParametersInOneTransaction() throws Exception {
        // Only ja_JP starts enabled, so the result shows the enabled set replaced by the given
        // list.
        run("insert into t_int_language values ('zh_CN', '0'), ('en_US', '0'), ('ja_JP', '1')");
        run("insert into t_int_timezone values (8, 'Asia/Shanghai')");
        // An existing parameter row with an unrelated key that must survive the update.
        run("insert into t_bas_sysparameter (forgid, fsubsystem, fdata) values (100000, 'application/SYS/base', '{\"other\":\"x\"}')");
        pm.putAll(Map.of("isyzjenable", "true", "yzjurl", "", "timezone", "Asia/Shanghai", "languagelist", "zh_CN;\"en_US\""));
        assertEquals("{\"errorcode\":0,\"description\":\"成功设置租户开通参数。\"}", OpenTenant.setSysParams(pm));
        // A TreeMap sorts the keys so key order does not matter; the empty yzjurl comes back as
        // the public host.
        JSONObject data = JSON.parseObject(q("select fdata from t_bas_sysparameter"));
        assertEquals("{\"isyunzhijiaenable\":\"true\",\"other\":\"x\",\"yzjurl\":\"https://www.yunzhijia.com\"}",
                JSON.toJSONString(new java.util.TreeMap<>(data)));
        // The timezone name maps to id 8, the quotes around en_US are dropped and ja_JP is
        // disabled.
        assertEquals("8|en_US,zh_CN", q("select ftimezoneid, (select group_concat(fnumber order by fnumber)"
                + " from t_int_language where fenable = '1') from t_int_systimezone"));
        // a list of blanks leaves the languages as they are and the other parameters are set
        pm.putAll(Map.of("isyzjenable", "false", "languagelist", " ; "));
        assertEquals("{\"errorcode\":0,\"description\":\"成功设置租户开通参数。\"}", OpenTenant.setSysParams(pm));
        assertEquals("false|2", q("select json_value(fdata, '$.isyunzhijiaenable'),"
                + " (select count(*) from t_int_language where fenable = '1') from t_bas_sysparameter"));
    }

    @Test
    void setsSuperAdminThenUpdatesIt() throws Exception {
        pm.putAll(Map.of("phone", "131", "email", "a@b.c"));
        Locale locale = Locale.getDefault();
        // Restored in finally, so the changed default locale cannot leak into other tests.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            assertEquals("{\"errorcode\":0,\"description\":\"成功设置超级管理员。\"}", OpenTenant.setSuperAdmin(pm));
        } finally {
            Locale.setDefault(locale);
        }
        // Users 1, 2, 3 and 10, four login rows, one admin biz entry and the admin name
        // administrator.
        assertEquals("1,2,3,10|4|1|administrator", q("select group_concat(fid order by fid), (select count(*) from"
                + " t_sec_user_u), (select count(*) from t_perm_adminbizentry), (select fname from t_perm_admin_l) from t_sec_user"));
        pm.put("phone", "132");
        pm.remove("email");
        // Clears the password strategy on every login row, so the second call is seen to set it
        // again.
        run("update t_sec_user_u set fpswstrategyid = 0, fpsweffectivedate = null");
        assertEquals("{\"errorcode\":0,\"description\":\"成功设置超级管理员。\"}", OpenTenant.setSuperAdmin(pm));
        // Without email, user 1 gets a single space; the new phone also reaches user 10, and all
        // four login rows regain the strategy and an effective date.
        assertEquals("132| |132|/icons/pc/other/superAdministrators_38_38.png|4", q("select fphone, femail, (select fphone from"
                + " t_sec_user where fid = 10), favatar, (select count(*) from t_sec_user_u where fpswstrategyid ="
                + " 338333884850648064 and fpsweffectivedate is not null) from t_sec_user where fid = 1"));
    }

    @Test
    void setsRootOrgOnlyWithName() throws Exception {
        // Biz list entry 70 reappears as the tree type of view schema 1.
        run("insert into t_org_bizlist values (70, '01')");
        assertEquals("{\"errorcode\":1,\"description\":\"初始化根组织失败：名称不能为空\"}", OpenTenant.setRootOrg(pm));
        pm.put("name", "集团");
        assertEquals("{\"errorcode\":0,\"description\":\"成功设置根组织。\"}", OpenTenant.setRootOrg(pm));
        // Structure 1000100000 takes the given name, and fiscontrolunit and fishr are both 1 on
        // the org.
        assertEquals("16|16|70|集团|1|1", q("select count(*), (select count(*) from t_org_structure where forgid = 100000),"
                + " (select ftreetypeid from t_org_viewschema where fid = 1), (select ffullname from t_org_structure_l"
                + " where fid = 1000100000), (select fiscontrolunit from t_org_org), (select fishr from t_org_org)"
                + " from t_org_viewschema"));
    }

    @Test
    void initialisesLanguagesOncePerId() throws Exception {
        assertEquals("{\"errorcode\":1,\"description\":\"初始化语言数据失败：数据不能为空\"}", OpenTenant.initLanguage(pm));
        // ID ' 7 ' is trimmed, the repeated ID 7 is ignored so the first entry wins, and a missing
        // ISDEFAULT reads 0.
        pm.put("languageList", "[{ID:' 7 ',NUMBER:'zh_CN',NAME:'中文',ISDEFAULT:'1'},{ID:'7',NUMBER:'x'},"
                + "{ID:'8',NUMBER:'en_US',NAME:'English'}]");
        assertEquals("{\"errorcode\":0,\"description\":\"成功执行初始化语言表数据。\"}", OpenTenant.initLanguage(pm));
        assertEquals("7|zh_CN|1|8|en_US|0", q("select fid, fnumber, fisdefault from t_int_enabledlanguage order by fid"));
    }
}
