/*
 * Publishes cluster configuration into one Curator TestingServer shared by the class and reads the
 * nodes back with DefaultZookeeperSender under "/kd/<cluster number>/". The first test drives the
 * cluster list's deploy2zk button on two selected clusters. It checks every kind of node that is
 * written: plain and hidden values, cluster overrides, the Redis address, properties files, tenant
 * data, KMS keys, gray flags and blue/green background-task flags. The other two tests call
 * ZookeeperDeployHelper directly through deploy(). One checks that the monitor database is
 * published only once its stored procedures exist, and the other checks how gray version rows
 * become common properties. The entity store is cleared before each test, so rows saved by one
 * test do not feed the next publication.
 */
package kd.bos.mc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Publishing a cluster's configuration to ZooKeeper, as the cluster list's deploy2zk does.
 */
class ZookeeperDeployHelperTest {

    /**
     * Every test publishes to this one server; ZkTestData gives each cluster a unique number, so
     * their node paths do not collide.
     */
    private static TestingServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestingServer(true);
    }

    @BeforeEach
    void clean() {
        EntityStore.clear();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Builds a configuration tree node: parent is either a saved node, whose id string is used, or
     * a raw id such as "root_id" for the top node, and leaf nodes carry the value to publish.
     */
    private static DynamicObject conf(String number, Object parent, boolean leaf, String value) {
        String parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getString("id") : (String) parent;
        return ZkTestData.save("common_conf_entity", "number", number, "parent", parentId, "isleaf", leaf, "value", value);
    }

    /**
     * Publishes env's configuration through the given sender, with env's entryentity rows as the
     * cluster's own overrides, and returns the warning text of deployToZookeeper.
     */
    private static String deploy(DynamicObject env, DefaultZookeeperSender sender) {
        return new ZookeeperDeployHelper(sender, env.getDynamicObjectCollection("entryentity")).deployToZookeeper();
    }

    @Test
    void publishesSelectedClustersFromTheListWithTheGreenCluster() throws Exception {
        // The tree is config/common/prop with leaf values, plus config/common/app.properties,
        // whose leaves become one file node.
        DynamicObject common = conf("common", conf("config", "root_id", false, null), false, null);
        DynamicObject prop = conf("prop", common, false, null);
        conf("mc.a", prop, true, "1");
        // A value starting with "#" is expected not to be published at all (see the checkExists
        // assertion below).
        conf("mc.hidden", prop, true, "#secret");
        DynamicObject over = conf("mc.over", prop, true, "common");
        conf("redis.serversForSession", prop, true, "");
        DynamicObject file = conf("app.properties", common, false, null);
        conf("x", file, true, "1");
        conf("y", file, true, "2");
        DynamicObject env = ZkTestData.cluster(server.getConnectString());
        env.set("redissession", ZkTestData.save("mc_redis_entity", "mode", "redis", "ip", "127.0.0.1", "port", 6390,
                "password", Encrypters.encode("pwd")));
        DynamicObject row = env.getDynamicObjectCollection("entryentity").addNew();
        row.set("confproperty", over);
        // The cluster override " env " is expected to replace "common" for mc.over and to be
        // published trimmed as "env".
        row.set("value", " env ");
        SaveServiceHelper.save(new DynamicObject[]{env});
        // t1 gets an enabled data centre and t2 none, so t2's data node is expected to be "[]" and
        // the warning to name t2.
        DynamicObject t1 = ZkTestData.tenant(env, true);
        DynamicObject t2 = ZkTestData.tenant(env, false);
        // An enabled KMS row linked to t1 with one enabled data key yields kms.properties of the
        // form kms.key={"<data key id>":"enc"}.
        DynamicObject kms = ZkTestData.save("mc_kms_entity", "enable", "1", "keystatus", "1");
        kms.getDynamicObjectCollection("tenant").addNew().set("fbasedataid", t1.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{kms});
        DynamicObject dataKey = ZkTestData.save("mc_kms_data_key", "cmk", kms.getLong("id"), "enable", "1", "datakey", "enc");
        DynamicObject green = ZkTestData.cluster(server.getConnectString());
        DynamicObject blue = ZkTestData.cluster(server.getConnectString());
        // blue is a blue/green cluster paired with green; green is never selected, yet it is
        // expected to receive env.type and mc.background.task "false", while blue gets "true".
        blue.set("bgcluster", true);
        blue.set("greencluster", green);
        SaveServiceHelper.save(new DynamicObject[]{blue});

        String envNum = env.getString("number");
        DefaultZookeeperSender sender = new DefaultZookeeperSender(envNum, server.getConnectString(), "/kd");
        // Seeded before publishing: old.key is expected to be removed by the deploy, while
        // grayingAppGroup is expected to keep its value.
        sender.setCommonPropData("old.key", "stale");
        sender.setCommonPropData("grayingAppGroup", "g00001");
        HostView list = FormHost.openList("mc_environment_entity");
        // Only env and blue are selected; deploy2zk runs for the selection and its messages are
        // collected from list.shown().
        list.select(env.getPkValue(), blue.getPkValue());
        list.itemClick("deploy2zk");
        String warn = String.join("|", list.shown());

        String p = "/kd/" + envNum + "/config/common/prop/";
        assertEquals("1", sender.getData(p + "mc.a"));
        assertFalse(sender.checkExists(p + "mc.hidden"));
        assertEquals("env", sender.getData(p + "mc.over"));
        String redis = sender.getData(p + "redis.serversForSession");
        assertTrue(redis.startsWith("redis:127.0.0.1:6390/"), redis);
        assertEquals("pwd", Encrypters.decode(redis.substring("redis:127.0.0.1:6390/".length())), redis);
        assertEquals("x=1\ny=2", sender.getData("/kd/" + envNum + "/config/common/app.properties"));
        assertEquals(2, JSON.parseArray(sender.getData(p + "mc.tenant.ids")).size());
        assertEquals("dev", sender.getData(p + "env.type"));
        String t1Num = t1.getString("billno");
        String t2Num = t2.getString("billno");
        assertTrue(sender.getData(p + "mc.tenant." + t1Num + ".data").contains(t1Num + "_dc"));
        assertEquals("[]", sender.getData(p + "mc.tenant." + t2Num + ".data"));
        assertTrue(warn.contains(t2Num) && warn.contains("部分租户"), warn);
        assertEquals("myvalue", sender.getData(p + t1Num + "_mykey"));
        assertEquals("kms.key={\"" + dataKey.getLong("id") + "\":\"enc\"}", sender.getData(p + "kms.properties"));
        assertTrue(sender.getData(p + "mc.tenant." + t1Num + ".i18n.language").contains("zh_CN"));
        assertEquals("false", sender.getData(p + "mc.gray.upgrade"));
        assertFalse(sender.checkExists(p + "old.key"));
        assertEquals("g00001", sender.getData(p + "grayingAppGroup"));
        // This sender is built from the stored cluster id alone, so it reads green's own ZooKeeper
        // address and root from its saved row.
        DefaultZookeeperSender greenSender = new DefaultZookeeperSender(green.getLong("id"));
        assertEquals("dev", greenSender.getCommonPropData("env.type"));
        assertEquals("false", greenSender.getCommonPropData("mc.background.task"));
        assertEquals("true", new DefaultZookeeperSender(blue.getLong("id")).getCommonPropData("mc.background.task"));
    }

    @Test
    void publishesMonitorDatabaseOnlyWhenItsProceduresExist() throws Exception {
        // The process id in the name keeps concurrent test runs on the same MySQL from sharing a
        // database.
        String dbName = "mc_zk_monitor_" + ProcessHandle.current().pid();
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3307/", "mc", "mc");
             Statement st = conn.createStatement()) {
            // Dropping first makes the database start empty even if an earlier run left it with
            // procedures.
            st.execute("DROP DATABASE IF EXISTS " + dbName);
            st.execute("CREATE DATABASE " + dbName);
        }
        DynamicObject db = ZkTestData.save("mc_dbconnection_entity", "dbtype", "mysql", "ip", "127.0.0.1", "port", 3307,
                "username", "mc", "password", Encrypters.encode("mc"), "instancename", "");
        DynamicObject env = ZkTestData.cluster(server.getConnectString());
        env.set("monitordb", db);
        env.set("dbinstance", dbName);
        SaveServiceHelper.save(new DynamicObject[]{env});
        DefaultZookeeperSender sender = new DefaultZookeeperSender(env.getString("number"), server.getConnectString(), "/kd");
        String node = "/kd/" + env.getString("number") + "/runtime/monitor/config/dbConfig";

        String warn = deploy(env, sender);
        // Without the four procedures, the warning lists them and the dbConfig node is not
        // written.
        assertTrue(warn.contains("缺少存储过程[p_AlterColumn，p_AlterPK，p_DropIdx，p_ModifyObjectName]"), warn);
        assertFalse(sender.checkExists(node));

        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3307/" + dbName, "mc", "mc");
             Statement st = conn.createStatement()) {
            // Procedures with empty bodies are enough for the second deploy to publish the monitor
            // database.
            st.execute("CREATE PROCEDURE p_AlterColumn(a TEXT, b TEXT, c TEXT, d TEXT, e TEXT, f TEXT) BEGIN END");
            st.execute("CREATE PROCEDURE p_AlterPK(a TEXT, b TEXT, c TEXT, d TEXT) BEGIN END");
            st.execute("CREATE PROCEDURE p_DropIdx(a TEXT, b TEXT) BEGIN END");
            st.execute("CREATE PROCEDURE p_ModifyObjectName(a TEXT, b TEXT, c TEXT, d TEXT, e TEXT) BEGIN END");
            // Once the message matching that pattern is removed, no other warning may remain.
            assertEquals("", deploy(env, sender).replaceAll("环境.*仅环境配置发布成功", ""));
            // The database is dropped before the node is read, since the assertions below read
            // only the published JSON in ZooKeeper.
            st.execute("DROP DATABASE " + dbName);
        }
        assertEquals(dbName, JSON.parseObject(sender.getData(node)).getString("dbName"));
        assertEquals(3307, JSON.parseObject(sender.getData(node)).getIntValue("port"));
    }

    @Test
    void publishesGrayVersions() throws Exception {
        DynamicObject env = ZkTestData.cluster(server.getConnectString());
        // g00001 covers all apps and is older (createtime 1000), so it is expected as
        // mainAppGroup. g00002 covers data centres "1,2" (createtime 2000), so it becomes
        // grayingAppGroup, with its centres split into {"g00002":["1","2"]}.
        ZkTestData.save("mc_gray_version", "envid", env.getLong("id"), "appgroup", "g00001", "allappgray", true,
                "createtime", 1000L);
        ZkTestData.save("mc_gray_version", "envid", env.getLong("id"), "appgroup", "g00002", "allappgray", false,
                "upgradedc", "1,2", "createtime", 2000L);
        DefaultZookeeperSender sender = new DefaultZookeeperSender(env.getString("number"), server.getConnectString(), "/kd");
        deploy(env, sender);
        assertEquals("g00001", sender.getCommonPropData("mainAppGroup"));
        assertEquals("", sender.getCommonPropData("preMainAppGroup"));
        assertEquals("g00002", sender.getCommonPropData("grayingAppGroup"));
        assertEquals("{\"g00002\":[\"1\",\"2\"]}", sender.getCommonPropData("grayingGroupWithAccount"));
    }
}
