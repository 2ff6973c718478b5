/*
 * Drives each API service the way the platform does: the call helper builds one parameter map,
 * then passes it to beforeCustomService and doCustomService in that order. The save helper creates
 * and saves entity rows as fixtures, and the tests check the results both in the returned
 * ApiResult and in the stored rows. Some tests start local SSH, mservice and HTTP file servers in
 * try-with-resources, so each server is closed at the end of its block.
 */
package kd.bos.mc.api.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import mc.server.HttpFileServer;
import mc.server.SshMachine;
import mservice.server.MserviceServer;

/**
 * The API services as the platform calls them: beforeCustomService, then doCustomService.
 */
public class ApiServicesTest {

    public static ApiResult call(McApiService service, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // Arguments are read as key, value pairs; an odd count throws at keyValues[i + 1], and a
        // key that is not a String fails the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        // beforeCustomService gets the same map instance first, so anything it stores in the map
        // is visible to doCustomService.
        service.beforeCustomService(params);
        return service.doCustomService(params);
    }

    static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        // The returned object is used for its id afterwards, so callers read getLong("id") only
        // after this save.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * The info service takes no parameters; the test finds its own cluster by number among
     * whatever clusters exist.
     */
    @Test
    void mcInfoListsEachClusterWithItsTenants() {
        long env = save("mc_environment_entity", "number", "info_env", "zkurl", "127.0.0.1:2181").getLong("id");
        save("mc_tenants", "billno", "info_t1", "cluster", env);
        save("mc_tenants", "billno", "info_t2", "cluster", env);

        JSONArray clusters = (JSONArray) call(new getMcInfoService()).getData();
        JSONObject cluster = clusters.stream().map(JSONObject.class::cast)
                .filter(c -> "info_env".equals(c.getString("clusterNumber"))).findFirst().orElseThrow();
        assertEquals("127.0.0.1:2181", cluster.getString("zkUrl"));
        // The tenant numbers are cast to a String array, so the service must return a Java array,
        // not a JSON array, listing info_t1 before info_t2.
        assertArrayEquals(new String[] {"info_t1", "info_t2"}, (String[]) cluster.get("tenantNumber"));
    }

    @Test
    void selfConfIsUpsertedAndDuplicatesRemoved() {
        // Two rows with the same key are seeded so the service must fold them into one.
        save("mc_selfconf_entity", "key", "attachmenturl", "value", "old1");
        save("mc_selfconf_entity", "key", "attachmenturl", "value", "old2");

        // The padded value checks trimming, and the camel-case parameter names are expected to map
        // to lower-case stored keys such as attachmenturl and mcserviceurl.
        assertTrue(call(new EditMCSelfConf(), "attachmentUrl", " http://127.0.0.1/att ", "mcServiceUrl", "http://127.0.0.1/mc").getSuccess());

        DynamicObject[] att = BusinessDataServiceHelper.load("mc_selfconf_entity", "value", new QFilter("key", "=", "attachmenturl").toArray());
        assertEquals(1, att.length);
        assertEquals("http://127.0.0.1/att", att[0].getString("value"));
        assertEquals(1, BusinessDataServiceHelper.load("mc_selfconf_entity", "value", new QFilter("key", "=", "mcserviceurl").toArray()).length);
    }

    @Test
    void machineIsAddedAfterLoginTestAndDeletedOnlyWhenUnused() throws Exception {
        // The local SSH server accepts only user mc with password secret, which lets a wrong
        // password fail the login test.
        try (SshMachine ssh = SshMachine.start("mc", "secret")) {
            String port = String.valueOf(ssh.getPort());
            // A wrong password must block the add, so a machine is saved only after a successful
            // login.
            assertFalse(call(new EditMachineService(), "name", "api_m0", "ip", "127.0.0.1", "port", port, "username", "mc", "password", "wrong").getSuccess());
            assertTrue(call(new EditMachineService(), "name", "api_m1", "ip", "127.0.0.1", "port", port, "username", "mc", "password", "secret").getSuccess());
            // A second add with a name already saved is refused.
            assertFalse(call(new EditMachineService(), "name", "api_m1", "ip", "127.0.0.1", "port", port, "username", "mc", "password", "secret").getSuccess());
            // Port 70000 is above the TCP maximum of 65535 and is refused.
            assertFalse(call(new EditMachineService(), "name", "api_m2", "ip", "127.0.0.1", "port", "70000", "username", "mc", "password", "secret").getSuccess());
        }
        DynamicObject machine = BusinessDataServiceHelper.loadSingle("mc_machine_entity", "id,loginpassword", new QFilter("name", "=", "api_m1").toArray());
        // The stored login password is encoded and must decode back to the plain value.
        assertEquals("secret", Encrypters.decode(machine.getString("loginpassword")));

        DynamicObject env = save("mc_environment_entity", "number", "machine_env", "appstoremachine", machine.getLong("id"));
        // Delete is refused while an environment still references the machine as its app store
        // machine.
        assertFalse(call(new EditMachineService(), "name", "api_m1", "operation", "delete").getSuccess());
        env.set("appstoremachine", null);
        SaveServiceHelper.save(new DynamicObject[] {env});
        // Delete runs after the SSH server has closed, so it does not need a login.
        assertTrue(call(new EditMachineService(), "name", "api_m1", "operation", "delete").getSuccess());
        assertEquals(null, BusinessDataServiceHelper.loadSingle("mc_machine_entity", "id", new QFilter("name", "=", "api_m1").toArray()));
    }

    @Test
    void upgradeStateOfAClusterDataCentreComesFromItsMservice(@TempDir Path dir) throws Exception {
        // The file served over HTTP is the dm package that the mock mservice downloads.
        Files.writeString(dir.resolve("dm.zip"), "dm");
        try (MserviceServer ms = MserviceServer.start(); HttpFileServer http = HttpFileServer.start(dir)) {
            long env = save("mc_environment_entity", "number", "state_env", "serviceurl", ms.getServiceUrl()).getLong("id");
            long tenant = save("mc_tenants", "billno", "state_t", "cluster", env).getLong("id");
            long dc = save("mc_datacenter_entity", "tenantid", tenant).getLong("id");
            // The mock mservice must know this tenant and data center before it issues a token for
            // them.
            ms.addDataCenter("state_t", dc);
            String url = UpgradeUtil.getMserviceUrl(env);
            String token = MserviceApiUtil.getAccessToken(url, "state_t", String.valueOf(dc), true);
            String taskId = MserviceApiUtil.deployDm(url, token, "state_t", Map.of("dmurl", http.getUrl() + "dm.zip", "productNumber", "cosmic_bos"));
            // The numeric task id returned by deployDm is stored as the log's version, linking the
            // log row to the mservice task.
            long logId = save("mc_datacenter_update_log", "scriptname", "dm.zip", "datacenterid", dc, "version", Long.parseLong(taskId),
                    "userid", 0L).getLong("id");

            JSONObject state = null;
            // Polls every 100 ms, for at most 50 tries, while no state has come back or the status
            // is still "2"; the loop ends early on any other status.
            for (int i = 0; i < 50 && (state == null || "2".equals(state.getString("status"))); i++) {
                Thread.sleep(100);
                state = (JSONObject) call(new UpgradestateService(), "taskid", logId, "cosmicOnly", true).getData();
            }
            // The JSON text is the failure message, so a wrong status shows the whole state.
            assertEquals("1", state.getString("status"), state.toJSONString());
        }
    }

    @Test
    void upgradeStateGivesTheDmLogOrRefusesAnUnknownTask() {
        // A log with no mservice task: scriptname is a full path and log holds the text.
        long logId = save("mc_datacenter_update_log", "scriptname", "/data/mc-self-upgrade/dm/mc_dm.zip", "log", "done\n",
                "datacenterid", 0L).getLong("id");

        JSONObject state = (JSONObject) call(new UpgradestateService(), "taskid", logId).getData();
        // Only the file name of the script path is returned, and the stored log text comes back
        // under logs.
        assertEquals("mc_dm.zip", state.getString("scriptname"));
        assertEquals("done\n", state.getString("logs"));

        // An id that matches no log returns error code 601 instead of data.
        ApiResult missing = call(new UpgradestateService(), "taskid", -1L);
        assertEquals("601", missing.getErrorCode());
    }
}
