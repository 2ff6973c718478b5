package kd.bos.mc.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.mc.utils.ZkTestData;
import kd.bos.mc.utils.zookeeper.ZooKeeperFactory;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import license.server.LicenseServer;
import yzj.server.YzjServer;

/**
 * The tenant form through the form host: save, its data centres, licences and languages.
 */
class TenantFormTest extends ZkTestData {

    private DynamicObject env;
    private DynamicObject zhCN;
    private DynamicObject enUS;

    @BeforeEach
    void store() {
        EntityStore.clear();
        env = ZkTestData.cluster(zk.getConnectString());
        zhCN = ZkTestData.save("inte_language", "number", "zh_CN", "name", "中文", "enable", true);
        enUS = ZkTestData.save("inte_language", "number", "en_US", "name", "English", "enable", true);
    }

    private String zkData(String key) throws Exception {
        CuratorFramework client = ZooKeeperFactory.getZKClient(zk.getConnectString());
        String path = "/kd/" + env.getString("number") + "/config/common/prop/" + key;
        return client.checkExists().forPath(path) == null ? null
                : new String(client.getData().forPath(path), StandardCharsets.UTF_8);
    }

    private HostView newTenant(String billno) {
        HostView view = FormHost.open("mc_tenants");
        view.setValue("billno", billno);
        view.setValue("name", "租户" + billno);
        view.setValue("cluster", env.getLong("id"));
        view.setValue("timezone", "Asia/Shanghai");
        view.setValue("createtime", new Date(1700000000123L));
        // the tenant's languages: zh_CN picked from the language list, made the default
        view.invokeOperation("addlanguage");
        view.closeChild(rows(zhCN.getPkValue()));
        view.invokeOperation("setdefault");
        return view;
    }

    private HostView savedTenant(String billno) {
        HostView view = newTenant(billno);
        view.itemClick("bar_save");
        return FormHost.open("mc_tenants", view.getModel().getValue("id"));
    }

    private static ListSelectedRowCollection rows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    @Test
    void saveTenantSignsItAndSendsItsConfigToTheCluster() throws Exception {
        HostView view = newTenant("t1");
        view.itemClick("bar_save");
        assertTrue(view.shown().contains("success: 保存成功。"), view.shown().toString());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(view.getModel().getValue("id"), "mc_tenants");
        assertEquals("1", stored.getString("billstatus"));
        assertTrue(stored.getString("signature").matches("([0-9A-F]{4}-){4}[0-9A-F]{4}"));
        DynamicObject lang = stored.getDynamicObjectCollection("languageentry").get(0);
        assertEquals("zh_CN", lang.getString("langnumber"));
        assertTrue(lang.getBoolean("isdefault"));

        // an existing tenant: same signature again, its config rows go to the cluster's ZooKeeper
        HostView edit = FormHost.open("mc_tenants", stored.getPkValue());
        edit.getModel().createNewEntryRow("entryentity1");
        edit.setValue("key", " timeout ", 0);
        edit.setValue("value_tag", " 30 ", 0);
        edit.itemClick("bar_save");
        DynamicObject again = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "mc_tenants");
        assertEquals(stored.getString("signature"), again.getString("signature"));
        assertEquals("30", again.getDynamicObjectCollection("entryentity1").get(0).getString("value"));
        assertEquals("30", zkData("t1_timeout"));
    }

    @Test
    void saveRulesRefuseMissingFieldsDuplicatesAndUnsyncedDataCentres() {
        savedTenant("t1");
        HostView dup = newTenant("t1");
        dup.itemClick("bar_save");
        assertTrue(dup.shown().contains("tip: 租户编码已存在，请检查。"));
        HostView noCluster = newTenant("t2");
        noCluster.setValue("cluster", null);
        noCluster.itemClick("bar_save");
        assertTrue(noCluster.shown().contains("tip: 集群编码为空，请检查。"));

        HostView view = savedTenant("t3");
        view.getModel().createNewEntryRow("entryentity1");
        view.setValue("key", "a", 0);
        view.getModel().createNewEntryRow("entryentity1");
        view.setValue("key", "a ", 1);
        view.itemClick("bar_save");
        assertTrue(view.shown().contains("error: 配置项[a]重复,请删除多余配置项。"));

        long tenantId = (Long) view.getModel().getValue("id");
        DynamicObject dc = ZkTestData.save("mc_datacenter_entity", "number", "dc1", "name", "dc1", "tenantid", tenantId,
                "enable", "0", "hasynchronized", false);
        HostView withDc = FormHost.open("mc_tenants", tenantId);
        withDc.setValue("isenable", true, 0);
        withDc.itemClick("bar_save");
        assertTrue(withDc.shown().contains("tip: 数据中心[dc1]没有初始化完成，不能启用。"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(dc.getPkValue(), "mc_datacenter_entity").getString("enable"));
    }

    @Test
    void dataCentresAreAddedCopiedDeletedAndSynced() {
        HostView view = savedTenant("t1");
        long tenantId = (Long) view.getModel().getValue("id");
        DynamicObject dc = ZkTestData.save("mc_datacenter_entity", "number", "dc1", "name", "dc1", "tenantid", tenantId,
                "enable", "0", "hasynchronized", true);
        view = FormHost.open("mc_tenants", tenantId);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        view.click("label_add");
        assertEquals("mc_datacenter_dialog", view.shownForms().get(0).getFormId());
        assertEquals(tenantId, view.shownForms().get(0).getCustomParams().get("tenantId"));

        view.selectEntryRows("entryentity", 0);
        view.click("buttoncopy");
        assertTrue(view.shown().contains("success: 数据中心复制成功。"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        view.click("buttoncopy");
        assertTrue(view.shown().contains("tip: 当前数据中心已被复制，请勿重复操作。"));

        view.selectEntryRows("entryentity", 1);
        view.click("buttondel1");
        view.confirm(MessageBoxResult.Yes);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertFalse(EntityStore.load("mc_datacenter_entity", new QFilter[] {new QFilter("number", "=", "dc1_copy")}).iterator().hasNext());

        // enable it, then deleting is refused
        view.setValue("isenable", true, 0);
        view.itemClick("bar_save");
        assertEquals("1", BusinessDataServiceHelper.loadSingle(dc.getPkValue(), "mc_datacenter_entity").getString("enable"));
        view.selectEntryRows("entryentity", 0);
        view.click("buttondel1");
        assertTrue(view.shown().contains("tip: 当前数据中心已经启用，无法删除。"));

        view.invokeOperation("sync");
        assertTrue(view.shown().contains("confirm: 将向数据中心[dc1]同步组织数据，请确认"));
        view.confirm(MessageBoxResult.Yes);
        assertEquals("exeSynchronization", view.shownForms().get(view.shownForms().size() - 1).getCustomParams().get("action"));
        // a centre without a sys database cannot be opened: the updater stays open with its log
        HostView updater = view.openChild();
        assertFalse(updater.isClosed());
        assertTrue(String.valueOf(updater.getModel().getValue("log")).contains("数据中心未配置系统库[sys]的数据源"));
    }

    @Test
    void syncOpensTheTenantInTheSysDatabaseAndAPhoneChangeResyncsItsAdministrator() throws Exception {
        long tenantId = (Long) savedTenant("t1").getModel().getValue("id");
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String instance = "mc_sync_" + System.nanoTime();
        try (YzjServer yzj = YzjServer.start();
             Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3307/", "mc", "mc")) {
            yzj.addCompany("3001", keys.getPublic(), JSON.parseObject("{depts:[{id:'d0',name:'总公司'},"
                    + "{id:'d1',name:'研发部',parentId:'d0'}],persons:[{openId:'p1',name:'张三',orgId:'d1'}]}"));
            DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
            for (Object[] kv : new Object[][] {{"number", "dc1"}, {"name", "dc1"}, {"tenantid", tenantId}, {"enable", "0"},
                    {"adminphone", "13800001111"}, {"adminemail", "a@b.c"}, {"yzjeid", "3001"}, {"yzjurl", yzj.getUrl()},
                    {"yzjkeyfile", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded())}}) {
                dc.set((String) kv[0], kv[1]);
            }
            DynamicObject db = dc.getDynamicObjectCollection("entryentity").addNew();
            db.set("dbsource", ZkTestData.save("mc_dbconnection_entity", "name", "maria", "dbtype", "mysql", "username",
                    "mc", "password", Encrypters.encode("mc"), "instancename", "", "ip", "127.0.0.1", "port", 3307));
            db.set("dbname", "系统库");
            db.set("dbinstance", instance);
            db.set("dbid", "sys,sys.meta");
            for (String key : new String[] {"sys", "sys.meta"}) {
                db.getDynamicObjectCollection("db_split").addNew().set("fbasedataid",
                        ZkTestData.save("mc_dbkey_entity", "number", key).getPkValue());
            }
            SaveServiceHelper.save(new DynamicObject[] {dc});

            HostView view = FormHost.open("mc_tenants", tenantId);
            view.selectEntryRows("entryentity", 0);
            view.invokeOperation("sync");
            view.confirm(MessageBoxResult.Yes);
            HostView updater = view.openChild();
            assertTrue(updater.isClosed(), String.valueOf(updater.getModel().getValue("log")));
            assertTrue(BusinessDataServiceHelper.loadSingle(dc.getPkValue(), "mc_datacenter_entity").getBoolean("hasynchronized"));
            c.setCatalog(instance);
            String admin = "select fphone, (select fname from t_org_org_l where fid = 100000), (select count(*) from t_sec_user"
                    + " where fopenid = 'p1') from t_sec_user where fid = 1";
            assertEquals("13800001111|总公司|1", row(c, admin));

            view.entryRowDoubleClick("entryentity", 0);
            HostView dialog = view.openChild();
            dialog.setValue("adminphone", "13900002222");
            dialog.click("btnok");
            assertTrue(dialog.shown().contains("confirm: 管理员电话已修改，是否需要重新同步？"), dialog.shown().toString());
            dialog.confirm(MessageBoxResult.Yes);
            assertTrue(dialog.openChild().isClosed());
            assertEquals("13900002222|总公司|1", row(c, admin));
        } finally {
            try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3307/", "mc", "mc")) {
                c.createStatement().execute("DROP DATABASE IF EXISTS " + instance);
            }
        }
    }

    private static String row(Connection c, String sql) throws Exception {
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3);
        }
    }

    @Test
    void importedAndOnlineLicencesAreRefused() throws Exception {
        HostView view = savedTenant("t1");
        view.invokeOperation("licenceimport");
        assertTrue(view.shown().stream().anyMatch(s -> s.startsWith("upload: buttonhidden")));
        view.upload("buttonhidden", "t1.lic", "{\"data\":\"x\",\"sign\":\"y\",\"productId\":\"p\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(view.shown().stream().anyMatch(s -> s.startsWith("error: 导入失败：")), view.shown().toString());
        view.upload("buttonhidden", "t1.dat", "[App]\nLicenseID=00\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, view.shown().stream().filter(s -> s.startsWith("error: 导入失败：")).count());
        assertFalse(EntityStore.load("mc_license_entity", null).iterator().hasNext());
        assertFalse(EntityStore.load("t_mc_license_file_entity", null).iterator().hasNext());

        // online: the licence service refuses; without a chosen card the manual update form opens
        try (LicenseServer server = LicenseServer.start()) {
            System.setProperty("mc.license.url", server.getUrl());
            view.setValue("licensesource", "1");
            view.itemClick("bar_save");
            view = FormHost.open("mc_tenants", view.getModel().getValue("id"));
            view.invokeOperation("licenceupload");
            assertTrue(view.shown().contains("error: 更新许可失败：在线许可服务拒绝请求(403)"), view.shown().toString());
            assertEquals(1, server.getRefused());
        } finally {
            System.clearProperty("mc.license.url");
        }
        view.setValue("licensesource", "0");
        view.itemClick("bar_save");
        view.invokeOperation("licenceupload");
        assertEquals("mc_license_update", view.shownForms().get(view.shownForms().size() - 1).getFormId());
    }

    @Test
    void licenceClearHistoryAndTemporaryLicences() {
        HostView view = savedTenant("t1");
        long tenantId = (Long) view.getModel().getValue("id");
        DynamicObject file = ZkTestData.save("t_mc_license_file_entity", "tenantid", tenantId, "number", "sn1", "content", "bad");
        view.invokeOperation("hislic");
        assertEquals("t_mc_license_file_entity", ((kd.bos.list.ListShowParameter) view.shownForms().get(0)).getBillFormId());
        view.closeChild(rows(file.getPkValue()));
        assertTrue(view.shown().stream().anyMatch(s -> s.startsWith("error: 恢复历史许可失败：")), view.shown().toString());

        view.invokeOperation("dellic");
        view.confirm(MessageBoxResult.Yes);
        assertTrue(view.shown().contains("success: 清空许可成功。"));

        ZkTestData.save("mc_temporary_license", "tenantid", tenantId, "softwarename", "x V1.0");
        view.invokeOperation("deltmplic");
        view.confirm(MessageBoxResult.Yes);
        assertFalse(EntityStore.load("mc_temporary_license", null).iterator().hasNext());
        // the temporary licence login opens for DevOps users only
        view.invokeOperation("addlic");
        assertFalse(view.shown().contains("form: mc_temp_login_dialog"));
        System.setProperty("dev_ops_key_value", "ops");
        try {
            view = FormHost.open("mc_tenants", tenantId);
            assertTrue(view.isVisible("addlic"));
            view.invokeOperation("addlic");
            view.closeChild(new java.util.HashMap<>(java.util.Map.of("YZJ_Login", true)));
            assertEquals(List.of("form: mc_temp_login_dialog", "form: mc_temporary_newlic"),
                    view.shown().stream().filter(s -> s.startsWith("form: ")).collect(java.util.stream.Collectors.toList()));
        } finally {
            System.clearProperty("dev_ops_key_value");
        }
    }

    @Test
    void languagesNeedTheirLicenceGroupAndSyncToTheCluster() throws Exception {
        HostView view = savedTenant("t1");
        view.invokeOperation("addlanguage");
        assertTrue(view.shown().contains("form: inte_language"));
        view.closeChild(rows(enUS.getPkValue()));
        assertTrue(view.shown().contains("error: 以下语种暂无相关许可（或许可已过期），请重新设置语言：English(en_US)。"));
        assertEquals(1, view.getModel().getEntryRowCount("languageentry"));

        // a row put in directly: saving and syncing are refused as well
        view.getModel().createNewEntryRow("languageentry");
        view.setValue("langnumber", "en_US", 1);
        view.setValue("langname", "English", 1);
        view.itemClick("bar_save");
        view.invokeOperation("synctodatacenter");
        assertEquals(3, view.shown().stream().filter(s -> s.contains("English(en_US)")).count());
        view.getModel().setEntryCurrentRowIndex("languageentry", 1);
        view.invokeOperation("dellanguage");
        assertEquals(1, view.getModel().getEntryRowCount("languageentry"));
        view.getModel().setEntryCurrentRowIndex("languageentry", 0);
        view.invokeOperation("dellanguage");
        assertTrue(view.shown().contains("tip: 默认语种不能删除。"));

        view.invokeOperation("synctodatacenter");
        assertTrue(view.shown().contains("success: 所有数据中心同步语言成功。"));
        String pushed = zkData("mc.tenant.t1.i18n.language");
        assertNotNull(pushed);
        assertTrue(pushed.contains("zh_CN"), pushed);
    }
}
