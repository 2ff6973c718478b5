/*
 * Extracts every entry of a zip file under a destination directory, optionally into a subfolder
 * named after the archive, replacing files that already exist.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压工具
 */
public class ZipUtils {

    private ZipUtils() {
    }

    /**
     * 解压
     *
     * @param zip 压缩包
     * @param destDir 解压目录
     * @param withZipName 是否解压到以压缩包命名（去掉.zip）的子目录
     * @throws IOException 文件异常
     */
    public static void unzip(File zip, String destDir, boolean withZipName) throws IOException {
        // dest is made absolute and normalized so the startsWith check below compares like with
        // like.
        Path dest = new File(destDir).toPath().toAbsolutePath().normalize();
        if (withZipName) {
            // Only a lowercase ".zip" suffix is removed: "pkg.zip" gives pkg, while "PKG.ZIP"
            // keeps the whole name.
            dest = dest.resolve(zip.getName().replaceAll("\\.zip$", ""));
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = dest.resolve(entry.getName()).normalize();
                // An entry whose normalized path leaves dest, such as "../x", stops extraction
                // with an IOException; entries already written stay on disk.
                if (!target.startsWith(dest)) {
                    throw new IOException(String.format("压缩包内文件路径非法：%s", entry.getName()));
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parent directories are created even when the archive has no directory entries
                // for them.
                Files.createDirectories(target.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
