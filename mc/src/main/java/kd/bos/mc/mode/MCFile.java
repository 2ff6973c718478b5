/*
 * Wraps a java.io.File whose path is first checked by CommonUtils.isIllegalPath unless the caller
 * turns the check off.
 */
package kd.bos.mc.mode;

import java.io.File;

import kd.bos.mc.utils.CommonUtils;

/**
 * 文件路径包装，默认拒绝含有“..”的路径
 */
public class MCFile {

    private final File file;

    public MCFile(String path) {
        this(path, true);
    }

    /**
     * @param path 文件路径
     * @param checkPath 是否校验路径合法性
     */
    public MCFile(String path, boolean checkPath) {
        if (checkPath && CommonUtils.isIllegalPath(path)) {
            throw new IllegalArgumentException(String.format("文件路径非法：%s", path));
        }
        // With checking turned off, a null path goes straight to File and throws
        // NullPointerException.
        this.file = new File(path);
    }

    public File getFile() {
        return file;
    }

    /**
     * A relative path is resolved against the JVM working directory.
     */
    public String getFullPath() {
        return file.getAbsolutePath();
    }
}
