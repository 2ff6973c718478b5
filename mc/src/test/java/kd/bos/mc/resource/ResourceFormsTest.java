package kd.bos.mc.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.github.fppt.jedismock.RedisServer;
import com.github.fppt.jedismock.server.ServiceOptions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import mc.server.SshMachine;
import olap.server.OlapServer;

/**
 * The resource forms, each opened through the form host with input typed into it.
 */
class ResourceFormsTest {

    @BeforeEach
    void emptyStore() {
        EntityStore.clear();
    }

    private static HostView open(String formId, Object... fields) {
        HostView view = FormHost.open(formId);
        for (int i = 0; i < fields.length; i += 2) {
            view.setValue((String) fields[i], fields[i + 1]);
        }
        return view;
    }

    private static DynamicObject stored(String entity) {
        DynamicObject[] all = BusinessDataServiceHelper.load(entity, null, null);
        return all.length == 0 ? null : all[0];
    }

    @Test
    void dbConnectionTestsSavesListsAndKeepsMaskedPassword() {
        HostView view = open("mc_dbconnection_entity", "name", "maria", "dbtype", "mysql", "username", "mc",
                "password", "mc", "ip", "127.0.0.1", "port", 3307);
        view.itemClick("bar_more");
        assertTrue(view.shown().contains("success: 连接成功"), view.shown().toString());
        assertTrue(view.itemClick("bar_save").isSuccess(), view.shown().toString());
        DynamicObject conn = stored("mc_dbconnection_entity");
        assertEquals(16, conn.getString("number").length());
        assertEquals("mc", Encrypters.decode(conn.getString("password")));

        // reopened, the password shows masked; saving the mask keeps the stored password
        HostView edit = FormHost.open("mc_dbconnection_entity", conn.getPkValue());
        assertEquals("******", edit.getModel().getValue("password"));
        assertTrue(edit.itemClick("bar_save").isSuccess(), edit.shown().toString());
        assertEquals("mc", Encrypters.decode(stored("mc_dbconnection_entity").getString("password")));

        // a wrong password cancels the save
        HostView wrong = open("mc_dbconnection_entity", "name", "bad", "dbtype", "mysql", "username", "mc",
                "password", "nope", "ip", "127.0.0.1", "port", 3307);
        assertFalse(wrong.itemClick("bar_save").isSuccess());
        assertTrue(wrong.shown().contains("error: 连接失败，详情请查看MC操作日志"));

        // the list shows the address; delete is refused while a data centre uses the connection
        HostView list = FormHost.openList("mc_dbconnection_entity");
        assertEquals("127.0.0.1:3307", list.rows().get(0).getString("ip"));
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        dc.getDynamicObjectCollection("entryentity").addNew().set("dbsource", conn.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {dc});
        list.select(conn.getPkValue());
        assertFalse(list.itemClick("tbldel").isSuccess());
        assertTrue(list.shown().contains("tip: 数据库[maria]已经被使用，无法删除"));
    }

    @Test
    void machineSaveTestsSshLoginWithPasswordOrKey() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        try (SshMachine ssh = SshMachine.start("deploy", "s3cret")) {
            ssh.authorize(key.getPublic());
            HostView view = open("mc_machine_entity", "name", "app", "ip", "127.0.0.1", "port", ssh.getPort(),
                    "loginuser", "deploy", "loginpassword", "s3cret");
            assertTrue(view.itemClick("bar_save").isSuccess(), view.shown().toString());
            assertEquals("s3cret", Encrypters.decode(stored("mc_machine_entity").getString("loginpassword")));

            HostView wrong = open("mc_machine_entity", "name", "app2", "ip", "127.0.0.1", "port", ssh.getPort(),
                    "loginuser", "deploy", "loginpassword", "wrong");
            assertFalse(wrong.itemClick("bar_save").isSuccess());
            assertTrue(wrong.shown().contains("error: 连接失败，详情请查看相关日志。"));

            String pem = "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
            HostView byKey = open("mc_machine_entity", "name", "app3", "ip", "127.0.0.1", "port", ssh.getPort(),
                    "loginuser", "deploy", "usekeyfile", true, "keyfile", "app3_rsa", "privatekey_tag", pem);
            assertTrue(byKey.itemClick("bar_save").isSuccess(), byKey.shown().toString());
        }
    }

    @Test
    void olapTestsAndSavesAgainstTheOlapServer() throws Exception {
        try (OlapServer olap = OlapServer.start()) {
            olap.addUser("olap", "pw");
            HostView view = open("mc_olap_entity", "number", "olap01", "name", "cube", "ip", "127.0.0.1",
                    "port", olap.getPort(), "username", "olap", "password", "pw");
            view.itemClick("bar_more");
            assertTrue(view.shown().contains("success: 连接成功。"));
            assertTrue(view.itemClick("bar_save").isSuccess(), view.shown().toString());
            assertEquals("pw", Encrypters.decode(stored("mc_olap_entity").getString("password")));

            view.setValue("password", "other");
            assertFalse(view.itemClick("bar_save").isSuccess());
            assertTrue(view.shown().contains("error: 连接失败，请填写正确的连接信息。"));
        }
    }

    @Test
    void redisTestsAndSavesWithUniqueNameAndDeployInfo() throws Exception {
        RedisServer redis = RedisServer.newRedisServer(0, InetAddress.getLoopbackAddress()).start();
        RedisServer cluster = RedisServer.newRedisServer(0, InetAddress.getLoopbackAddress())
                .setOptions(ServiceOptions.defaultOptions().withClusterModeEnabled()).start();
        try {
            HostView view = open("mc_redis_entity", "name", "cache", "mode", "redis", "ip", "127.0.0.1",
                    "port", redis.getBindPort());
            view.itemClick("bar_test");
            assertTrue(view.shown().contains("success: 连接成功"));
            assertTrue(view.itemClick("bar_save").isSuccess(), view.shown().toString());
            assertEquals("redis:127.0.0.1:" + redis.getBindPort(), stored("mc_redis_entity").getString("deployinfo"));

            HostView unnamed = open("mc_redis_entity", "mode", "redis", "ip", "127.0.0.1", "port", redis.getBindPort());
            unnamed.itemClick("bar_test");
            assertEquals(List.of("error: 请输入表单必填项"), unnamed.shown());

            HostView same = open("mc_redis_entity", "name", "cache", "mode", "redis", "ip", "127.0.0.1",
                    "port", redis.getBindPort());
            assertFalse(same.itemClick("bar_save").isSuccess());
            assertTrue(same.shown().contains("error: 名称[cache]已存在，请修改"));

            String urls = "127.0.0.1:" + cluster.getBindPort();
            HostView shards = open("mc_redis_entity", "name", "shards", "mode", "cluster", "urls", urls);
            assertTrue(shards.itemClick("bar_save").isSuccess(), shards.shown().toString());
            assertEquals("cluster:" + urls, BusinessDataServiceHelper.load("mc_redis_entity", null, null)[1].getString("deployinfo"));

            HostView notCluster = open("mc_redis_entity", "name", "plain", "mode", "cluster", "urls", "127.0.0.1:" + redis.getBindPort());
            notCluster.itemClick("bar_test");
            assertTrue(notCluster.shown().contains("error: redis实例已禁用集群，请更新redis配置文件"), notCluster.shown().toString());
        } finally {
            redis.stop();
            cluster.stop();
        }
    }

    @Test
    void zookeeperSaveReachesTheClustersUsingIt() throws Exception {
        try (TestingServer zk = new TestingServer()) {
            HostView bad = open("mc_zookeeper_entity", "name", "zk", "url", zk.getConnectString(), "rootpath", "mc");
            assertFalse(bad.itemClick("bar_save").isSuccess());
            assertTrue(bad.shown().contains("error: 根目录必须以\"/\"开头"));

            HostView view = open("mc_zookeeper_entity", "name", "zk", "url", zk.getConnectString(), "rootpath", "/mc/",
                    "username", "u", "password", "p");
            view.itemClick("bar_test");
            assertTrue(view.shown().contains("success: 连接成功"), view.shown().toString());
            assertTrue(view.itemClick("bar_save").isSuccess(), view.shown().toString());

            DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
            env.set("zookeeper", stored("mc_zookeeper_entity").getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {env});
            view.itemClick("bar_save");
            DynamicObject saved = stored("mc_environment_entity");
            assertEquals(zk.getConnectString(), saved.getString("zkurl"));
            assertEquals("/mc", saved.getString("zkrootpath"));
            assertEquals("p", Encrypters.decode(saved.getString("zkpassword")));
        }
    }

    @Test
    void dbKeysRouteKeysAndEsArchive() {
        HostView key = open("mc_dbkey_entity", "number", "1db", "name", "x");
        key.itemClick("bar_save");
        assertTrue(key.shown().get(0).startsWith("error: 分库标识只能由"));
        open("mc_dbkey_entity", "number", "sys", "name", "系统库").itemClick("bar_save");
        HostView again = open("mc_dbkey_entity", "number", "sys", "name", "again");
        again.itemClick("bar_save");
        assertTrue(again.shown().contains("error: 分库标识[sys]已存在"));

        HostView routes = FormHost.openList("routekey_entity");
        DynamicObject route = routes.rows().get(0);
        assertEquals("sys", route.getString("routekey"));
        assertEquals("sys", route.getDynamicObject("dbkey").getString("number"));

        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("mc_es_archive");
        p.setCustomParam("data", "{\"key\":\"k1\",\"name\":\"n\",\"desc\":\"d\",\"esCluster\":7}");
        HostView es = FormHost.open(p, null);
        es.itemClick("bar_save");
        assertEquals(Map.of("key", "k1", "name", "n", "desc", "d", "esCluster", 7L), new java.util.HashMap<>((JSONObject) es.getReturnData()));
        assertTrue(es.isClosed());
    }
}
