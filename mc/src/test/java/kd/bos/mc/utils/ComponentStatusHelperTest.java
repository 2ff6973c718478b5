package kd.bos.mc.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

import com.github.fppt.jedismock.RedisServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Component probes of a cluster (ZooKeeper, Redis, message queue), database probes and advanced settings.
 */
class ComponentStatusHelperTest {

    @Test
    void probesClusterComponents() throws Exception {
        // Redis is not AutoCloseable here, so it is started outside the try-with-resources and
        // stopped in the finally block.
        RedisServer redis = RedisServer.newRedisServer().start();
        // Port 0 lets the socket take any free port; while it listens, checkMQStatus is expected
        // to pass, and once it is closed the same call is expected to throw.
        try (TestingServer zk = new TestingServer(true); ServerSocket mq = new ServerSocket(0)) {
            DynamicObject env = ZkTestData.cluster(zk.getConnectString());
            env.set("redissession", ZkTestData.save("mc_redis_entity", "mode", "redis", "ip", "127.0.0.1",
                    "port", redis.getBindPort()));
            DynamicObject row = env.getDynamicObjectCollection("entryentity").addNew();
            row.set("confproperty", ZkTestData.save("common_conf_entity", "number", "mq.server", "isleaf", true));
            row.set("value", "amqp://mc:mc@127.0.0.1:" + mq.getLocalPort() + "/vhost");
            // The helper is given only the cluster id, so the Redis link and the configuration row
            // must be saved before it is built.
            SaveServiceHelper.save(new DynamicObject[]{env});
            ComponentStatusHelper helper = new ComponentStatusHelper(env.getLong("id"));

            assertDoesNotThrow(helper::checkZookeeperStatus);
            assertDoesNotThrow(helper::checkRedisStatus);
            assertDoesNotThrow(helper::checkMQStatus);
            mq.close();
            assertThrows(KDException.class, helper::checkMQStatus);
            zk.stop();
            // Stopping ZooKeeper turns the status check into a KDException whose error code is
            // "801".
            assertEquals("801", assertThrows(KDException.class, helper::checkZookeeperStatus).getErrorCode().getCode());
        } finally {
            redis.stop();
        }
    }

    @Test
    void checksDatabaseInstances() throws Exception {
        // Creates the database that the first dbExists call must find; IF NOT EXISTS keeps reruns
        // from failing.
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3307/", "mc", "mc");
             Statement st = conn.createStatement()) {
            st.execute("CREATE DATABASE IF NOT EXISTS mc_probe");
        }
        // The stored password is encoded with Encrypters.encode, matching how the connection rows
        // hold it.
        long dbId = ZkTestData.save("mc_dbconnection_entity", "dbtype", "mysql", "ip", "127.0.0.1", "port", 3307,
                "username", "mc", "password", Encrypters.encode("mc"), "instancename", "").getLong("id");
        assertTrue(DbExecHelper.dbExists(dbId, "mc_probe", Collections.emptyList()));
        assertFalse(DbExecHelper.dbExists(dbId, "mc_probe_missing", Collections.emptyList()));
        // Takes a free port and closes it before probing, so nothing listens on the saved port.
        try (ServerSocket closed = new ServerSocket(0)) {
            long downId = ZkTestData.save("mc_dbconnection_entity", "dbtype", "mysql", "ip", "127.0.0.1",
                    "port", closed.getLocalPort(), "username", "mc", "password", Encrypters.encode("mc")).getLong("id");
            closed.close();
            // dbExists lets the connection failure escape, while dbExistsIgnoredFailed turns the
            // same failure into false.
            assertThrows(Exception.class, () -> DbExecHelper.dbExists(downId, "mc_probe", Collections.emptyList()));
            assertFalse(DbExecHelper.dbExistsIgnoredFailed(downId, "mc_probe"));
        }
    }

    @Test
    void readsAdvancedSettingsWithDefaults() {
        DynamicObject env = ZkTestData.cluster("127.0.0.1:1");
        long envId = env.getLong("id");
        DynamicObject interval = env.getDynamicObjectCollection("advanceconfig").addNew();
        interval.set("advancekey", "mc.upgrade.restart.podcheck.interval");
        // An interval of "0" is stored, yet the helper is expected to report 20, and the retry
        // count that was never set comes back as 10.
        interval.set("advancevalue", "0");
        DynamicObject validate = env.getDynamicObjectCollection("advanceconfig").addNew();
        validate.set("advancekey", "mc.validate.before.upgrade");
        // Upper-case "FALSE" still yields true, so only the exact lower-case "false" (saved again
        // below) switches validation off.
        validate.set("advancevalue", "FALSE");
        SaveServiceHelper.save(new DynamicObject[]{env});
        Map<String, Integer> podCheck = AdvanceConfigHelper.getRestartPodCheckConfig(envId);
        assertEquals(20, podCheck.get("mc.upgrade.restart.podcheck.interval"));
        assertEquals(10, podCheck.get("mc.upgrade.restart.podcheck.retrytimes"));
        assertTrue(AdvanceConfigHelper.validateBeforeUpgrade(envId));
        // Changing the entry already held by env and saving env again updates the stored value
        // rather than adding a second entry.
        validate.set("advancevalue", "false");
        SaveServiceHelper.save(new DynamicObject[]{env});
        assertFalse(AdvanceConfigHelper.validateBeforeUpgrade(envId));
    }
}
