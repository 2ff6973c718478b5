/*
 * Uploads patch packages into a warehouse reached over local SSH and HTTP, and checks where each
 * package lands. Setup, done once for the class, saves the warehouse machine and three self-config
 * keys and creates a normal environment (c1) and a gray-upgrade one (c2). Packages are built in
 * memory: web writes a descriptor with products and a DM, sep writes a separate-patch descriptor
 * with a format version, and zip packs either one. upload puts the bytes into the temp-file cache
 * and runs the uploader that PatchUploaderFactory chooses. Checks read files and release lists
 * under the shared warehouse, so files from earlier tests stay, and badPackageRefused creates what
 * it needs when absent.
 */
package kd.bos.mc.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.mc.api.service.UploadService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mc.server.HttpFileServer;
import mc.server.SshMachine;

/**
 * 补丁包上传到补丁仓库：仓库机器为本机SSH/SFTP服务，仓库地址为本机HTTP文件服务
 */
class PatchUploadTest {

    @TempDir
    static Path dir;

    static SshMachine ssh;
    static HttpFileServer http;
    static Path warehouse;
    static long envId;
    static long grayEnvId;

    @BeforeAll
    static void start() throws IOException {
        // Every upload in this class runs with user id "1" in the request context.
        RequestContext.get().setUserId("1");
        ssh = SshMachine.start("mc", "mc-pwd");
        warehouse = Files.createDirectories(dir.resolve("warehouse"));
        http = HttpFileServer.start(warehouse);
        DynamicObject machine = save("mc_machine_entity", "name", "patch", "ip", "127.0.0.1", "port", ssh.getPort(),
                "loginuser", "mc", "loginpassword", Encrypters.encode("mc-pwd"));
        save("mc_selfconf_entity", "key", "patchwarehousemachine", "value", String.valueOf(machine.getPkValue()));
        save("mc_selfconf_entity", "key", "patchwarehousepath", "value", warehouse.toString());
        save("mc_selfconf_entity", "key", "patchwarehouseurl", "value", http.getUrl());
        // The two environments differ only in grayupgrade, which decides whether an upload goes
        // through the gray rules.
        envId = (Long) save("mc_environment_entity", "number", "c1", "grayupgrade", false).getPkValue();
        grayEnvId = (Long) save("mc_environment_entity", "number", "c2", "grayupgrade", true).getPkValue();
    }

    @AfterAll
    static void stop() throws IOException {
        http.close();
        ssh.close();
        // temp.zip and temp sit in the working directory, outside the TempDir, so they are removed
        // here.
        Files.deleteIfExists(Path.of("temp.zip"));
        org.apache.commons.io.FileUtils.deleteDirectory(new java.io.File("temp"));
    }

    // ---- jobs ----

    @Test
    void uploadPatchFromClusterList() throws Exception {
        // Uploads through the environment list's toolbar with one row selected, then reads the
        // messages the list has shown.
        HostView list = FormHost.openList("mc_environment_entity");
        list.select(envId);
        // A web package with two products is a whole patch, which lands in ierpV1.x-latest.
        list.upload("toolbarap", "patch.zip", web("kingdee", "", product("cosmic_bos", "5.0.1"), product("cosmic_biz", "5.0.1")));
        assertTrue(list.shown().contains("loading: 修改补丁仓库描述文件 ... 90%"), list.shown().toString());
        assertTrue(list.shown().stream().noneMatch(s -> s.contains("上传升级包失败")), list.shown().toString());
        assertTrue(Files.isRegularFile(warehouse.resolve("ierpV1.x-latest/kdpkgs.xml")));
        assertTrue(Files.isRegularFile(warehouse.resolve("ierpV1.x-latest/dm/bos.dm")));
        assertTrue(releaseList().contains("path=\"ierpV1.x-latest\""));
    }

    @Test
    void uploadPatchThroughApi() throws IOException {
        Files.write(warehouse.resolve("api.zip"), web("kingdee", "", product("cosmic_bos", "5.0.2")));
        UploadService service = new UploadService();
        // The API takes a "url" to fetch; its data is the warehouse folder the package went to,
        // <isv>/<product>.
        ApiResult result = service.doCustomService(Collections.singletonMap("url", http.getUrl() + "api.zip"));
        assertTrue(result.getSuccess(), result.getMessage());
        assertEquals("kingdee/cosmic_bos", result.getData());
        assertTrue(Files.isRegularFile(warehouse.resolve("kingdee/cosmic_bos/kdpkgs.xml")));
        assertTrue(releaseList().contains("path=\"kingdee/cosmic_bos\""));

        // A URL the HTTP server cannot serve gives a failed result, not an exception.
        ApiResult refused = service.doCustomService(Collections.singletonMap("url", http.getUrl() + "missing.zip"));
        assertTrue(!refused.getSuccess() && refused.getMessage().startsWith("上传文件失败"));
    }

    // ---- rules ----

    @Test
    void eachPatchTypeGoesToItsPlace() throws Exception {
        // A language product goes to cosmic-lang.
        upload(envId, web("kingdee", "", product("cosmic_bos_lang_en", "5.0.1")));
        assertTrue(Files.isRegularFile(warehouse.resolve("cosmic-lang/kdpkgs.xml")));
        // A single product from another ISV goes to <isv>/<product>/<version>.
        upload(envId, web("isv1", "", product("crm", "1.0")));
        assertTrue(Files.isRegularFile(warehouse.resolve("isv1/crm/1.0/kdpkgs.xml")));
        // The format version picks the folder: 3.0 goes to kd/<product>/<field>/<version>, 3.1
        // goes under emergency and 3.2 under sepLang, e.g. kd/hr/hrf/1.1 becomes
        // emergency/kd/hr/hrf/1.1.
        upload(envId, sep("3.0", "hr", "1.0"));
        assertTrue(Files.isRegularFile(warehouse.resolve("kd/hr/hrf/1.0/kdpkgs.xml")));
        upload(envId, sep("3.1", "hr", "1.1"));
        assertTrue(Files.isRegularFile(warehouse.resolve("emergency/kd/hr/hrf/1.1/kdpkgs.xml")));
        upload(envId, sep("3.2", "hr", "1.2"));
        assertTrue(Files.isRegularFile(warehouse.resolve("sepLang/kd/hr/hrf/1.2/kdpkgs.xml")));
        // Emergency and language patches are recorded in their own release lists.
        assertTrue(read("emerReleaseList.xml").contains("ver=\"1.1\""));
        assertTrue(read("langReleaseList.xml").contains("ver=\"1.2\""));

        Map<String, byte[]> whole = new LinkedHashMap<>();
        // The bundle's SepPatchList.xml names each inner zip and its folder; sepPatch entries are
        // unpacked as separate patches and the mcPatch entry as the self-upgrade package.
        whole.put("SepPatchList.xml", xml("<sepPatchList><sepPatch name=\"fi.zip\" path=\"sep\"/>"
                + "<sepPatch name=\"scm.zip\" path=\"sep\"/><sepPatch name=\"fix.zip\" path=\"sep\"/>"
                + "<mcPatch name=\"mc.zip\" path=\"mc\"/></sepPatchList>"));
        whole.put("sep/fi.zip", sep("3.0", "fi", "2.0"));
        whole.put("sep/scm.zip", sep("2.0", "scm", "3.0"));
        // fix.zip has format 3.1, so even inside a bundle it goes under emergency.
        whole.put("sep/fix.zip", sep("3.1", "fi", "4.1"));
        whole.put("mc/mc.zip", sep("3.0", "cosmic_mc", "1.0"));
        upload(envId, zip(whole));
        // The field in the path is hrf for every package, because sep always writes that field
        // name.
        assertTrue(Files.isRegularFile(warehouse.resolve("kd/fi/hrf/2.0/dm/app.dm")));
        assertTrue(Files.isRegularFile(warehouse.resolve("kd/scm/hrf/3.0/kdpkgs.xml")));
        assertTrue(Files.isRegularFile(warehouse.resolve("emergency/kd/fi/hrf/4.1/kdpkgs.xml")));
        assertTrue(Files.isRegularFile(warehouse.resolve("mc-self-upgrade/kdpkgs.xml")));
        String sepList = read("sepReleaseList.xml");
        assertTrue(sepList.contains("name=\"hr\"") && sepList.contains("name=\"fi\"") && sepList.contains("name=\"scm\""), sepList);
        assertTrue(read("emerReleaseList.xml").contains("ver=\"4.1\""));
    }

    @Test
    void existingTargetMovedAsideAndReleaseListRewritten() throws Exception {
        // Uploading the same product and version twice moves the first copy aside, leaving two
        // entries whose names start with "1.0".
        upload(envId, web("isv2", "", product("erp", "1.0")));
        upload(envId, web("isv2", "", product("erp", "1.0")));
        try (Stream<Path> files = Files.list(warehouse.resolve("isv2/erp"))) {
            assertEquals(2, files.filter(p -> p.getFileName().toString().startsWith("1.0")).count());
        }
        // A newer version replaces the product's release-list entry instead of adding a second
        // one.
        upload(envId, web("isv2", "", product("erp", "2.0")));
        String list = releaseList();
        assertTrue(list.contains("path=\"isv2/erp/2.0\"") && !list.contains("path=\"isv2/erp/1.0\""), list);
        // a product whose name begins another one's gets an entry of its own
        upload(envId, web("isv2", "", product("er", "1.0")));
        list = releaseList();
        assertTrue(list.contains("path=\"isv2/erp/2.0\"") && list.contains("path=\"isv2/er/1.0\""), list);
    }

    @Test
    void badPackageRefused() throws IOException {
        // Test order is not fixed, so a released cosmic_bos 5.0.1 is written here if no earlier
        // upload made one, giving the gray checks a version to compare with.
        Path released = warehouse.resolve("ierpV1.x-latest/kdpkgs.xml");
        if (!Files.exists(released)) {
            Files.createDirectories(released.getParent());
            Files.write(released, xml("<kdpkgs isv=\"kingdee\">" + product("cosmic_bos", "5.0.1") + "</kdpkgs>"));
        }
        // A zip without kdpkgs.xml fails with FileNotFoundException, while a descriptor with the
        // unknown format 9.9 fails with UploadException.
        assertThrows(FileNotFoundException.class, () -> upload(envId, zip(Collections.singletonMap("readme.txt", xml("x")))));
        assertThrows(UploadException.class, () -> upload(envId, sep("9.9", "hr", "1.0")));
        // 灰度集群：只收带灰度版本标识的WEB补丁及三方包，且版本须高于仓库中已发布的版本
        assertThrows(UploadException.class, () -> upload(grayEnvId, sep("3.0", "hr", "1.0")));
        assertThrows(UploadException.class, () -> upload(grayEnvId, web("kingdee", "", product("cosmic_bos", "9.0"))));
        assertThrows(UploadException.class, () -> upload(grayEnvId, web("kingdee", "g00001", product("cosmic_bos", "1.0"))));
    }

    @Test
    void nginxClusterWritesWarehouseOnItsOwnDisk() throws Exception {
        // This environment has no number, only the advance setting mc.upload.server pointing at
        // the HTTP server, and that setting makes PatchUpload.create return PatchUpload4Nginx.
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        DynamicObject cfg = env.getDynamicObjectCollection("advanceconfig").addNew();
        cfg.set("advancekey", "mc.upload.server");
        cfg.set("advancevalue", http.getUrl());
        SaveServiceHelper.save(new DynamicObject[]{env});
        try (PatchUpload agent = PatchUpload.create(UploadFactory.get((Long) env.getPkValue()))) {
            assertTrue(agent instanceof PatchUpload4Nginx);
        }
        // Two uploads of wms 1.0 leave two entries under isv3/wms: the current one and the one
        // moved aside.
        upload((Long) env.getPkValue(), web("isv3", "", product("wms", "1.0")));
        upload((Long) env.getPkValue(), web("isv3", "", product("wms", "1.0")));
        try (Stream<Path> files = Files.list(warehouse.resolve("isv3/wms"))) {
            assertEquals(2, files.count());
        }
        assertTrue(releaseList().contains("path=\"isv3/wms/1.0\""));
    }

    @Test
    void grayPatchGoesToGrayWarehouse() throws Exception {
        // The package has an appGroup and version 9.0, above the released version, so it goes
        // under grayPatch and is listed in grayReleaseList.xml.
        upload(grayEnvId, web("kingdee", "g00002", product("cosmic_bos", "9.0"), product("cosmic_biz", "9.0")));
        assertTrue(Files.isRegularFile(warehouse.resolve("grayPatch/ierpV1.x-latest/kdpkgs.xml")));
        assertTrue(new String(Files.readAllBytes(warehouse.resolve("grayPatch/grayReleaseList.xml")), StandardCharsets.UTF_8)
                .contains("path=\"ierpV1.x-latest\""));
    }

    // ---- helpers ----

    private static void upload(long env, byte[] zip) throws Exception {
        // The temp-file cache turns the bytes into a URL, which the uploader then fetches.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("patch.zip", new ByteArrayInputStream(zip));
        try (PatchUploader uploader = PatchUploaderFactory.get(env, url)) {
            // The hook overrides nothing, so the upload runs with the interface's default
            // callbacks.
            uploader.upload(new PatchUploader.PatchUploadHook() {
            });
        }
    }

    private static String releaseList() throws IOException {
        return read("releaselist.xml");
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(warehouse.resolve(name)), StandardCharsets.UTF_8);
    }

    /**
     * Each product has one app whose resource "1" is the DM kdpkg that web and sep both declare.
     */
    private static String product(String name, String version) {
        return String.format("<product name=\"%s\" nameCN=\"%s\" version=\"%s\" force=\"true\">"
                + "<app name=\"a\" version=\"%s\" force=\"true\" resource=\"1\"/></product>", name, name, version, version);
    }

    /**
     * An empty appGroup leaves the attribute out entirely, which is how the gray checks see a
     * package with no gray flag.
     */
    private static byte[] web(String isv, String appGroup, String... products) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("kdpkgs.xml", xml(String.format("<kdpkgs isv=\"%s\"%s>%s<kdpkg id=\"1\" name=\"bos.dm\" type=\"dm\" sourcePath=\"dm\"/></kdpkgs>",
                isv, appGroup.isEmpty() ? "" : " appGroup=\"" + appGroup + "\"", String.join("", products))));
        files.put("dm/bos.dm", xml("dm"));
        return zip(files);
    }

    /**
     * Writes a separate-patch descriptor whose single field hrf becomes part of the warehouse
     * path, with the format version deciding the folder.
     */
    private static byte[] sep(String formatVer, String product, String version) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("kdpkgs.xml", xml(String.format("<kdpkgs isv=\"kd\"><product name=\"%s\" nameCN=\"%s\" version=\"%s\">"
                + "<field name=\"hrf\" nameCN=\"HR\"><app name=\"a\" resource=\"1\"/></field></product>"
                + "<kdpkg id=\"1\" name=\"app.dm\" type=\"dm\" sourcePath=\"dm\"/><format ver=\"%s\"/></kdpkgs>",
                product, product, version, formatVer)));
        files.put("dm/app.dm", xml("dm"));
        return zip(files);
    }

    private static byte[] xml(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Entries are written in the map's order, which LinkedHashMap keeps, so SepPatchList.xml comes
     * first in bundles.
     */
    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Same pairwise save as in the validation test; an odd number of values throws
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
}
