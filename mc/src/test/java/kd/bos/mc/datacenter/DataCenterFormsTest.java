/*
 * Drives the data-centre dialog and the shard-template dialog through FormHost, typing values and
 * clicking controls as a user would. Each test starts from an emptied EntityStore seeded with a
 * cluster, a tenant, a MariaDB connection and three shard keys (sys, sys.meta, fi). The helpers
 * save and open share one convention: arguments alternate between a name and its value. dialog
 * fills the three fields every data-centre test needs, and row adds one shard row per call.
 * Assertions read the last line the view has shown, which is prefixed with its kind ("tip:",
 * "confirm:", "message:").
 */
package kd.bos.mc.datacenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import mservice.server.MserviceServer;
import yzj.server.YzjServer;

/**
 * The data-centre dialog and the shard-template dialog, opened through the form host with input typed into them;
 * databases are probed and created on MariaDB (127.0.0.1:3307, mc/mc).
 */
class DataCenterFormsTest {

    /**
     * Ids of the records seeded in store(); they are reassigned before every test because the
     * store is cleared.
     */
    private long env;
    private long tenant;
    private long conn;
    private long sys;
    private long meta;
    private long fi;

    @BeforeEach
    void store() {
        // Clearing first keeps records from an earlier test out of lookups such as the
        // duplicate-code check and storedDc.
        EntityStore.clear();
        env = save("mc_environment_entity", "number", "c1");
        tenant = save("mc_tenants", "billno", "t1", "cluster", env);
        // The password is stored encoded and the port is 3307, matching the MariaDB the tests
        // probe and create databases on.
        conn = save("mc_dbconnection_entity", "name", "maria", "dbtype", "mysql", "username", "mc",
                "password", Encrypters.encode("mc"), "instancename", "", "ip", "127.0.0.1", "port", 3307);
        sys = save("mc_dbkey_entity", "number", "sys", "name", "系统库");
        meta = save("mc_dbkey_entity", "number", "sys.meta", "name", "元数据库");
        fi = save("mc_dbkey_entity", "number", "fi", "name", "财务");
    }

    @AfterEach
    void properties() {
        // Tests set these system properties, and clearing them keeps them from switching on
        // archive config or pointing Yunzhijia calls at a stopped server in later tests.
        System.clearProperty("mc.archive.config");
        System.clearProperty("yzj.url");
    }

    /**
     * Fields alternate name, value; an odd count throws ArrayIndexOutOfBoundsException at fields[i
     * + 1]. The id returned is the one assigned during save.
     */
    private static long save(String entity, Object... fields) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            obj.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getLong("id");
    }

    private static HostView open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        // A null parent opens the form as a top-level view.
        return FormHost.open(p, null);
    }

    /**
     * The phone is typed with a +86- prefix; the save test shows it stored as 13800001111.
     */
    private HostView dialog(String code) {
        HostView view = open("mc_datacenter_dialog", "tenantId", String.valueOf(tenant));
        view.setValue("code", code);
        view.setValue("dbcentername", "中心" + code);
        view.setValue("adminphone", "+86-13800001111");
        return view;
    }

    /** The user adds a shard row and picks its keys, instance and database. */
    private void row(HostView view, String instance, boolean readOnly, long key) {
        view.click("newentity");
        // The row just added is the last one, at index count - 1.
        int row = view.getModel().getEntryRowCount("entryentity") - 1;
        view.setValue("isreadonly", readOnly, row);
        // db_split is multi-valued, so the single shard key id is passed inside an array.
        view.setValue("db_split", new Object[] {key}, row);
        view.setValue("dbinstance", instance, row);
        view.setValue("dbsource", conn, row);
    }

    private static String last(HostView view) {
        // Throws IndexOutOfBoundsException if the view has shown nothing yet.
        return view.shown().get(view.shown().size() - 1);
    }

    private static DynamicObject storedDc(String number) {
        return BusinessDataServiceHelper.loadSingle("mc_datacenter_entity", null,
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", number)});
    }

    @Test
    void templateRowsAreProbedAndTheirDatabasesCreated() throws Exception {
        // The millisecond clock modulo 1,000,000 keeps database names apart between runs, e.g.
        // 1700000123456 gives "dc123456" and databases dc123456_sys and so on.
        String code = "dc" + System.currentTimeMillis() % 1_000_000;
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
        tpl.set("number", "std");
        // The template has three rows, each a database name with one shard key.
        for (Object[] r : new Object[][] {{"系统库", sys}, {"元数据库", meta}, {"财务库", fi}}) {
            DynamicObject entry = tpl.getDynamicObjectCollection("entryentity").addNew();
            entry.set("dbname", r[0]);
            entry.set("dbkey", new Object[] {r[1]});
        }
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        HostView view = dialog(code);
        view.click("dbrule");
        // Clicking dbrule opens a template picker; closing it with the template's row selected
        // fills one shard row per template row.
        view.closeChild(new ListSelectedRowCollection(List.of(new ListSelectedRow(tpl.getPkValue()))));
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        // Row 1 comes from the sys.meta template row, and its instance name is the centre code
        // plus "_meta".
        assertEquals(code + "_meta", view.getModel().getValue("dbinstance", 1));
        assertEquals("sys.meta", view.getModel().getValue("dbid", 1));

        // one source picked fills every row, and each row is probed on the server
        view.setValue("dbsource", conn, 0);
        try {
            assertEquals("1", view.getModel().getValue("status", 2));
            // Clicking a status cell reports the probe result; the instance does not exist yet, so
            // the connection fails.
            view.cellClick("entryentity", "status", 0);
            assertEquals(String.format("message: 实例[%s_sys]连接失败 | 数据库服务[127.0.0.1:3307]上不存在实例[%s_sys]", code, code), last(view));

            view.click("createdb");
            // The confirmation names the first two databases and then "...".
            assertEquals("confirm: 数据库[系统库,元数据库...]将会被新建！", last(view));
            view.confirm(MessageBoxResult.Yes);
            // Confirming opens an updater child that creates the databases and closes itself;
            // after that every row has status "2".
            HostView updater = view.openChild();
            assertTrue(updater.isClosed(), updater.shown().toString());
            for (int i = 0; i < 3; i++) {
                assertEquals("2", view.getModel().getValue("status", i));
            }
        } finally {
            // The databases are dropped even when an assertion fails, so reruns and other tests do
            // not find them; IF EXISTS covers the case where creation never ran.
            try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3307/", "mc", "mc");
                 Statement st = c.createStatement()) {
                for (String suffix : new String[] {"sys", "meta", "fi"}) {
                    st.execute("DROP DATABASE IF EXISTS " + code + "_" + suffix);
                }
            }
        }
    }

    @Test
    void dataCentreIsSavedThenReopenedMaskedAndItsOlapPushed() throws Exception {
        // Pointing the cluster's serviceurl at the mock server is what lets the dialog push OLAP
        // settings to it later.
        try (MserviceServer ms = MserviceServer.start()) {
            DynamicObject cluster = BusinessDataServiceHelper.loadSingle(env, "mc_environment_entity");
            cluster.set("serviceurl", ms.getServiceUrl());
            SaveServiceHelper.save(new DynamicObject[] {cluster});
            // The password is saved encoded; the push is expected to carry it decoded as "secret".
            long olap = save("mc_olap_entity", "ip", "127.0.0.1", "port", "7000", "username", "olap",
                    "password", Encrypters.encode("secret"));

            HostView view = dialog("dcsave");
            row(view, "dcsave_sys", false, sys);
            // The row's database was never created, so OK asks for confirmation; Yes saves the
            // centre and opens the updater form.
            view.click("btnok");
            assertEquals("confirm: 数据库还未完全创建完毕，确认不创建？", last(view));
            view.confirm(MessageBoxResult.Yes);
            assertEquals("mc_datacenter_updater", view.shownForms().get(view.shownForms().size() - 1).getFormId());
            DynamicObject dc = storedDc("dcsave");
            assertEquals("13800001111", dc.getString("adminphone"));
            assertEquals("dcsave_sys", dc.getDynamicObjectCollection("entryentity").get(0).getString("dbinstance"));

            // an unsynchronized centre is edited only with its meta database configured
            HostView unsynced = open("mc_datacenter_dialog", "tenantId", String.valueOf(tenant), "dcId", dc.getLong("id"));
            unsynced.click("btnok");
            assertEquals("tip: 未配置元数据库[sys.meta]，请检查", last(unsynced));

            // once synchronized, the reopened centre shows the phone masked, keeps it and pushes its OLAP
            dc.set("hasynchronized", true);
            SaveServiceHelper.save(new DynamicObject[] {dc});
            ms.addDataCenter("t1", dc.getLong("id"));
            HostView edit = open("mc_datacenter_dialog", "tenantId", String.valueOf(tenant), "dcId", dc.getLong("id"));
            // The reopened phone shows its first three and last four digits with the middle
            // masked.
            assertEquals("138****1111", edit.getModel().getValue("adminphone"));
            edit.setValue("olap", olap);
            edit.click("btnok");
            edit.confirm(MessageBoxResult.Yes);
            assertTrue(edit.isClosed(), edit.shown().toString());
            // Saving with the masked value on screen keeps the stored number unchanged.
            assertEquals("13800001111", storedDc("dcsave").getString("adminphone"));
            // The OLAP settings reach the server under the name "cm" with the decoded password.
            JSONObject pushed = ms.getOlap(dc.getLong("id"), "cm");
            assertEquals("secret", pushed.getString("password"));
            assertEquals("127.0.0.1", pushed.getString("serveraddress"));
        }
    }

    @Test
    void saveChecksStopTheSave() {
        // An existing default centre for the same tenant, numbered "dup", triggers both the switch
        // prompt and the duplicate-code refusal below.
        save("mc_datacenter_entity", "number", "dup", "name", "旧中心", "tenantid", tenant, "isdefault", true);
        HostView view = dialog("dup");
        view.setValue("isdefault", true);
        assertEquals("confirm: 当前租户默认数据中心：旧中心(dup)，是否切换？", last(view));
        // Declining the switch resets the new centre's default flag to false.
        view.confirm(MessageBoxResult.No);
        assertEquals(false, view.getModel().getValue("isdefault"));

        // Each OK stops at the first failing check, in this order: duplicate code, no database
        // rows, a bad instance name, missing required key sys, and a read-only key without a
        // writable row. Each step fixes one problem so the next check is reached.
        view.click("btnok");
        assertEquals("tip: 数据中心编码不能重复", last(view));
        view.setValue("code", "dcc");
        view.click("btnok");
        assertEquals("tip: 数据中心没有配置数据库，请先配置数据库", last(view));
        row(view, "1fi", false, fi);
        view.click("btnok");
        // Instance name "1fi", which starts with a digit, is refused.
        assertTrue(last(view).startsWith("tip: 请修改分库信息，实例名只能由数字"), last(view));
        view.setValue("dbinstance", "dcc_fi", 0);
        view.click("btnok");
        assertEquals("tip: 分库信息未配置必须的分库标识[sys]，请检查", last(view));
        row(view, "dcc_sys", false, sys);
        // A read-only row keyed sys.meta with no writable sys.meta row is refused.
        row(view, "dcc_meta_r", true, meta);
        view.click("btnok");
        assertEquals("tip: 只读库中，存在未包含写库的分库标识[sys.meta]，请检查", last(view));
        // None of the refused attempts stored the centre.
        assertEquals(null, storedDc("dcc"));
    }

    @Test
    void archiveDatabaseEsArchiveAndYunzhijiaWorkgroup() throws Exception {
        // The archive controls used below run only with this property set to true.
        System.setProperty("mc.archive.config", "true");
        HostView view = dialog("dca");
        row(view, "dca_sys", false, sys);
        view.selectEntryRows("entryentity", 0);
        view.click("addarchivedb");
        // The archive instance name is the selected row's instance, then "_sys_", then the current
        // year, e.g. dca_sys_sys_<year>; its status starts at "1".
        assertEquals("dca_sys_sys_" + DateUtils.getYear(), view.getModel().getValue("archivedbinstance", 0));
        assertEquals("1", view.getModel().getValue("archivedbstatus", 0));
        view.setValue("archivedbname", "历史", 0);
        view.setValue("archivekeynumber", "his01", 0);
        view.setValue("archivedbdesc", "历史库", 0);

        view.click("eslogarchiveinfo");
        // The ES log archive child saves and closes, and the parent field then holds JSON whose
        // "key" is the number typed here.
        HostView es = view.openChild();
        es.setValue("number", "k1");
        es.setValue("name", "日志归档");
        es.setValue("es", 42L);
        es.itemClick("bar_save");
        assertTrue(es.isClosed());
        assertEquals("k1", JSONObject.parseObject((String) view.getModel().getValue("eslogarchiveinfo")).getString("key"));

        // An uploaded file is kept in keyfile as Base64 of its bytes.
        view.upload("uploadbtn", "yzj.key", "key".getBytes());
        assertEquals(Base64.getEncoder().encodeToString("key".getBytes()), view.getModel().getValue("keyfile"));
        assertFalse(last(view).contains("当前版本不支持"), last(view));

        try (YzjServer yzj = YzjServer.start()) {
            // Yunzhijia calls go to the mock server through yzj.url. With these option values,
            // confirming the save creates a company there and keeps its eid on the centre.
            System.setProperty("yzj.url", yzj.getUrl());
            view.setValue("yunzhijiagroup", "2");
            view.setValue("choicegroup", "3");
            view.setValue("companynamec", "新工作圈");
            view.setValue("yzjaccount", "13800001111");
            view.click("btnok");
            view.confirm(MessageBoxResult.Yes);
            String eid = (String) view.getModel().getValue("eid");
            assertTrue(yzj.hasCompany(eid), view.shown().toString());
            DynamicObject dc = storedDc("dca");
            assertEquals(eid, dc.getString("yzjeid"));
            assertEquals("新工作圈", dc.getString("yzjcompanyname"));
            assertEquals("his01", dc.getDynamicObjectCollection("archiveentryentity").get(0).getString("dbid"));
            // The archive row's description is stored through ArchiveKeyService under its key
            // number and the centre id.
            assertEquals("历史库", kd.bos.mc.service.ArchiveKeyService.get("his01", dc.getLong("id")).getString("description"));
        }
    }

    @Test
    void templateAndItsShardRowsAreSaved() {
        // Opened without a type, the dialog saves a new template, which is stored enabled ("1").
        HostView tpl = open("mc_db_template_dialog");
        tpl.setValue("number", "T1");
        tpl.setValue("name", "标准");
        tpl.itemClick("save");
        assertTrue(tpl.isClosed(), tpl.shown().toString());
        DynamicObject saved = BusinessDataServiceHelper.load("mc_datacenter_db_rule", null, null)[0];
        assertEquals("1", saved.getString("enable"));

        // Type dbTemplate refuses a number already used by another template.
        HostView dup = open("mc_db_template_dialog", "type", "dbTemplate");
        dup.setValue("number", "T1");
        dup.setValue("name", "重复");
        dup.itemClick("save");
        assertEquals("tip: 模板编码[T1]已存在", last(dup));

        // Type dbSource with a template id adds a shard row to that template, and a shard key is
        // required before the row is saved.
        HostView shard = open("mc_db_template_dialog", "type", "dbSource", "id", saved.getLong("id"));
        shard.setValue("dbname", "财务库");
        shard.itemClick("save");
        assertEquals("tip: 请选择分库标识", last(shard));
        shard.setValue("dbkey", new Object[] {fi});
        shard.itemClick("save");
        DynamicObject row = BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "mc_datacenter_db_rule")
                .getDynamicObjectCollection("entryentity").get(0);
        assertEquals("fi", row.getDynamicObjectCollection("dbkey").get(0).getDynamicObject("fbasedataid").getString("number"));

        // Id 99 matches no stored template, so the save does not go through and the dialog stays
        // open.
        HostView missing = open("mc_db_template_dialog", "type", "dbSource", "id", 99L);
        missing.setValue("dbname", "x");
        missing.setValue("dbkey", new Object[] {fi});
        missing.itemClick("save");
        assertFalse(missing.isClosed());

        saved = BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "mc_datacenter_db_rule");
        // A template marked standard opens in VIEW status.
        saved.set("isstandard", true);
        SaveServiceHelper.save(new DynamicObject[] {saved});
        assertEquals(OperationStatus.VIEW, open("mc_db_template_dialog", "id", saved.getLong("id")).getStatus());
    }
}
