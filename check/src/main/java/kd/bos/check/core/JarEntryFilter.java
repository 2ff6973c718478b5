/*
 * Lists the names of the file entries in a jar that is already open, leaving out directory
 * entries; the caller owns the JarFile and must keep it open while the stream runs.
 */
package kd.bos.check.core;

import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

public class JarEntryFilter {

    private final JarFile jarFile;

    public JarEntryFilter(JarFile jarFile) {
        this.jarFile = jarFile;
    }

    /**
     * jar包中所有文件的entry名称, 不含目录
     */
    public List<String> getAllEntriesFromJar() {
        return jarFile.stream().filter(entry -> !entry.isDirectory()).map(JarEntry::getName).collect(Collectors.toList());
    }
}
