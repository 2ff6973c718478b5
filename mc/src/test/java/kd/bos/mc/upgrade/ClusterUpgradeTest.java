/*
 * Runs whole cluster upgrades of the management centre against local servers started fresh for
 * each test: an HTTP patch warehouse, an SSH machine, the cluster's mservice and a cloud platform.
 * Setup saves a machine, the warehouse settings, a cluster, a tenant and one data centre. Each
 * test then writes a patch with patch(), drives a form through FormHost and waits on awaitEnd
 * until the upgrade thread's status log leaves "updating". The tests share the ids env and dc and
 * the lock key "bos/mc/upgrade-lock-" plus env, and close() clears the system properties they set.
 */
package kd.bos.mc.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kdcloud.server.KdCloudServer;
import mc.server.HttpFileServer;
import mc.server.SshMachine;
import mservice.server.MserviceServer;

/**
 * A cluster is upgraded from the validation form's "next" (FlowControl.defaultUpgrade, ExecuteUpgradeThread): the
 * app store takes the patch jar over SSH and wget, the static resources are unzipped on the static machine, the data
 * centre deploys its DM through the cluster's mservice and is rebuilt. The upgrade history restarts a failed upgrade;
 * the cluster list starts an upgrade, force-unlocks one and switches blue and green clusters.
 */
public class ClusterUpgradeTest {

    /**
     * JUnit gives each test its own temporary directory, so the warehouse, the app store and the
     * static directory under it never carry over from one test to the next.
     */
    @TempDir
    Path dir;

    /**
     * Serves the warehouse directory over HTTP; its URL is saved both as the patch warehouse URL
     * and as the cluster's url.
     */
    private HttpFileServer http;
    /**
     * Accepts the login "mc" / "secret", the same user and password the machine record stores.
     */
    private SshMachine ssh;
    private MserviceServer mservice;
    private KdCloudServer cloud;
    /**
     * The lib/bos folder of the app store. Its parent is saved as the cluster's path, and the
     * replaced jar is expected under appstore/upgrade-bak/<updateId>.
     */
    private Path appStore;
    private Path staticDir;
    /**
     * Ids of the saved cluster and data centre, read by every test and by the form helpers below.
     */
    private long env;
    private long dc;

    @BeforeEach
    void cluster() throws Exception {
        // Empties the entity store so that records saved by an earlier test do not show up in this
        // test's lists and lookups.
        EntityStore.clear();
        // Sets user id 1 on the request context for the saves and forms that follow.
        RequestContext.get().setUserId("1");
        http = HttpFileServer.start(Files.createDirectories(dir.resolve("warehouse")));
        ssh = SshMachine.start("mc", "secret");
        mservice = MserviceServer.start();
        // the cloud cluster's pods: web takes its app store and cluster from its config map and loads the patched jar,
        // job loads another zip, the management centre's own pod is not the cluster's
        cloud = KdCloudServer.start("ukey", "client", "secret", JSONArray.parseArray(String.format("[{name:'web', env:"
                + "{APPSTORE_URL:'', clusterName:'', BOSLIBS:'bos-app.jar'}, group:'conf', config:{APPSTORE_URL:'%1$s', clusterName:'c1'}},"
                + "{name:'job', env:{APPSTORE_URL:'%1$s', clusterName:'c1', BOSLIBS:'bos-job.zip'}},"
                + "{name:'mc', env:{APPSTORE_URL:'%1$s', clusterName:'c1', BOSLIBS:'bos-app.jar', isMC:'true'}}]", http.getUrl())));
        // Points the code at this test's cloud platform through gpaas.url; close() clears the
        // property again.
        System.setProperty("gpaas.url", cloud.getUrl());
        appStore = Files.createDirectories(dir.resolve("appstore/lib/bos"));
        // Seeds the jar the upgrade must replace. The success test expects "new jar" in its place
        // and "old jar" in the backup.
        Files.writeString(appStore.resolve("bos-app.jar"), "old jar");
        staticDir = Files.createDirectories(dir.resolve("static"));
        // One machine serves as the app store machine, the static resource machine and the patch
        // warehouse machine. Its password is stored encoded with Encrypters.
        long machine = save("mc_machine_entity", "name", "m1", "ip", "127.0.0.1", "port", ssh.getPort(), "loginuser", "mc",
                "loginpassword", Encrypters.encode("secret"));
        save("mc_selfconf_entity", "key", "patchwarehouseurl", "value", http.getUrl());
        save("mc_selfconf_entity", "key", "patchwarehousepath", "value", dir.resolve("warehouse").toString());
        // The warehouse machine is referenced by its id, saved as a string.
        save("mc_selfconf_entity", "key", "patchwarehousemachine", "value", String.valueOf(machine));
        // The number "c1" equals the clusterName in the web pod's config map and the job pod's
        // env, which ties those pods to this cluster.
        env = save("mc_environment_entity", "number", "c1", "name", "集群1", "enable", "1", "serviceurl", mservice.getServiceUrl(),
                "appstoremachine", machine, "path", appStore.getParent().toString(), "url", http.getUrl(),
                "static_rs_machine", machine, "static_rs_path", staticDir.toString());
        // The billno "t1" is the tenant number the data centre is registered under with mservice
        // below; the test at 172 renames it to break that match.
        long tenant = save("mc_tenants", "billno", "t1", "name", "租户1", "cluster", env);
        long conn = save("mc_dbconnection_entity", "name", "maria", "ip", "127.0.0.1", "port", 3307);
        DynamicObject center = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        center.set("number", "dc1");
        center.set("name", "数据中心1");
        center.set("tenantid", tenant);
        center.set("enable", "1");
        // A single entry row links the data centre to the database connection saved above.
        center.getDynamicObjectCollection("entryentity").addNew().set("dbsource", conn);
        SaveServiceHelper.save(new DynamicObject[] {center});
        // The id is read back from the object after the save has assigned it.
        dc = center.getLong("id");
        // Registers the data centre with the cluster's mservice under tenant t1; a data centre of
        // any other tenant number is refused.
        mservice.addDataCenter("t1", dc);
    }

    @AfterEach
    void close() throws Exception {
        http.close();
        ssh.close();
        mservice.close();
        cloud.close();
        System.clearProperty("gpaas.url");
        System.clearProperty("mc.bgdeploy.enable");
    }

    @Test
    void upgradeFromValidationFormRunsEveryStep() throws Exception {
        patch("dm 5.0.1", null);
        cloudCluster();
        // restartEnv is true and the cluster restart step is on, so after the upgrade the
        // cluster's pods are considered for restart.
        HostView form = validationForm(null, "cosmic_bos", Map.of("mc.upgrade.clusterrestart", true), true);
        form.click("next");

        // The validation form shows "return: 0" when it accepts the upgrade. On failure, the
        // message prints every shown message.
        assertTrue(form.shown().contains("return: 0"), form.shown().toString());
        long updateId = updateId(form);
        // Blocks until the upgrade thread records a final state, for at most about two minutes.
        JSONObject status = awaitEnd(updateId);
        assertEquals(UpgradeStatus.SUCCESS.getStatus(), status.getString("stat"), status.toJSONString());
        assertEquals("new jar", Files.readString(appStore.resolve("bos-app.jar")));
        assertEquals("old jar", Files.readString(dir.resolve("appstore/upgrade-bak/" + updateId + "/bos-app.jar")));
        assertEquals("<html/>", Files.readString(staticDir.resolve("index.html")));
        assertEquals(1, mservice.getDeployed(dc).size());
        assertEquals("5.0.1", VersionRecordService.getMapCurrVersions(dc).get("cosmic_bos"));
        assertEquals(1, mservice.getRebuilds(dc).size(), "rebuilt after the data centre");
        // Exactly one first-upgrade record is expected for the product after this single upgrade.
        assertEquals(1, (int) DB.query(DBRoute.base, "SELECT COUNT(*) FROM T_MC_UPGRADEFIRSTRECORD WHERE FPRODUCTNUMBER = ?",
                new Object[] {"cosmic_bos"}, rs -> rs.next() ? rs.getInt(1) : 0));
        assertNull(DLock.getLockInfo("bos/mc/upgrade-lock-" + env), "the upgrade lock is released");
        // Compares only the last two entries of the cloud platform's operation log, with the names
        // exactly as the server records them.
        assertEquals(List.of("lockCluster", "unlockCLuster"), cloud.getOperations().subList(cloud.getOperations().size() - 2,
                cloud.getOperations().size()), "the cloud cluster is locked around the data centres");
        assertEquals(List.of("web"), cloud.getRestarted(), "only the pod that loads the patched jar is restarted");

        // the version records of the data centre show the recorded version and its patch type
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mc_version_record");
        p.setCustomParam("idNameMap", Map.of(dc, "数据中心1"));
        HostView versions = FormHost.open(p, null);
        // The first row of entryentity212 holds the product number, version and patch type, joined
        // here with single spaces.
        DynamicObject row = versions.getModel().getEntryEntity("entryentity212").get(0);
        assertEquals("cosmic_bos 5.0.1 标准补丁", row.getString("textfield6212") + " " + row.getString("textfield912") + " "
                + row.getString("patchtype1"));
    }

    @Test
    void busyLockRefusesAndMissingCloudInfoReleasesTheLock() throws Exception {
        patch("dm 5.0.1", null);
        // Another holder takes the cluster's upgrade lock first, so "next" has to be refused.
        DLock held = DLock.create("bos/mc/upgrade-lock-" + env);
        held.tryLock();
        HostView form = validationForm();
        form.click("next");
        assertTrue(form.shown().contains("return: 1"), "628: the cluster is being upgraded");
        // Released here so the second half of the test can take the lock.
        held.unlock();
        assertTrue(mservice.getDeployed(dc).isEmpty());

        // a cloud-operations cluster without its cloud settings cannot start, and leaves no lock behind
        DynamicObject cluster = BusinessDataServiceHelper.loadSingle(env, "mc_environment_entity");
        // Marks the cluster as cloud-run without setting region, project or client fields, which
        // cloudCluster() would supply.
        cluster.set("isusekdcloud", true);
        SaveServiceHelper.save(new DynamicObject[] {cluster});
        validationForm().click("next");
        assertNull(DLock.getLockInfo("bos/mc/upgrade-lock-" + env));
    }

    @Test
    void dataCentreUnknownToTheClusterServiceFailsTheUpgrade() throws Exception {
        patch("dm 5.0.1", null);
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle(TenantService.getTenantIdByNumber("t1"), "mc_tenants");
        // Renames the tenant to t2; mservice knows the data centre only under t1 and refuses it.
        tenant.set("billno", "t2");
        SaveServiceHelper.save(new DynamicObject[] {tenant});
        HostView form = validationForm();
        form.click("next");
        assertEquals(UpgradeStatus.FAILED.getStatus(), awaitEnd(updateId(form)).getString("stat"));
        assertTrue(mservice.getDeployed(dc).isEmpty(), "the cluster's mservice refuses the data centre of tenant t2");
    }

    @Test
    void failedDataCentreFailsTheUpgradeAndHistoryRestartsIt() throws Exception {
        // Writes a fixed md5 in place of the DM's own digest, and the test expects the data centre
        // step, and so the upgrade, to fail.
        patch("dm 5.0.1", "0123456789abcdef0123456789abcdef");
        HostView form = validationForm();
        form.click("next");
        long failedId = updateId(form);
        JSONObject failed = awaitEnd(failedId);
        assertEquals(UpgradeStatus.FAILED.getStatus(), failed.getString("stat"));
        assertTrue(mservice.getDeployed(dc).isEmpty());
        assertTrue(VersionRecordService.getMapCurrVersions(dc).isEmpty());

        HostView history = FormHost.openList("mc_upgrade_status");
        // The history list shows "0" in the result column for the failed upgrade.
        assertEquals("0", history.rows().get(0).getString("result"), "listed as failed");
        history.select(failedId);
        // Opens the progress form of the selected record, whose updateId must be the failed one.
        history.invokeOperation("detail");
        assertEquals(failedId, updateId(history));
        history.invokeOperation("restart");
        assertTrue(history.shown().stream().anyMatch(s -> s.startsWith("confirm: ")), history.shown().toString());
        // Rewrites the patch with the DM's own digest before confirming, so the restarted run can
        // pass.
        patch("dm 5.0.1", null);
        // Changes the jar before the restart; since it survives, the restart evidently redoes only
        // the data centre.
        Files.writeString(appStore.resolve("bos-app.jar"), "jar of the failed upgrade");
        history.confirm(MessageBoxResult.Yes);

        // The restarted upgrade's id is read from the last form the history view opened.
        JSONObject restarted = awaitEnd(updateId(history));
        assertEquals(UpgradeStatus.SUCCESS.getStatus(), restarted.getString("stat"), restarted.toJSONString());
        assertEquals(1, mservice.getDeployed(dc).size());
        assertEquals("jar of the failed upgrade", Files.readString(appStore.resolve("bos-app.jar")), "only the data centre is upgraded again");
        assertEquals("5.0.1", VersionRecordService.getMapCurrVersions(dc).get("cosmic_bos"));
    }

    @Test
    void clusterListStartsAnUpgradeAndForceUnlocksACloudCluster() throws Exception {
        patch("dm 5.0.1", null);
        // The warehouse release list names kdpkgs.xml under ierpV1.x-latest, the folder patch()
        // fills.
        Files.writeString(dir.resolve("warehouse/releaselist.xml"),
                "<releaselist><file name=\"kdpkgs.xml\" path=\"ierpV1.x-latest\" modifyTime=\"2026-12-01120000\"/></releaselist>");
        HostView list = FormHost.openList("mc_environment_entity");
        list.select(env);
        list.invokeOperation("upgrade");
        // The upgrade operation opens the update choice form last, passing the data centre id and
        // the versions found in the warehouse.
        FormShowParameter choice = list.shownForms().get(list.shownForms().size() - 1);
        assertEquals("mc_update_choice", choice.getFormId());
        assertEquals(String.valueOf(dc), choice.getCustomParam("datacenters"));
        assertTrue(String.valueOf((Object) choice.getCustomParam("versions")).contains("5.0.1"));

        // an upgrade of the cloud cluster hangs: its lock, its cloud lock and its status stay until forced open
        cloudCluster();
        KdCloudOperationService cloudOps = KdCloudOperationService.getKdCloudOperationService();
        // Locks the cluster on the cloud platform with 3600 as the lock time, using the settings
        // cloudCluster() saved.
        cloudOps.lockCluster(cloudOps.loadKdCloudOperationsInfo(EnvironmentService.getEnvironment(env)), 3600, null);
        DLock.create("bos/mc/upgrade-lock-" + env).tryLock();
        // A status record stuck at "updating", together with both locks, stands for the hung
        // upgrade the unlock must clear.
        long updateId = save("mc_upgrade_status", "envid", env, "statuslog", "{\"stat\":\"updating\"}", "createtime", new Date());
        list.select(env);
        // The unlock item asks for confirmation first; Yes forces all three open.
        list.itemClick("unlock");
        list.confirm(MessageBoxResult.Yes);

        assertNull(DLock.getLockInfo("bos/mc/upgrade-lock-" + env));
        assertFalse(cloud.isLocked("p1", "c1"), "the cloud platform unlocks the cluster");
        assertEquals(UpgradeStatus.FAILED.getStatus(), UpdateService.getStatusLog(updateId).getString("stat"));
    }

    @Test
    void blueGreenSwitchMovesTheTenantsToTheGreenCluster() {
        // Enables blue-green deployment for this test only; close() clears it.
        System.setProperty("mc.bgdeploy.enable", "true");
        long green = save("mc_environment_entity", "number", "c1g", "name", "集群1绿", "enable", "1", "isgreencluster", true);
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(env, "mc_environment_entity");
        // Marks c1 as a blue cluster and links c1g as its green cluster.
        blue.set("bgcluster", true);
        blue.set("greencluster", green);
        DynamicObject center = BusinessDataServiceHelper.loadSingle(dc, "mc_datacenter_entity");
        // Adds a row with dbid "sys.meta" to the data centre's entryentityb collection.
        center.getDynamicObjectCollection("entryentityb").addNew().set("dbid", "sys.meta");
        SaveServiceHelper.save(new DynamicObject[] {blue, center});

        HostView list = FormHost.openList("mc_environment_entity");
        list.select(env);
        // The toggle asks for confirmation; after Yes the tenant must belong to the green cluster.
        list.invokeOperation("bgclustertoggle");
        list.confirm(MessageBoxResult.Yes);

        assertTrue(list.shown().contains("success: 蓝绿集群切换成功。"), list.shown().toString());
        assertEquals(green, TenantService.getClusterId(TenantService.getTenantIdByNumber("t1")));
        assertTrue(BGUtils.isCurrentGreen(env));
    }

    @Test
    void thirdPartyJarIsHotSwappedInTheDataCentre() throws Exception {
        // A third-party patch folder, isvx/prod/1.0, whose kdpkgs.xml sits one level above its lib
        // folder.
        Path patch = Files.createDirectories(dir.resolve("warehouse/isvx/prod/1.0/lib"));
        Files.writeString(patch.resolve("x-app.jar"), "isv jar");
        Files.writeString(patch.getParent().resolve("kdpkgs.xml"), "<kdpkgs isv=\"isvx\"><product name=\"prod\" nameCN=\"产品\" "
                + "version=\"1.0\"><app name=\"x\" version=\"1.0\" appIds=\"x\" resource=\"jar1\"/></product>"
                + "<kdpkg id=\"jar1\" name=\"x-app.jar\" type=\"jar\" sourcePath=\"lib\" outputPath=\"cus\"/></kdpkgs>");
        // A second HTTP server serves the app store's parent, and the cluster's url is switched to
        // it for the hot swap; try-with-resources closes it.
        try (HttpFileServer store = HttpFileServer.start(appStore.getParent())) {
            DynamicObject cluster = BusinessDataServiceHelper.loadSingle(env, "mc_environment_entity");
            cluster.set("url", store.getUrl());
            SaveServiceHelper.save(new DynamicObject[] {cluster});
            // Passes the patch path, the product "prod" and only the jar hot swap step, without a
            // cluster restart.
            HostView form = validationForm("isvx/prod/1.0", "prod", Map.of("mc.upgrade.jarhotswap", true), false);
            form.click("next");

            JSONObject status = awaitEnd(updateId(form));
            assertEquals(UpgradeStatus.SUCCESS.getStatus(), status.getString("stat"), status.toJSONString());
            // The expected URL is the store URL followed by the package's outputPath "cus" and the
            // jar name.
            assertEquals(List.of(store.getUrl() + "cus/x-app.jar"), mservice.getHotSwapped(dc));
        }
    }

    /** ierpV1.x-latest/ with kdpkgs.xml naming a jar, a static zip and a DM with the given md5 (or its own). */
    private void patch(String dmContent, String md5) throws Exception {
        // Always writes into ierpV1.x-latest, overwriting files from any earlier call, so a second
        // call replaces the patch.
        Path latest = Files.createDirectories(dir.resolve("warehouse/ierpV1.x-latest"));
        Files.createDirectories(latest.resolve("lib"));
        Files.createDirectories(latest.resolve("dm"));
        Files.createDirectories(latest.resolve("static"));
        Files.writeString(latest.resolve("lib/bos-app.jar"), "new jar");
        byte[] dm = dmContent.getBytes(StandardCharsets.UTF_8);
        Files.write(latest.resolve("dm/bos_dm.zip"), dm);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(latest.resolve("static/static.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html/>".getBytes(StandardCharsets.UTF_8));
        }
        // With no md5 given, the secret is the lower-case hex MD5 of the DM bytes.
        String secret = md5 != null ? md5 : HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(dm));
        // The product and its app are forced and use dm1 and jar1. The static zip is reached only
        // through the staticResource element.
        Files.writeString(latest.resolve("kdpkgs.xml"), "<kdpkgs isv=\"kingdee\">"
                + "<product name=\"cosmic_bos\" nameCN=\"苍穹平台\" version=\"5.0.1\" force=\"true\">"
                + "<app name=\"bos\" version=\"5.0.1\" appIds=\"bos\" force=\"true\" resource=\"dm1,jar1\"/></product>"
                + "<kdpkg id=\"dm1\" name=\"bos_dm.zip\" type=\"dm\" sourcePath=\"dm\" secret=\"" + secret + "\"/>"
                + "<kdpkg id=\"jar1\" name=\"bos-app.jar\" type=\"jar\" sourcePath=\"lib\" outputPath=\"bos\"/>"
                + "<kdpkg id=\"rs1\" name=\"static.zip\" type=\"staticResource\" sourcePath=\"static\"/>"
                + "<staticResource version=\"5.0.1\" resource=\"rs1\"/><format ver=\"3.0\"/></kdpkgs>");
    }

    /** The cluster runs on the cloud platform, with its cloud settings. */
    private void cloudCluster() {
        DynamicObject cluster = BusinessDataServiceHelper.loadSingle(env, "mc_environment_entity");
        cluster.set("isusekdcloud", true);
        // pid p1 and cname c1 are the project and cluster the unlock test checks on the platform.
        // The console key, client id and secret equal the ones the cloud server was started with.
        for (String[] kv : new String[][] {{"region", "r1"}, {"pid", "p1"}, {"cname", "c1"}, {"xconsoleukey", "ukey"},
                {"xapiclientid", "client"}, {"xapiclientsecret", "secret"}}) {
            cluster.set(kv[0], kv[1]);
        }
        // An advanced setting sets the restart pod check interval to "1".
        DynamicObject podCheck = cluster.getDynamicObjectCollection("advanceconfig").addNew();
        podCheck.set("advancekey", "mc.upgrade.restart.podcheck.interval");
        podCheck.set("advancevalue", "1");
        SaveServiceHelper.save(new DynamicObject[] {cluster});
    }

    /** The validation form as the upgrade dialog opens it, for the whole patch of this cluster's data centre. */
    private HostView validationForm() {
        // Defaults: no patch path, the product from patch(), no extra steps and no cluster
        // restart.
        return validationForm(null, "cosmic_bos", Map.of(), false);
    }

    private HostView validationForm(String path, String product, Map<String, Object> steps, boolean restartEnv) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mc_upgrade_validate");
        // Requests a full upgrade (UpgradeModel.ALL) of the one data centre, with upgrade type "1"
        // and patch type code 1.
        p.setCustomParams(new HashMap<>(Map.of("clusterId", env, "product", product, "strDcId", String.valueOf(dc), "restartEnv", restartEnv,
                "upgradeMode", UpgradeModel.ALL.getIntValue(), "upgradeType", "1", "executeSteps", steps,
                "patchType", "{\"code\":1,\"name\":\"全量补丁\"}")));
        // Set apart because the path may be null, and Map.of rejects null values with a
        // NullPointerException.
        p.setCustomParam("path", path);
        return FormHost.open(p, null);
    }

    /** The upgrade id of the progress form the view opened last. */
    private static long updateId(HostView view) {
        // String.valueOf then parseLong accepts the id whether the form stored it as a number or
        // as a string.
        Object id = view.shownForms().get(view.shownForms().size() - 1).getCustomParam("updateId");
        return Long.parseLong(String.valueOf(id));
    }

    /**
     * Fields alternate between name and value; an odd count throws ArrayIndexOutOfBoundsException
     * at fields[i + 1]. Returns the id assigned by the save.
     */
    private static long save(String entity, Object... fields) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            obj.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getLong("id");
    }

    public static JSONObject awaitEnd(long updateId) throws InterruptedException {
        // Polls 240 times at 500 ms, about 120 seconds. A missing status or "updating" keeps
        // waiting, and any other stat is returned at once.
        for (int i = 0; i < 240; i++) {
            JSONObject status = UpdateService.getStatusLog(updateId);
            if (status != null && !"updating".equals(status.getString("stat"))) {
                return status;
            }
            Thread.sleep(500);
        }
        // On timeout, fails with the last status log so the report shows where the upgrade
        // stalled.
        throw new AssertionError("upgrade " + updateId + " did not end: " + UpdateService.getStatusLog(updateId));
    }
}
