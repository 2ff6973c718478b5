/*
 * Tests the cluster form (mc_environment_entity) through FormHost, using the ZooKeeper server zk
 * inherited from ZkTestData as each cluster's ZooKeeper. conf creates leaf items of the common
 * configuration tree, and env creates clusters with rows that point to such items. The tests check
 * which rows a form builds from the common configuration (items with inherit flag "1"), masking of
 * encrypted values as "******" and their re-encryption on save, and the gray-upgrade sign written
 * to ZooKeeper. They also cover save refusals, Redis selection, the blue-green toggles, syncing
 * development resources over SSH, and copying a blue cluster's configuration into its green
 * cluster.
 */
package kd.bos.mc.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.mc.utils.ZkTestData;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import mc.server.SshMachine;

/**
 * The cluster form (mc_environment_entity) through the form host.
 */
class EnvironmentFormTest extends ZkTestData {

    @BeforeEach
    void clean() {
        // The property is cleared because redisSelectAndBlueGreenToggles sets it to true.
        EntityStore.clear();
        System.clearProperty("mc.bgdeploy.enable");
    }

    /**
     * inherit "1" marks an item every new cluster must carry as a row; createAndSaveCluster shows
     * "0" items are left out.
     */
    static DynamicObject conf(String number, String value, String inherit, boolean encrypt) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
        c.set("number", number);
        c.set("name", number);
        c.set("value", value);
        c.set("inheritnature", inherit);
        c.set("isencrypt", encrypt);
        c.set("isleaf", true);
        c.set("parent", "root_id");
        SaveServiceHelper.save(new DynamicObject[]{c});
        return c;
    }

    /**
     * Arguments alternate between a configuration number and the row value, which callers pass
     * already encoded. Each item is created with value "common", inherit "0" and encryption on,
     * and each row is encrypted and marked deletable.
     */
    static DynamicObject env(String number, String... confNumbersAndValues) {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        e.set("number", number);
        e.set("name", number);
        e.set("enable", "1");
        e.set("zkurl", zk.getConnectString());
        e.set("zkrootpath", "/kd");
        for (int i = 0; i < confNumbersAndValues.length; i += 2) {
            DynamicObject c = conf(confNumbersAndValues[i], "common", "0", true);
            DynamicObject row = e.getDynamicObjectCollection("entryentity").addNew();
            row.set("confproperty", c);
            row.set("value", confNumbersAndValues[i + 1]);
            row.set("isencrypt", true);
            row.set("isdelete", true);
        }
        SaveServiceHelper.save(new DynamicObject[]{e});
        return e;
    }

    static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mc_environment_entity");
    }

    /**
     * Returns the value of the first row whose item has this number, or null when there is none.
     */
    static String valueOf(DynamicObjectCollection rows, String confNumber) {
        for (DynamicObject row : rows) {
            if (confNumber.equals(row.getDynamicObject("confproperty").getString("number"))) {
                return row.getString("value");
            }
        }
        return null;
    }

    @Test
    void createAndSaveCluster() throws Exception {
        conf("c.plain", "v1", "1", false);
        conf("c.secret", Encrypters.encode("s3"), "1", true);
        conf("c.plainsecret", "p4", "1", true);
        conf("c.optional", "o", "0", false);

        HostView form = FormHost.open("mc_environment_entity");
        DynamicObjectCollection rows = form.getModel().getEntryEntity("entryentity");
        // c.optional has inherit "0", so only the other three items appear.
        assertEquals(3, rows.size(), "only the must-inherit items are rows");
        assertEquals("v1", valueOf(rows, "c.plain"));
        assertEquals("******", valueOf(rows, "c.secret"));

        form.setValue("number", "dev");
        form.setValue("name", "开发集群");
        form.setValue("zkurl", zk.getConnectString());
        // The trailing slash is typed here and is stripped on save to "/kd".
        form.setValue("zkrootpath", "/kd/");
        form.setValue("grayupgrade", true);
        form.itemClick("bar_save");
        assertTrue(form.shown().contains("success: 保存成功"), form.shown().toString());
        // Saving with grayupgrade on writes "true" to the cluster's ZooKeeper.
        assertEquals("true", graySign());

        long id = form.getModel().getDataEntity().getLong("id");
        DynamicObject stored = load(id);
        assertEquals("1", stored.getString("enable"), "a new cluster is enabled");
        assertEquals("/kd", stored.getString("zkrootpath"));
        assertEquals("s3", Encrypters.decode(valueOf(stored.getDynamicObjectCollection("entryentity"), "c.secret")));
        String plainSecret = valueOf(stored.getDynamicObjectCollection("entryentity"), "c.plainsecret");
        // c.plainsecret holds plain "p4" but is flagged encrypted, so saving stores it encoded.
        assertTrue(Encrypters.isEncrypted(plainSecret) && "p4".equals(Encrypters.decode(plainSecret)), plainSecret);

        // edit: turn gray upgrade off; the sign in the cluster's ZooKeeper follows, the ciphertext stays
        HostView edit = FormHost.open("mc_environment_entity", id);
        // Encrypted values reopen masked; saving the mask leaves the stored ciphertext as it was.
        assertEquals("******", valueOf(edit.getModel().getEntryEntity("entryentity"), "c.secret"));
        edit.setValue("grayupgrade", false);
        edit.itemClick("bar_save");
        assertEquals("s3", Encrypters.decode(valueOf(load(id).getDynamicObjectCollection("entryentity"), "c.secret")));
        assertEquals("false", graySign());
    }

    /**
     * The node path is the root path /kd, the cluster number dev, then a fixed suffix.
     * RetryOneTime retries once after 100 ms, and try-with-resources closes the client.
     */
    static String graySign() throws Exception {
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100))) {
            client.start();
            return new String(client.getData().forPath("/kd/dev/config/common/prop/mc.gray.upgrade"), StandardCharsets.UTF_8);
        }
    }

    @Test
    void saveRefusals() throws Exception {
        HostView form = FormHost.open("mc_environment_entity");
        form.setValue("number", "x");
        form.setValue("zkurl", zk.getConnectString());
        // A root path without a leading "/" is refused.
        form.setValue("zkrootpath", "kd");
        form.itemClick("bar_save");
        assertTrue(form.shown().contains("error: 配置ZK根路径必须以'/'开头"), form.shown().toString());

        int port = zk.getPort();
        form.setValue("zkrootpath", "/kd");
        // An address list with unreachable ports 1 and 2 next to the live server is refused.
        form.setValue("zkurl", "127.0.0.1:" + port + ",127.0.0.1:1,127.0.0.1:2");
        form.itemClick("bar_save");
        assertTrue(form.shown().contains("error: 配置ZK地址格式错误(ip:port)或集群不可用"), form.shown().toString());

        // duplicate advance keys stop the save before the monitor check
        form.setValue("zkurl", zk.getConnectString());
        // Two advance rows with the same key "k".
        for (int i = 0; i < 2; i++) {
            int row = form.getModel().createNewEntryRow("advanceconfig");
            form.getModel().setValue("advancekey", "k", row);
        }
        form.itemClick("bar_save");
        assertTrue(form.shown().contains("error: 配置项[k]重复,请删除多余配置项。"), form.shown().toString());
        // None of the refused saves stored a cluster.
        assertTrue(EntityStore.load("mc_environment_entity", null).isEmpty());
    }

    @Test
    void maskedValueKeepsItsOwnCiphertextAfterRowDelete() {
        // Rows a and b are both encrypted; deleting row 0 leaves b shown masked.
        DynamicObject e = env("dev", "a", Encrypters.encode("A"), "b", Encrypters.encode("B"));
        HostView form = FormHost.open("mc_environment_entity", e.getLong("id"));
        assertEquals("******", valueOf(form.getModel().getEntryEntity("entryentity"), "b"));
        form.getModel().deleteEntryRow("entryentity", 0);
        form.itemClick("bar_save");
        DynamicObjectCollection stored = load(e.getLong("id")).getDynamicObjectCollection("entryentity");
        // After the delete, b still decodes to "B", so the mask was never written and b did not
        // take a's ciphertext.
        assertEquals(1, stored.size());
        assertEquals("B", Encrypters.decode(valueOf(stored, "b")));
    }

    @Test
    void saveConfirmedWithoutMonitorInstanceStillRunsSavePlugin() {
        DynamicObject e = env("dev", "a", Encrypters.encode("A"));
        // The monitor database has no instance name, so saving asks for confirmation; Yes still
        // saves the monitor link and keeps the encrypted row.
        DynamicObject db = BusinessDataServiceHelper.newDynamicObject("mc_dbconnection_entity");
        db.set("name", "monitor");
        SaveServiceHelper.save(new DynamicObject[]{db});
        HostView form = FormHost.open("mc_environment_entity", e.getLong("id"));
        form.setValue("monitordb", db);
        form.itemClick("bar_save");
        assertTrue(form.shown().contains("confirm: Monitor数据库未配置实例名，是否继续？"), form.shown().toString());
        form.confirm(MessageBoxResult.Yes);
        DynamicObject stored = load(e.getLong("id"));
        assertEquals(db.getLong("id"), stored.getLong("monitordb"));
        assertEquals("A", Encrypters.decode(valueOf(stored.getDynamicObjectCollection("entryentity"), "a")));
    }

    @Test
    void inheritedRowsFollowCommonConfig() {
        // "gone" is deleted from the common configuration after the save. timeout inherits ("1")
        // with its own value 45 over the default 30, and my-opt does not inherit ("0") and is
        // deletable.
        DynamicObject e = env("dev", "gone", Encrypters.encode("x"), "s", Encrypters.encode("S"));
        for (String[] own : new String[][]{{"timeout", "30", "1", "45"}, {"my-opt", "opt", "0", "mine"}}) {
            DynamicObject row = e.getDynamicObjectCollection("entryentity").addNew();
            row.set("confproperty", conf(own[0], own[1], own[2], false));
            row.set("value", own[3]);
            row.set("isdelete", "0".equals(own[2]));
        }
        SaveServiceHelper.save(new DynamicObject[]{e});
        // A must-inherit item added after the cluster was saved.
        conf("c.must", "m", "1", false);
        EntityStore.delete("common_conf_entity", new QFilter[]{new QFilter("number", "=", "gone")});

        // the rows are rebuilt: the new item comes in, the cluster's own values stay, encrypted ones masked
        HostView form = FormHost.open("mc_environment_entity", e.getLong("id"));
        DynamicObjectCollection rows = form.getModel().getEntryEntity("entryentity");
        // Four rows: c.must (new), timeout, my-opt and s; the row for the deleted "gone" is
        // dropped.
        assertEquals(4, rows.size());
        assertEquals("m", valueOf(rows, "c.must"));
        assertEquals("45", valueOf(rows, "timeout"));
        assertEquals("mine", valueOf(rows, "my-opt"));
        assertEquals("******", valueOf(rows, "s"));
        // Three stored rows right after opening: the gone row is already removed from storage, and
        // c.must is not stored until the save.
        assertEquals(3, load(e.getLong("id")).getDynamicObjectCollection("entryentity").size(), "overdue row removed");
        form.itemClick("bar_save");
        DynamicObjectCollection stored = load(e.getLong("id")).getDynamicObjectCollection("entryentity");
        assertEquals("45", valueOf(stored, "timeout"));
        assertEquals("S", Encrypters.decode(valueOf(stored, "s")));

        // an inherited row cannot be deleted
        form.selectEntryRows("entryentity", 0);
        form.itemClick("buttonapdel");
        assertTrue(form.shown().contains("error: 不允许删除公共配置数据！"), form.shown().toString());
    }

    @Test
    void redisSelectAndBlueGreenToggles() {
        DynamicObject redis = BusinessDataServiceHelper.newDynamicObject("mc_redis_entity");
        redis.set("name", "r1");
        SaveServiceHelper.save(new DynamicObject[]{redis});
        DynamicObject e = env("dev");

        HostView form = FormHost.open("mc_environment_entity", e.getLong("id"));
        // The picker returns a map of field to picked record, which the form turns into a one-line
        // summary.
        form.click("redisselect");
        assertEquals("redis_select", form.shownForms().get(0).getFormId());
        Map<String, Object> picked = new HashMap<>();
        picked.put("redisalgo", redis);
        picked.put("rediscache", redis);
        form.closeChild(picked);
        assertEquals("redis algo:r1;redis缓存:r1", form.getModel().getValue("redisselect"));

        // With blue-green deployment enabled by this property, turning on blue-green while gray
        // upgrade is on is refused and bgcluster reverts to false.
        System.setProperty("mc.bgdeploy.enable", "true");
        form.setValue("grayupgrade", true);
        form.setValue("bgcluster", true);
        assertFalse((Boolean) form.getModel().getValue("bgcluster"));
        assertTrue(form.shown().contains("error: 灰度升级和蓝绿升级不可同时开启。"), form.shown().toString());

        // a data centre of the cluster without meta database A refuses blue-green
        form.setValue("grayupgrade", false);
        // An enabled data centre under a tenant of this cluster that has no meta database A.
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        tenant.set("cluster", e.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        dc.set("name", "dc1");
        dc.set("enable", "1");
        dc.set("tenantid", tenant.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{dc});
        form.setValue("bgcluster", true);
        assertTrue(form.shown().contains("error: 数据中心[dc1]未配置元数据库A；"), form.shown().toString());
    }

    @Test
    void syncDevResourcesToAppStore(@TempDir Path dir) throws Exception {
        Path appstore = Files.createDirectories(dir.resolve("appstore/cosmic"));
        Files.writeString(appstore.resolve("bos.jar"), "jar");
        Path statics = Files.createDirectories(dir.resolve("static"));
        Files.writeString(statics.resolve("index.html"), "html");
        Files.writeString(statics.resolve("ierp-static.zip"), "zip");
        // The machine record logs in to the mock SSH server with the same user and the encoded
        // password.
        try (SshMachine ssh = SshMachine.start("mc", "mc-pwd")) {
            DynamicObject machine = BusinessDataServiceHelper.newDynamicObject("mc_machine_entity");
            machine.set("name", "appstore");
            machine.set("ip", "127.0.0.1");
            machine.set("port", ssh.getPort());
            machine.set("loginuser", "mc");
            machine.set("loginpassword", Encrypters.encode("mc-pwd"));
            SaveServiceHelper.save(new DynamicObject[]{machine});
            // Patch-warehouse settings: the machine id, the temp directory as path, and a URL.
            for (String[] kv : new String[][]{{"patchwarehousemachine", machine.getString("id")},
                    {"patchwarehousepath", dir.toString()}, {"patchwarehouseurl", "http://127.0.0.1:1/"}}) {
                DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("mc_selfconf_entity");
                conf.set("key", kv[0]);
                conf.set("value", kv[1]);
                SaveServiceHelper.save(new DynamicObject[]{conf});
            }
            DynamicObject e = env("dev");
            e.set("appstoremachine", machine);
            e.set("path", appstore.toString());
            e.set("url", "http://127.0.0.1:1/appstore/cosmic");
            e.set("static_rs_machine", machine);
            e.set("static_rs_path", statics.toString());
            SaveServiceHelper.save(new DynamicObject[]{e});

            HostView form = FormHost.open("mc_environment_entity", e.getLong("id"));
            form.itemClick("btnsyncproj");
            // The result goes to appstore/dev_env next to cosmic, and the success message gives
            // its URL.
            assertTrue(form.shown().contains("message: 同步开发资源成功，开发文件地址为http://127.0.0.1:1/appstore/dev_env/"),
                    form.shown().toString());
            Path devEnv = dir.resolve("appstore/dev_env");
            // update.md5 lists cosmic.zip with the MD5 of the zip written there. webapp.zip holds
            // index.html but leaves out ierp-static.zip.
            String md5 = Files.readString(devEnv.resolve("update.md5"));
            assertTrue(md5.contains("cosmic.zip=" + DigestUtils.md5Hex(Files.readAllBytes(devEnv.resolve("cosmic.zip")))), md5);
            try (ZipFile zip = new ZipFile(devEnv.resolve("webapp.zip").toFile())) {
                assertTrue(zip.getEntry("index.html") != null && zip.getEntry("ierp-static.zip") == null);
            }
        }
    }

    @Test
    void syncBlueConfigsIntoGreen() {
        // The green cluster is marked as green, and the blue cluster, with blue-green on, points
        // to it.
        DynamicObject green = env("green");
        green.set("isgreencluster", true);
        SaveServiceHelper.save(new DynamicObject[]{green});
        DynamicObject blue = env("blue", "k1", Encrypters.encode("v1"));
        blue.set("bgcluster", true);
        blue.set("greencluster", green);
        SaveServiceHelper.save(new DynamicObject[]{blue});

        HostView form = FormHost.open("mc_environment_entity", green.getLong("id"));
        // The operation runs on the green cluster's form and copies blue's k1 row, whose value
        // still decodes to "v1".
        form.invokeOperation("syncblueconfigs");
        assertTrue(form.shown().contains("success: 同步配置成功"), form.shown().toString());
        assertEquals("v1", Encrypters.decode(valueOf(load(green.getLong("id")).getDynamicObjectCollection("entryentity"), "k1")));
    }
}
