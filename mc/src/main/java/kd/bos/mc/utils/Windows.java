/*
 * Turns file: URLs into local paths and copies a file into a directory, running both copy
 * arguments through getTruePath first.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;

/**
 * Windows本地路径（file://）处理
 */
public class Windows {

    private Windows() {
    }

    /**
     * 去掉file://前缀，得到本地路径
     */
    public static String getTruePath(String path) {
        if (path == null) {
            return null;
        }
        if (!path.startsWith("file:")) {
            return path;
        }
        String local = path.replaceFirst("^file:[\\\\/]+", "");
        return local.matches("^[A-Za-z]:.*") ? local : "/" + local;
    }

    /**
     * 将文件拷贝到目标目录下，保留文件名
     */
    public static void copyFile(String src, String dstDir) throws IOException {
        File srcFile = new File(getTruePath(src));
        // The copy keeps the source file name inside the target directory.
        org.apache.commons.io.FileUtils.copyFileToDirectory(srcFile, new File(getTruePath(dstDir)));
    }
}
