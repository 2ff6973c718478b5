/*
 * File-system helpers built on MCFile: streaming saves, recursive deletion, recursive copy that
 * never overwrites existing targets, copying or downloading a single file, and directory creation.
 * Most failures are logged rather than thrown; of these methods only delAllFile and copy declare
 * exceptions. copyDir creates the target, lists the source with listFile and hands the absolute
 * paths to copyFileToDir. copyFileToDir recurses into subdirectories and ends in copyFile, which
 * relies on createFile for missing parents.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.MCFile;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.Marker;

public class FileUtils {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(FileUtils.class);

    /**
     * 通过流，保存文件到目标路径
     *
     * @param inputStream 源文件流
     * @param tempFile    目标文件
     */
    public static void saveFileByInputStream(InputStream inputStream, File tempFile) {
        // Does nothing, and leaves the stream open, when either argument is null. Data is copied
        // in reads of up to 2048 bytes, with an extra flush every 5120 reads, so at most about 10
        // MB pass between flushes. I/O errors are logged, not thrown, and the input stream is
        // closed here.
        if (tempFile != null && inputStream != null) {
            int total = 5120;
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[2048];
                int count = 0;

                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    ++count;
                    fos.write(buffer, 0, len);
                    if (count == total) {
                        fos.flush();
                        count = 0;
                    }
                }

                fos.flush();
            } catch (IOException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
    }

    /**
     * 根据路径删除指定的目录或文件，无论存在与否
     *
     * @param folderPath 源文件路径
     */
    public static void delFolder(String folderPath) {
        // Also works on a plain file: delAllFile returns at once for a non-directory, and then the
        // path itself is deleted. A failed delete or any exception is only logged.
        try {
            //删除完里面所有内容
            delAllFile(folderPath);
            File myFilePath = new MCFile(folderPath).getFile();
            if (!myFilePath.delete()) {
                LOGGER.error(String.format("文件%s删除失败", folderPath));
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 删除指定文件夹下所有文件
     *
     * @param path 文件夹完整绝对路径
     *
     */
    public static void delAllFile(String path) throws Exception {
        // Missing paths and plain files are left alone. A file that cannot be deleted throws and
        // stops the walk, leaving later entries in place. A subdirectory is emptied and then
        // removed through delFolder.
        File file = new MCFile(path, false).getFile();
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        File[] files = file.listFiles();
        if (Objects.isNull(files)) {
            return;
        }
        for (File subFile : files) {
            if (subFile.isFile() && !subFile.delete()) {
                throw new Exception(String.format("删除临时文件失败：%s", subFile.getPath()));
            }
            if (subFile.isDirectory()) {
                delAllFile(path + File.separator + subFile.getName());
                // delFolder empties the directory again before removing it; the direct call above
                // is what makes a failed file delete propagate, since delFolder alone would only
                // log it.
                delFolder(path + File.separator + subFile.getName());
            }
        }
    }

    /**
     * 将文件夹下的文件全部拷贝进指定目录, 如果文件已经存在,跳过该文件
     *
     * @param toPath   目标目录地址
     * @param fromPath 源目录地址
     */
    public static void copyDir(String toPath, String fromPath) {
        copyDir(null, toPath, fromPath);
    }

    /**
     * 将文件夹下的文件全部拷贝进指定目录, 如果文件已经存在,跳过该文件
     *
     * @param marker   日志标记
     * @param toPath   目标目录地址
     * @param fromPath 源目录地址
     */
    public static void copyDir(Marker marker, String toPath, String fromPath) {
        // The target is created as a directory if it is missing. The copy runs only when both
        // paths are directories; otherwise nothing is copied and nothing is reported.
        File targetFile = new MCFile(toPath, false).getFile();
        createFile(marker, targetFile, false);
        File file = new MCFile(fromPath, false).getFile();
        if (targetFile.isDirectory() && file.isDirectory()) {
            copyFileToDir(marker, targetFile.getAbsolutePath(), listFile(file));
        }
    }

    /**
     * 将文件数组copy到目标路径下，保留源文件名
     *
     * @param marker   日志标记
     * @param toDir    拷贝目标目录
     * @param filePath 包含所有文件绝对路径的数组
     */
    public static void copyFileToDir(Marker marker, String toDir, String[] filePath) {
        // An empty target path, or one naming a plain file, is logged and ignored. mkdir creates
        // only the last level, so a target whose parent is missing is silently skipped. A null
        // array, as listFile returns for an unreadable directory, is logged as an error.
        // Subdirectories recurse into a target subdirectory of the same name, and files keep their
        // names.
        if (toDir == null || "".equals(toDir)) {
            LOGGER.info(marker, "参数错误，目标路径不能为空");
            return;
        }

        File targetFile = new MCFile(toDir).getFile();
        if (!targetFile.exists()) {
            if (!targetFile.mkdir()) {
                return;
            }
        } else if (!targetFile.isDirectory()) {
            LOGGER.info(marker, "参数错误，目标路径指向的不是一个目录！");
            return;
        }

        if (filePath == null) {
            LOGGER.error(marker, String.format("无法列出目录内容：%s", toDir));
            return;
        }
        for (String s : filePath) {
            File file = new MCFile(s).getFile();
            if (file.isDirectory()) {
                copyFileToDir(marker, toDir + "/" + file.getName(), listFile(file));
                LOGGER.info(marker, "复制文件 " + file);
            } else {
                copyFileToDir(marker, toDir, file, "");
            }
        }
    }

    /**
     * 将目标文件拷贝到指定目录
     *
     * @param marker  日志标记
     * @param toDir   目标文件夹绝对路径
     * @param file    被复制文件绝对路径
     * @param newName 新文件名
     */
    public static void copyFileToDir(Marker marker, String toDir, File file, String newName) {
        String newFile;
        // A null or empty newName keeps the source file's name; paths are joined with '/' whatever
        // the platform separator.
        if (newName == null || "".equals(newName)) {
            newFile = toDir + "/" + file.getName();
        } else {
            newFile = toDir + "/" + newName;
        }
        File tFile = new MCFile(newFile).getFile();
        copyFile(marker, tFile, file);
    }

    /**
     * An existing target is never overwritten. Parent directories and an empty target file are
     * made first. On a read or write error the partial target is deleted, so a later run does not
     * skip it as already existing.
     */
    public static void copyFile(Marker marker, File toFile, File fromFile) {
        if (toFile.exists()) {
            LOGGER.info(marker, "文件" + toFile.getAbsolutePath() + "已经存在，跳过该文件！");
            return;
        }
        createFile(marker, toFile, true);
        LOGGER.info(marker, "复制文件" + fromFile.getAbsolutePath() + "到" + toFile.getAbsolutePath());

        try (InputStream is = new FileInputStream(fromFile);
             FileOutputStream fos = new FileOutputStream(toFile)) {
            byte[] buffer = new byte[1024];
            int len;

            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            if (toFile.exists() && !toFile.delete()) {
                LOGGER.error(marker, String.format("文件%s删除失败", toFile.getPath()));
            }
        }
    }

    /**
     * 复制文件，源路径为http地址时下载文件
     *
     * @param src 源文件
     * @param des 目标文件
     * @throws IOException 读写文件异常
     */
    public static void copy(String src, String des) throws IOException {
        // Empty paths throw FileNotFoundException. Any src starting with "http", which includes
        // https, is opened as a URL and streamed to des. Other sources go through commons-io
        // copyFile, which creates missing parent directories of des; the download path needs those
        // directories to exist already.
        if(StringUtils.isEmpty(src)) {
            throw new FileNotFoundException("源文件路径为空");
        }
        if(StringUtils.isEmpty(des)) {
            throw new FileNotFoundException("目标文件路径为空");
        }
        LOGGER.info(String.format("源路径：%s，目标路径：%s，正在复制......", src, des));
        if (!src.startsWith("http")) {
            org.apache.commons.io.FileUtils.copyFile(new MCFile(src).getFile(), new MCFile(des).getFile());
            return;
        }

        try (InputStream is = new URL(src).openStream();
             FileOutputStream fos = new FileOutputStream(new MCFile(des).getFile())) {
            IOUtils.copy(is, fos);
        }
    }

    /**
     * list下指定文件夹内的所有文件
     *
     * @param dir 文件夹
     * @return 包含所有文件绝对路径的数组
     */
    public static String[] listFile(File dir) {
        // Returns null when dir.list does, which happens for a non-directory or an I/O error. Each
        // name is prefixed with the absolute directory path and '/', e.g. /a/b with names x and y
        // gives /a/b/x and /a/b/y.
        String absolutPath = dir.getAbsolutePath();
        String[] paths = dir.list();
        if (Objects.isNull(paths)) {
            return null;
        }
        String[] files = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = absolutPath + "/" + paths[i];
        }
        return files;
    }

    /**
     * 递归创建目录或文件
     *
     * @param marker 日志标记
     * @param file   目录或文件
     * @param isFile 是否创建文件
     */
    public static void createFile(Marker marker, File file, boolean isFile) {
        // Existing paths are left as they are. Missing ancestors are created one level at a time
        // by recursion, each as a directory, and only the final path becomes an empty file when
        // isFile is true. The mkdir result is not checked, and a failed file creation is only
        // logged.
        if (file.exists()) {
            return;
        }
        if (!file.getParentFile().exists()) {
            createFile(marker, file.getParentFile(), false);
        }
        if (!isFile) {
            file.mkdir();
            return;
        }
        try {
            if (!file.createNewFile()) {
                LOGGER.error(marker, String.format("创建新文件失败：%s", file.getPath()));
            }
        } catch (IOException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Creates, with every missing parent, the directory that CommonUtils.getDirPath gives for des;
     * an existing directory is left as is, and a failed mkdirs is logged.
     */
    public static void createDir(String des) {
        File dir = new MCFile(CommonUtils.getDirPath(des)).getFile();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                LOGGER.error(String.format("Make dir return false, path:%s", dir.getPath()));
            }
        }
    }
}
