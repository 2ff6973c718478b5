/*
 * Drives the pre-upgrade validation through its forms, against local servers and MariaDB. Setup,
 * done once for the class, starts SSH, two HTTP file servers (warehouse and app store), an
 * mservice server, ZooKeeper, Redis and a bare socket for MQ. It also drops mc_validate, saves
 * machine, config and DB-connection records, and writes two separate-patch descriptors. Each test
 * builds a cluster, tenant and data centre with cluster, then validate opens mc_upgrade_validate
 * through open and drives the mc_progress child until it closes. It then parses the form's
 * "results" JSON into a map keyed by ValidateChildType code. All state is static, so records and
 * warehouse files made by one test stay for the others, and form always holds the last validation
 * form opened.
 */
package kd.bos.mc.upgrade.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.fppt.jedismock.RedisServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.mc.common.enums.ValidateChildType;
import kd.bos.mc.common.enums.ValidateType;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.tenant.SyncDataCenterUpdater;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mc.server.HttpFileServer;
import mc.server.SshMachine;
import mservice.server.MserviceServer;

/**
 * 升级前校验：校验页面打开进度页面，进度页面在后台执行七类校验，结果回到校验页面的明细及分类树。补丁仓库、应用仓库、静态资源机器为本机SSH，
 * 仓库地址为本机HTTP文件服务，集群服务为mservice替身，zk为TestingServer，redis为jedis-mock，数据库为MariaDB
 */
class UpgradeValidateTest {

    @TempDir
    static Path dir;

    static SshMachine ssh;
    static HttpFileServer warehouseHttp;
    static HttpFileServer appstoreHttp;
    static MserviceServer mservice;
    static TestingServer zk;
    static RedisServer redis;
    static ServerSocket mq;
    static Path warehouse;
    static Path appstore;
    static DynamicObject machine;
    static DynamicObject dbConn;
    static HostView form;

    @BeforeAll
    static void start() throws Exception {
        // The entity store is emptied before any record is saved here, and stop empties it again.
        EntityStore.clear();
        ssh = SshMachine.start("mc", "mc-pwd");
        warehouse = Files.createDirectories(dir.resolve("warehouse"));
        appstore = Files.createDirectories(dir.resolve("appstore"));
        warehouseHttp = HttpFileServer.start(warehouse);
        appstoreHttp = HttpFileServer.start(appstore);
        mservice = MserviceServer.start();
        zk = new TestingServer(true);
        redis = RedisServer.newRedisServer().start();
        // Port 0 makes the OS pick a free port; the socket only listens, which gives mq.server an
        // open address to connect to.
        mq = new ServerSocket(0);
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3307/", "mc", "mc")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS mc_validate");
        }

        // The single machine record is reused as patch-warehouse machine here and as app-store and
        // static-resource machine in cluster.
        machine = save("mc_machine_entity", "name", "m1", "ip", "127.0.0.1", "port", ssh.getPort(),
                "loginuser", "mc", "loginpassword", Encrypters.encode("mc-pwd"));
        save("mc_selfconf_entity", "key", "patchwarehousemachine", "value", String.valueOf(machine.getPkValue()));
        save("mc_selfconf_entity", "key", "patchwarehousepath", "value", warehouse.toString());
        save("mc_selfconf_entity", "key", "patchwarehouseurl", "value", warehouseHttp.getUrl());
        save("common_conf_entity", "number", "redis.serversForSession", "isleaf", true,
                "value", "redis:127.0.0.1:" + redis.getBindPort());
        save("common_conf_entity", "number", "mq.server", "isleaf", true, "value", "127.0.0.1:" + mq.getLocalPort());
        dbConn = save("mc_dbconnection_entity", "name", "maria", "dbtype", "mysql", "username", "mc",
                "password", Encrypters.encode("mc"), "ip", "127.0.0.1", "port", 3307);

        // The hr patch needs cosmic_bos 5.0 and the fi patch needs 9.0, while cluster records
        // 5.0.1, so only the fi patch fails version_depend.
        sepPatch("kd/hr/hrf/1.0", "hr", "<dependency name=\"cosmic_bos\" ver=\"5.0\"/>");
        sepPatch("kd/fi/fif/2.0", "fi", "<dependency name=\"cosmic_bos\" ver=\"9.0\"/>");
    }

    @AfterAll
    static void stop() throws Exception {
        // Clears the dependency switch so it does not outlive this class.
        System.clearProperty("opendependencyvalidator");
        // tools is resolved against the working directory, where the failing-checks test puts
        // tools/jardiff/lib.jar.
        FileUtils.deleteDirectory(new java.io.File("tools"));
        EntityStore.clear();
        mq.close();
        redis.stop();
        zk.close();
        mservice.close();
        appstoreHttp.close();
        warehouseHttp.close();
        ssh.close();
    }

    // ---- job ----

    @Test
    void validationFormShowsResultsOfTheProgressForm() throws Exception {
        // A registered data centre whose app-store URL serves the app-store folder, so the access,
        // app-store and static checks can pass.
        long dcId = cluster("c1", appstoreHttp.getUrl(), true);
        Map<String, JSONObject> results = validate(dcId, "kd/hr/hrf/1.0");

        // These 15 codes are expected to be exactly the results produced when the dependency
        // switch is off.
        for (String ok : new String[]{"access_token", "upgrade_config", "upgrade_step", "app_stock_config", "rs_stock_config",
                "patch_content", "patch_profile", "version_depend", "machine_patch", "machine_appstore", "machine_rs",
                "component_zk_connect", "component_redis_connect", "component_mq_connect", "database_procedure"}) {
            assertEquals("Success", results.get(ok).getString("success"), ok + ": " + results.get(ok));
        }
        // 未开启 -Dopendependencyvalidator 时不做依赖校验
        assertFalse(results.containsKey("dependency_third_party_package"));
        // The size check rules out any extra result beyond the 15 listed.
        assertEquals(15, results.size());

        // 页面：全部通过时显示下一步、隐藏重试
        assertEquals("success", form.getModel().getValue("state"));
        assertFalse(form.isVisible("retry"));
        assertTrue(form.isVisible("next"));
        // #000000 is the colour of a category with no failed item; a failed category turns #FB2323
        // in the next test.
        assertEquals("#000000", node(form.getControl("type"), ValidateType.DATABASE.getCode()).getColor());
    }

    // ---- rules and error paths ----

    @Test
    void failingChecksAreReportedAndDependencyCheckRunsWhenOpened() throws Exception {
        // 集群服务不认识的数据中心、应用仓库地址指向别的目录、静态资源目录在文件下、补丁依赖更高的平台版本
        long dcId = cluster("c2", warehouseHttp.getUrl(), false);
        // The third-party jar goes under tools/jardiff in the working directory, which stop
        // deletes.
        Path trd = Files.createDirectories(Path.of("tools", "jardiff"));
        // trd.Lib is compiled with no classpath; cus.App is then compiled against it, so app.jar
        // references trd.Lib.one. Only app.jar goes into the app store, while lib.jar stays under
        // tools, and the dependency check names both in a Warning.
        Path lib = compile("trd.Lib", "package trd; public class Lib { public static int one() { return 1; } }", null);
        jar(trd.resolve("lib.jar"), lib);
        jar(Files.createDirectories(appstore.resolve("cus")).resolve("app.jar"),
                compile("cus.App", "package cus; public class App { int run() { return trd.Lib.one(); } }", lib));
        // The switch is set only around this validation, and finally clears it even when validate
        // throws.
        System.setProperty("opendependencyvalidator", "true");
        Map<String, JSONObject> results;
        try {
            results = validate(dcId, "kd/fi/fif/2.0");
        } finally {
            System.clearProperty("opendependencyvalidator");
        }

        // The data centre was not added to mservice, so logging into the cluster fails with
        // MC-001-003.
        assertFailed(results, "access_token", "MC-001-003", "登录集群失败");
        // The fi patch needs cosmic_bos 9.0 against the recorded 5.0.1, so version_depend reports
        // the product and required version.
        assertFailed(results, "version_depend", "MC-003-003", "依赖产品：COSMIC_BOS -> 依赖版本号：9.0");
        // 应用仓库地址下取不回上传的测试文件；静态资源目录建不了；机器名前缀只加一次
        assertFailed(results, "machine_appstore", "MC-004-004", "应用仓库机器请求");
        // static_rs_path lies under the kdpkgs.xml file, so mkdir cannot succeed; startsWith on
        // the next line checks the machine prefix appears only once, at the front.
        assertFailed(results, "machine_rs", "MC-004-005", "静态资源机器mkdir");
        assertTrue(results.get("machine_rs").getJSONObject("errorCode").getString("message").startsWith("静态资源机器mkdir"));
        // The warehouse machine is the same working SSH machine, so machine_patch still passes.
        assertEquals("Success", results.get("machine_patch").getString("success"));
        // 页面：有失败项时显示重试、隐藏下一步；分类树中失败的分类标红；当前分类(环境)的明细填入结果
        assertEquals("false", form.getModel().getValue("state"));
        assertTrue(form.isVisible("retry"));
        assertFalse(form.isVisible("next"));
        TreeView tree = form.getControl("type");
        assertEquals("#FB2323", node(tree, ValidateType.PATCH.getCode()).getColor());
        assertEquals("#000000", node(tree, ValidateType.DATABASE.getCode()).getColor());
        // Row 0 first shows the environment category's detail, which failed; clicking the DATABASE
        // node refills the detail, and its row 0 succeeds.
        assertEquals("失败", form.getModel().getValue("result", 0));
        form.treeNodeClick("type", ValidateType.DATABASE.getCode());
        assertEquals("成功", form.getModel().getValue("result", 0));
        JSONObject dependency = results.get("dependency_third_party_package");
        assertEquals("Warning", dependency.getString("success"), dependency.toString());
        assertEquals("MC-007-008", dependency.getJSONObject("errorCode").getString("errorCode"));
        assertTrue(dependency.getJSONObject("errorCode").getString("message").contains("二开jar包[app.jar]"), dependency.toString());
        assertTrue(dependency.getJSONObject("errorCode").getString("message").contains("lib.jar#trd.Lib"), dependency.toString());
    }

    @Test
    void wholePatchFromTheWarehouseIsParsed() throws Exception {
        // With patch code 1 and an empty path, the whole-patch descriptor under ierpV1.x-latest is
        // the one checked, so the test writes it first.
        Path latest = Files.createDirectories(warehouse.resolve("ierpV1.x-latest"));
        Files.writeString(latest.resolve("kdpkgs.xml"), "<kdpkgs isv=\"kingdee\"><product name=\"cosmic_bos\" nameCN=\"BOS\" "
                + "version=\"5.0.2\"><app name=\"a\" version=\"5.0.2\" resource=\"1,2\"/></product>"
                + "<kdpkg id=\"1\" name=\"bos.dm\" type=\"dm\" sourcePath=\"dm\"/><kdpkg id=\"2\" name=\"bos.zip\" type=\"jar\" "
                + "sourcePath=\"jar\" outputPath=\"bos\"/><format ver=\"1.0\"/></kdpkgs>", StandardCharsets.UTF_8);
        Map<String, JSONObject> results = validate(cluster("c4", appstoreHttp.getUrl(), true), "{\"code\":1}", "");
        for (String ok : new String[]{"upgrade_step", "patch_content", "patch_profile", "version_depend"}) {
            assertEquals("Success", results.get(ok).getString("success"), ok + ": " + results.get(ok));
        }
    }

    @Test
    void validationThatCannotRunClosesTheFormWithCode2() {
        // The path "none" keeps the validation from running: the progress child is already closed,
        // and the parent closes with "2" as its return data.
        HostView f = open(cluster("c3", appstoreHttp.getUrl(), true), "{\"code\":1}", "none");
        HostView progress = f.openChild();
        assertTrue(progress.isClosed());
        assertEquals("2", f.getReturnData());
        assertTrue(f.isClosed());
    }

    // ---- helpers ----

    /**
     * 打开升级校验页面：它打开进度页面，进度页面在后台校验；轮询进度条直至进度页面关闭，结果回到校验页面。
     * 返回 校验项编码 -> 结果
     */
    private static Map<String, JSONObject> validate(long dcId, String patch) throws InterruptedException {
        // Wraps a single separate-patch path into the code-2 patchType JSON with an empty
        // rootSign.
        return validate(dcId, "{\"code\":2,\"name\":\"分应用补丁\",\"rootSign\":\"\",\"selectPatches\":[\"" + patch + "\"]}", "");
    }

    private static Map<String, JSONObject> validate(long dcId, String patchType, String path) throws InterruptedException {
        form = open(dcId, patchType, path);
        // Opening the validation form must open only the mc_progress child.
        assertEquals(List.of("form: mc_progress"), form.shown());
        HostView progress = form.openChild();
        // At most 600 rounds of 100 ms, about 60 s; each round calls progress on the progress bar,
        // which keeps the background job's progress polled until the child closes.
        for (int i = 0; i < 600 && !progress.isClosed(); i++) {
            progress.progress("progressbar");
            Thread.sleep(100);
        }
        assertTrue(progress.isClosed(), "校验未完成");
        // result_state "1" is expected whenever the run completes, even when checks fail, as in
        // the failing-checks test.
        assertEquals("1", ((JSONObject) progress.getReturnData()).getString("result_state"));
        Map<String, JSONObject> results = new HashMap<>();
        for (Object o : JSON.parseArray((String) form.getModel().getValue("results"))) {
            JSONObject result = (JSONObject) o;
            // Keys each result by the code of its deserialized childType; a second result with the
            // same child type would replace the first.
            results.put(ValidateChildType.deserialize(result.getString("childType")).getCode(), result);
        }
        return results;
    }

    private static HostView open(long dcId, String patchType, String path) {
        // The cluster id is reached from data centre to tenant to cluster.
        DynamicObject dc = BusinessDataServiceHelper.loadSingle(dcId, "mc_datacenter_entity");
        long clusterId = BusinessDataServiceHelper.loadSingle(dc.getLong("tenantid"), "mc_tenants").getLong("cluster");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mc_upgrade_validate");
        Map<String, Object> params = new HashMap<>();
        params.put("clusterId", clusterId);
        params.put("path", path);
        params.put("product", "");
        params.put("strDcId", String.valueOf(dcId));
        // A single data centre is validated, with no execute steps and an empty product.
        params.put("dcIds", List.of(dcId));
        params.put("executeSteps", new HashMap<String, Object>());
        params.put("patchType", patchType);
        p.setCustomParams(params);
        return FormHost.open(p, null);
    }

    /**
     * Looks the node up by id among the tree's nodes and throws NoSuchElementException if it is
     * missing.
     */
    private static TreeNode node(TreeView tree, String id) {
        return tree.getNodes().stream().filter(n -> id.equals(n.getId())).findFirst().orElseThrow();
    }

    /**
     * The status and error code must match exactly, but the message only needs to contain the
     * given text.
     */
    private static void assertFailed(Map<String, JSONObject> results, String item, String code, String message) {
        JSONObject result = results.get(item);
        assertEquals("Failed", result.getString("success"), item + ": " + result);
        assertEquals(code, result.getJSONObject("errorCode").getString("errorCode"), result.toString());
        assertTrue(result.getJSONObject("errorCode").getString("message").contains(message), result.toString());
    }

    /**
     * 集群、租户、一个启用的数据中心(平台版本5.0.1，数据库为MariaDB上由管理中心新建的mc_validate)；registered为false时集群服务不认识该数据中心，
     * 静态资源目录在一个文件之下
     */
    private static long cluster(String number, String appstoreUrl, boolean registered) {
        // static_rs_path is dir/static when registered; otherwise it is
        // warehouse/kd/hr/hrf/1.0/kdpkgs.xml/static, whose parent is a file. The app-store URL is
        // passed in, so the failing-checks test can point it at the warehouse server.
        DynamicObject env = save("mc_environment_entity", "number", number, "name", number, "enable", "1",
                "serviceurl", mservice.getServiceUrl(), "zkurl", zk.getConnectString(), "zkrootpath", "/" + number,
                "appstoremachine", machine, "path", appstore.toString(), "url", appstoreUrl,
                "static_rs_machine", machine,
                "static_rs_path", (registered ? dir : warehouse.resolve("kd/hr/hrf/1.0/kdpkgs.xml")).resolve("static").toString());
        DynamicObject tenant = save("mc_tenants", "billno", number + "_t", "cluster", env.getPkValue());
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        dc.set("name", number + "_dc");
        dc.set("enable", "1");
        dc.set("tenantid", tenant.getPkValue());
        // One entry row ties the saved MariaDB connection to instance mc_validate.
        DynamicObject db = dc.getDynamicObjectCollection("entryentity").addNew();
        db.set("dbsource", dbConn);
        db.set("dbinstance", "mc_validate");
        SaveServiceHelper.save(new DynamicObject[]{dc});
        long dcId = (Long) dc.getPkValue();
        // 数据库由管理中心新建(含存储过程)
        assertTrue(FormHost.open(SyncDataCenterUpdater.getShowParameter("exeDataCenter",
                DataCenterService.getDataCenterById(dcId), null), null).isClosed());
        // Only registered data centres are made known to mservice, under the tenant's billno.
        if (registered) {
            mservice.addDataCenter(number + "_t", dcId);
        }
        // The platform version 5.0.1 is written straight into the versions table, and both
        // dependency cases compare against it.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DATACENTERVERSIONS (FDATACENTERID, FPRODUCTNUMBER, FVERSION) VALUES (?, ?, ?)",
                new Object[]{dcId, "cosmic_bos", "5.0.1"});
        return dcId;
    }

    /**
     * Writes a format 3.0 descriptor at warehouse/<path>, with one field "f" whose app uses the dm
     * and jar kdpkgs, plus the given dependency element.
     */
    private static void sepPatch(String path, String product, String dependency) throws Exception {
        Path patch = Files.createDirectories(warehouse.resolve(path));
        Files.writeString(patch.resolve("kdpkgs.xml"), String.format("<kdpkgs isv=\"kd\"><product name=\"%s\" nameCN=\"%s\" version=\"1.0\">"
                + "<dependencies>%s</dependencies><field name=\"f\" nameCN=\"F\"><app name=\"a\" version=\"1.0\" resource=\"1,2\"/></field>"
                + "</product><kdpkg id=\"1\" name=\"app.dm\" type=\"dm\" sourcePath=\"dm\"/>"
                + "<kdpkg id=\"2\" name=\"app.jar\" type=\"jar\" sourcePath=\"jar\" outputPath=\"biz\"/><format ver=\"3.0\"/></kdpkgs>",
                product, product, dependency), StandardCharsets.UTF_8);
    }

    /**
     * Values come as name-value pairs; an odd count makes values[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Writes the source as <SimpleName>.java in a shared src folder and compiles it into
     * classes-<className>; with a classPath, -cp is added. The compiler must return exit code 0.
     */
    private static Path compile(String className, String source, Path classPath) throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        Path file = src.resolve(className.substring(className.lastIndexOf('.') + 1) + ".java");
        Files.writeString(file, source);
        Path out = Files.createDirectories(dir.resolve("classes-" + className));
        String[] args = classPath == null ? new String[]{"-d", out.toString(), file.toString()}
                : new String[]{"-cp", classPath.toString(), "-d", out.toString(), file.toString()};
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        return out;
    }

    /**
     * Adds every regular file under classes with a relative name using forward slashes, e.g.
     * trd/Lib.class, and writes no manifest.
     */
    private static void jar(Path jar, Path classes) throws Exception {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             java.util.stream.Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, out);
                out.closeEntry();
            }
        }
    }
}
