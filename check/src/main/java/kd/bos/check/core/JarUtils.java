/*
 * Walks a directory tree depth-first and adds each .jar file it finds to a list the caller
 * supplies, skipping names on an optional white list.
 */
package kd.bos.check.core;

import java.io.File;
import java.util.List;

public class JarUtils {

    /**
     * 递归收集目录下的jar包, 白名单中的jar包(按文件名)不收集; 目录不存在时不收集任何文件
     */
    public static void loadJarFiles(String dir, List<String> whiteList, List<File> out) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                loadJarFiles(file.getPath(), whiteList, out);
            } else if (file.getName().endsWith(".jar") && (whiteList == null || !whiteList.contains(file.getName()))) {
                out.add(file);
            }
        }
    }
}
