package kd.bos.mc.utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Rows for the publishing tests: a cluster on the given ZooKeeper and its tenants. A test class that extends it
 * gets a ZooKeeper (zk) for its tests.
 */
public class ZkTestData {

    private static final AtomicInteger SEQ = new AtomicInteger();

    protected static TestingServer zk;

    @BeforeAll
    protected static void startZk() throws Exception {
        zk = new TestingServer(true);
    }

    @AfterAll
    protected static void stopZk() throws Exception {
        zk.close();
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A cluster with a unique number, its root path "/kd". */
    public static DynamicObject cluster(String zkUrl) {
        return save("mc_environment_entity", "number", "env" + SEQ.incrementAndGet(), "zkurl", zkUrl,
                "zkrootpath", "/kd/", "envtype", "dev");
    }

    /** A tenant of the cluster, with one enabled data centre when withDc. */
    public static DynamicObject tenant(DynamicObject cluster, boolean withDc) {
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        tenant.set("billno", "t" + SEQ.incrementAndGet());
        tenant.set("cluster", cluster);
        DynamicObject param = tenant.getDynamicObjectCollection("entryentity1").addNew();
        param.set("key", "mykey");
        param.set("value", "myvalue");
        DynamicObject lang = tenant.getDynamicObjectCollection("languageentry").addNew();
        lang.set("langnumber", "zh_CN");
        lang.set("isdefault", true);
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        if (withDc) {
            save("mc_datacenter_entity", "number", tenant.getString("billno") + "_dc", "name", "dc",
                    "tenantid", tenant.getLong("id"), "enable", "1");
        }
        return tenant;
    }
}
