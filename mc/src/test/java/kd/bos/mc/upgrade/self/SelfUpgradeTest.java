/*
 * Runs the management centre's self-upgrade from start to end against real local services. Each
 * test first builds a warehouse folder holding kdpkgs.xml, a jar, a DM zip and a static zip, and
 * serves it over a local HTTP file server. It then starts a local SSH machine and uses configure
 * to write the machine and paths into mc_machine_entity and mc_selfconf_entity.
 * SelfUpgradeStarter.run returns an update id, and ClusterUpgradeTest.awaitEnd polls that id until
 * the run ends. The resulting status JSON is read overall and per step through step, then checked
 * against files on disk, version records, platform tables and the upgrade-state API.
 */
package kd.bos.mc.upgrade.self;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.api.service.ApiServicesTest;
import kd.bos.mc.api.service.UpgradestateService;
import kd.bos.mc.upgrade.ClusterUpgradeTest;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import mc.server.HttpFileServer;
import mc.server.SshMachine;

/**
 * The management centre upgrades itself: SelfUpgradeStarter.run as the platform's upgrade entry calls it, against an
 * SSH machine and a warehouse web server on 127.0.0.1, configured in mc_selfconf_entity / mc_machine_entity.
 */
class SelfUpgradeTest {

    @TempDir
    Path dir;

    @Test
    void selfUpgradeReplacesJarsUnzipsStaticResourcesAndDeploysTheDm() throws Exception {
        // The DM md5 is left null, so warehouse computes the real digest, and the static resource
        // is declared; with both, every step is expected to succeed.
        Path warehouse = warehouse("5.0.1", null, true);
        // The app store holds mc/mc-app.jar with the text "old jar", so the test can later see
        // both the replacement and the backup copy under appstore/upgrade-bak/<updateId>.
        Path appStore = Files.createDirectories(dir.resolve("appstore/lib"));
        Files.createDirectories(appStore.resolve("mc"));
        Files.writeString(appStore.resolve("mc/mc-app.jar"), "old jar");
        // the static folder is new, in a shared folder that keeps its own permissions
        Path shared = Files.createDirectories(dir.resolve("www"));
        // These permissions are set on the parent before the upgrade, and the check further down
        // expects them unchanged after static.zip is unpacked into a new child folder.
        Files.setPosixFilePermissions(shared, PosixFilePermissions.fromString("rwxrwxr-x"));
        // staticDir is only resolved, not created, so the upgrade itself has to create the static
        // folder.
        Path staticDir = shared.resolve("static");

        try (HttpFileServer http = HttpFileServer.start(warehouse); SshMachine ssh = SshMachine.start("mc", "secret")) {
            configure(http, ssh, warehouse, appStore, staticDir);
            // The id returned here names the backup folder and is the excutenumber that finds the
            // data-centre log further down.
            long updateId = new SelfUpgradeStarter().run(Collections.emptyMap());
            // awaitEnd returns the final status: "stat" holds the overall result and "info" holds
            // one object per step, which step searches.
            JSONObject status = ClusterUpgradeTest.awaitEnd(updateId);

            assertEquals(UpgradeStatus.SUCCESS.getStatus(), status.getString("stat"), status.toJSONString());
            // a step's time is its own: the data-centre step waits at least one polling interval (5 s)
            assertTrue(step(status, "datacenter_update").getLongValue("consumingTime") >= 5000, status.toJSONString());
            assertEquals("new jar", Files.readString(appStore.resolve("mc/mc-app.jar")));
            // The old jar is kept under a folder named after the update id, e.g.
            // appstore/upgrade-bak/42/mc-app.jar for update 42.
            assertEquals("old jar", Files.readString(dir.resolve("appstore/upgrade-bak/" + updateId + "/mc-app.jar")));
            assertEquals("<html/>", Files.readString(staticDir.resolve("index.html")));
            assertEquals("rwxrwxr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(shared)));
            // After success the recorded cosmic_mc version equals the version written into
            // kdpkgs.xml.
            assertEquals("5.0.1", VersionRecordService.getMapCurrVersions(0L).get("cosmic_mc"));
            // the platform tables are repaired once, and that is recorded
            assertEquals(1, (int) DB.query(DBRoute.base, "SELECT COUNT(*) FROM T_BAS_DEPLOYINFODETAIL WHERE FFILENAME = ?",
                    new Object[] {"kd_mc_repair_bos_miss_tables.sql"}, rs -> rs.next() ? rs.getInt(1) : 0));

            // the platform asks the state of the DM task through the upgrade-state API
            long logId = QueryServiceHelper.queryOne("mc_datacenter_update_log", "id",
                    new QFilter("excutenumber", "=", updateId).toArray()).getLong("id");
            // The data-centre log id is passed as taskid with log set to true, and this successful
            // run is expected to report status "1".
            JSONObject state = (JSONObject) ApiServicesTest.call(new UpgradestateService(), "taskid", logId, "log", true).getData();
            assertEquals("1", state.getString("status"));
        }
    }

    @Test
    void withoutStaticResourcesThatStepPassesAndADmWithAnotherMd5FailsTheDataCentreStep() throws Exception {
        // The fixed md5 is not computed from the DM bytes, and withStatic is false, so kdpkgs.xml
        // carries no staticResource element.
        Path warehouse = warehouse("5.0.2", "0123456789abcdef0123456789abcdef", false);
        try (HttpFileServer http = HttpFileServer.start(warehouse); SshMachine ssh = SshMachine.start("mc", "secret")) {
            // The temp dir serves as both app store and static path; no old jar exists there.
            configure(http, ssh, warehouse, dir, dir);
            JSONObject status = ClusterUpgradeTest.awaitEnd(new SelfUpgradeStarter().run(Collections.emptyMap()));

            assertEquals(UpgradeStatus.FAILED.getStatus(), status.getString("stat"));
            // With no staticResource element the static step still ends in SUCCESS, while the md5
            // mismatch fails only the data-centre step.
            assertEquals(UpgradeStatus.SUCCESS.getStatus(), step(status, "static_resource").getString("status"));
            assertEquals(UpgradeStatus.FAILED.getStatus(), step(status, "datacenter_update").getString("status"));
            // A failed run must not record 5.0.2 as the current cosmic_mc version.
            assertNotEquals("5.0.2", VersionRecordService.getMapCurrVersions(0L).get("cosmic_mc"));
        }
    }

    /**
     * Finds the first "info" entry whose processCode matches; if no such step exists, orElseThrow
     * fails the test with NoSuchElementException.
     */
    private static JSONObject step(JSONObject status, String processCode) {
        return status.getJSONArray("info").stream().map(JSONObject.class::cast)
                .filter(step -> processCode.equals(step.getString("processCode"))).findFirst().orElseThrow();
    }

    /** mc-self-upgrade/ with kdpkgs.xml, a jar, a static zip (if asked) and a DM whose md5 is given (or its own). */
    private Path warehouse(String version, String md5, boolean withStatic) throws Exception {
        // The warehouse root is dir/warehouse, and all packages sit under its mc-self-upgrade
        // child.
        Path self = Files.createDirectories(dir.resolve("warehouse/mc-self-upgrade"));
        Files.createDirectories(self.resolve("lib"));
        Files.createDirectories(self.resolve("dm"));
        Files.createDirectories(self.resolve("static"));
        Files.writeString(self.resolve("lib/mc-app.jar"), "new jar");
        // The DM content includes the version, so "dm 5.0.1" and "dm 5.0.2" have different
        // digests.
        byte[] dm = ("dm " + version).getBytes(StandardCharsets.UTF_8);
        Files.write(self.resolve("dm/mc_dm.zip"), dm);
        // static.zip is always written; only the staticResource element added when withStatic is
        // true makes kdpkgs.xml refer to it.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(self.resolve("static/static.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html/>".getBytes(StandardCharsets.UTF_8));
        }
        // When md5 is null, the secret is the lower-case hex MD5 of the DM bytes; otherwise the
        // given string is used as is.
        String secret = md5 != null ? md5 : HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(dm));
        // The app's resource list "dm1,jar1" points at the kdpkg ids below; the jar's outputPath
        // "mc" matches the app store's mc folder, and rs1 is referenced only by staticResource.
        Files.writeString(self.resolve("kdpkgs.xml"), "<kdpkgs isv=\"kingdee\">"
                + "<product name=\"cosmic_mc\" nameCN=\"管理中心\" version=\"" + version + "\" force=\"true\">"
                + "<app name=\"mc\" version=\"" + version + "\" appIds=\"mc\" force=\"true\" resource=\"dm1,jar1\"/></product>"
                + "<kdpkg id=\"dm1\" name=\"mc_dm.zip\" type=\"dm\" sourcePath=\"dm\" secret=\"" + secret + "\"/>"
                + "<kdpkg id=\"jar1\" name=\"mc-app.jar\" type=\"jar\" sourcePath=\"lib\" outputPath=\"mc\"/>"
                + "<kdpkg id=\"rs1\" name=\"static.zip\" type=\"staticResource\" sourcePath=\"static\"/>"
                + (withStatic ? "<staticResource version=\"" + version + "\" resource=\"rs1\"/>" : "") + "</kdpkgs>");
        // Returns the warehouse root rather than mc-self-upgrade, since that root is what the HTTP
        // server serves and what patchwarehousepath stores.
        return self.getParent();
    }

    /**
     * One machine record serves as the warehouse, app store and static-resource machine, with its
     * password stored through Encrypters.encode.
     */
    private static void configure(HttpFileServer http, SshMachine ssh, Path warehouse, Path appStore, Path staticDir) {
        DynamicObject machine = BusinessDataServiceHelper.newDynamicObject("mc_machine_entity");
        machine.set("name", "self_machine");
        machine.set("ip", "127.0.0.1");
        machine.set("port", ssh.getPort());
        machine.set("loginuser", "mc");
        machine.set("loginpassword", Encrypters.encode("secret"));
        SaveServiceHelper.save(new DynamicObject[] {machine});
        // The id is read after the save, and every machine key in mc_selfconf_entity refers to it
        // as a string.
        String machineId = String.valueOf(machine.getLong("id"));
        conf("patchwarehouseurl", http.getUrl());
        conf("patchwarehousepath", warehouse.toString());
        conf("patchwarehousemachine", machineId);
        conf("mcappstorepath", appStore.toString());
        conf("mcappstoremachine", machineId);
        conf("mcstaticresourcepath", staticDir.toString());
        conf("mcstaticresourcemachine", machineId);
    }

    /**
     * Updates the row with this key if one exists, otherwise creates one, so a second test
     * overwrites the first test's settings instead of adding duplicate keys.
     */
    private static void conf(String key, String value) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("mc_selfconf_entity", "key,value", new QFilter("key", "=", key).toArray());
        DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject("mc_selfconf_entity");
        row.set("key", key);
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
