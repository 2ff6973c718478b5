/*
 * End-to-end tests of the jar dependency check. A one-time setup compiles small sources with the
 * system Java compiler and packs them into a third-party directory (trd) and a custom directory
 * (cus). app.jar refers to trd.Lib from an outer class and from a nested class. clean.jar holds a
 * plain class plus an entry of three invalid bytes. The tests run CheckTool.check on these
 * directories; the cache test builds its own jar and calls ReportService.parseJar twice to reach
 * DependencyCacheMrg. All tests share the static temp directory, so the fixtures persist between
 * them.
 */
package kd.bos.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import javax.tools.ToolProvider;

import kd.bos.check.cache.DependencyCacheMrg;
import kd.bos.check.core.ReportService;
import kd.bos.check.core.SingleReport;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckToolTest {

    @TempDir
    static Path tmp;
    static Path trd;
    static Path cus;

    @BeforeAll
    static void jars() throws Exception {
        trd = Files.createDirectories(tmp.resolve("trd"));
        cus = Files.createDirectories(tmp.resolve("cus"));
        // Compiled first because the source of app.jar calls trd.Lib and needs those classes on
        // the compile classpath.
        Path lib = compile("trd.Lib", "package trd; public class Lib { public static int one() { return 1; } }", null);
        jar(trd.resolve("lib.jar"), lib, null);
        // The nested class Two compiles to its own class file, which goes into the same jar.
        jar(cus.resolve("app.jar"), compile("cus.App",
                "package cus; public class App { int run() { return trd.Lib.one(); }"
                        + " static class Two { int two() { return trd.Lib.one(); } } }", lib), null);
        // 无第三方引用的类, 加一个无法解析的class
        jar(cus.resolve("clean.jar"), compile("cus.Plain", "package cus; public class Plain { }", null), "cus/Bad.class");
    }

    @Test
    void checkListsThirdPartyClassesUsedByEachCustomJar() throws Exception {
        // The third argument white-lists third-party jars and the fourth white-lists custom jars;
        // empty lists let every jar take part. Reports are keyed by jar file name.
        Map<String, SingleReport> reports = CheckTool.check(trd.toString(), cus.toString(), Collections.emptyList(),
                Collections.emptyList()).stream().collect(Collectors.toMap(SingleReport::getName, r -> r));
        SingleReport app = reports.get("app.jar");
        // Result 0 means the jar does not pass, because it uses a third-party class.
        assertEquals(0, app.result());
        // Each ref jar info maps the full path of the jar that supplies a class to the class names
        // imported from it.
        assertEquals(Map.of(trd.resolve("lib.jar").toString(), List.of("trd.Lib")),
                app.getRefClassInfos().get("cus.App").getRefJarInfos());
        // 同一个第三方类被多个类引用时, 每个类都记录
        assertEquals(Set.of("cus.App", "cus.App.Two"), app.getRefClassInfos().keySet());
        // 扫描失败的类不影响通过
        SingleReport clean = reports.get("clean.jar");
        // The failed entry is reported as its path followed by " errorMsg:".
        assertEquals(1, clean.result());
        assertTrue(clean.getRefClassInfos().isEmpty());
        assertEquals(1, clean.getFailedClass().size());
        assertTrue(clean.getFailedClass().get(0).startsWith("cus/Bad.class errorMsg:"));
    }

    @Test
    void whiteListsLeaveJarsOutAndNoThirdPartyJarFails() throws Exception {
        // app.jar is white-listed by file name, so only clean.jar is reported.
        List<SingleReport> reports = CheckTool.check(trd.toString(), cus.toString(), Collections.emptyList(), List.of("app.jar"));
        assertEquals(List.of("clean.jar"),
                reports.stream().map(SingleReport::getName).collect(Collectors.toList()));
        // White-listing the only third-party jar leaves none, which throws IOException, as an
        // empty third-party directory does.
        assertThrows(IOException.class, () -> CheckTool.check(trd.toString(), cus.toString(), List.of("lib.jar"), null));
        Path empty = Files.createDirectories(tmp.resolve("empty"));
        assertThrows(IOException.class, () -> CheckTool.check(empty.toString(), cus.toString(), null, null));
    }

    @Test
    void scanResultIsCachedByJarContent() throws Exception {
        // Built in tmp rather than in cus, so the other tests never scan it.
        Path jar = jar(tmp.resolve("cached.jar"), compile("cus.Cached",
                "package cus; public class Cached { trd.Lib lib; }", trd.resolve("lib.jar")), null);
        // The cache key is the SHA-256 hex of the jar's bytes.
        String sha = DigestUtils.sha256Hex(Files.readAllBytes(jar));
        // Here the third-party map takes a class name to a bare jar name, and that name then
        // appears unchanged in the ref jar infos.
        Map<String, String> trdMap = Map.of("trd.Lib", "lib.jar");
        ReportService.parseJar(jar.toFile(), trdMap);
        // The first parse stores the scan result under the hash, from the referenced class to the
        // referring class.
        assertEquals("cus.Cached", DependencyCacheMrg.getScanDependency(sha).get("trd.Lib"));
        // 命中缓存时不再扫描jar
        DependencyCacheMrg.setScanDependency(sha, Map.of("trd.Lib", "cus.FromCache"));
        // cus.FromCache is not in the jar, so seeing it here shows that parseJar took its result
        // from the cache entry.
        assertEquals(Map.of("lib.jar", List.of("trd.Lib")),
                ReportService.parseJar(jar.toFile(), trdMap).getRefClassInfos().get("cus.FromCache").getRefJarInfos());
    }

    /**
     * Writes the source into a fresh temp directory and compiles it there, so that directory also
     * holds the class output. A null classPath compiles against the directory itself, and a
     * nonzero compiler exit fails the test.
     */
    private static Path compile(String className, String source, Path classPath) throws IOException {
        Path dir = Files.createTempDirectory(tmp, "src");
        // The file name is the text after the first dot, so "cus.App" becomes App.java; this fits
        // only one-level packages.
        Path file = Files.writeString(dir.resolve(className.substring(className.indexOf('.') + 1) + ".java"), source);
        String cp = classPath == null ? dir.toString() : classPath.toString();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir.toString(), file.toString()));
        return dir;
    }

    /**
     * 打包classes目录下的class文件; badEntry不为空时再加一个内容非法的class
     */
    private static Path jar(Path jar, Path classes, String badEntry) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             java.util.stream.Stream<Path> files = Files.walk(classes)) {
            // Entry names are relative to the classes directory and use forward slashes, whatever
            // the platform's separator is.
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
                put(out, classes.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
            if (badEntry != null) {
                // Three bytes that do not form a class file, so scanning that entry fails.
                put(out, badEntry, new byte[] {1, 2, 3});
            }
        }
        return jar;
    }

    private static void put(OutputStream out, String name, byte[] bytes) throws IOException {
        JarOutputStream jarOut = (JarOutputStream) out;
        jarOut.putNextEntry(new JarEntry(name));
        jarOut.write(bytes);
        jarOut.closeEntry();
    }
}
