/*
 * Implements the warehouse file operations with local file APIs, for deployments where the
 * warehouse directories are on the local file system. Every path goes through path() before use,
 * and that method is the one hook a subclass overrides to map paths. Return values are the
 * unmapped destination paths. Descriptor files are copied into a temp directory so callers read a
 * local copy.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.mc.utils.ZipUtils;

import org.apache.commons.io.FileUtils;

/**
 * nginx部署：补丁仓库、应用仓库与管理中心在同一文件系统上，直接操作本地文件
 */
public class PatchUpload4Nginx extends WarehousePatchUpload {

    public PatchUpload4Nginx(UploadInfo uploadInfo) {
        super(uploadInfo);
    }

    /**
     * 本地路径
     */
    protected String path(String path) {
        // Returns the path unchanged here. Subclasses override this to translate it.
        return path;
    }

    @Override
    public String unzip(String fileName, String filePath, String dstPath) throws IOException {
        // Unlike the Linux variant, this returns the destination path rather than command output.
        ZipUtils.unzip(new File(path(filePath + fileName)), path(dstPath), false);
        return dstPath;
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) throws IOException {
        File src = new File(path(srcPath + fileName));
        File dst = new File(path(dstPath));
        // A directory is copied as a subdirectory of dst, while a file is copied into dst.
        if (src.isDirectory()) {
            FileUtils.copyDirectoryToDirectory(src, dst);
        } else {
            FileUtils.copyFileToDirectory(src, dst);
        }
        return dstPath;
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws IOException {
        // dstPath is the new name itself, not a parent directory, and an existing file there is
        // replaced. This is unlike copy, where dstPath is the parent.
        Files.move(new File(path(srcPath + fileName)).toPath(), new File(path(dstPath)).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return dstPath;
    }

    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        File dst = new File(path(dstPath));
        // A directory's contents go directly into dst rather than as a subdirectory, which differs
        // from copy. A single file goes into dst.
        if (file.isDirectory()) {
            FileUtils.copyDirectory(file, dst);
        } else {
            FileUtils.copyFileToDirectory(file, dst);
        }
        return dstPath;
    }

    @Override
    public void mkdir(String dstPath) throws IOException {
        // Creates any missing parents and succeeds if the directory already exists.
        Files.createDirectories(new File(path(dstPath)).toPath());
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        return new File(path(dstPath)).isDirectory();
    }

    @Override
    public File getReleaseFile(String fileName) throws IOException {
        return copyToTemp(uploadInfo().getPatchWarehousePath(), fileName);
    }

    @Override
    public File getGrayReleaseFile(String fileName) throws IOException {
        return copyToTemp(uploadInfo().getGrayWarehousePath(), fileName);
    }

    private File copyToTemp(String dir, String fileName) throws IOException {
        File local = new File(getTempDirPath() + fileName);
        File release = new File(path(dir), fileName);
        // When the release file is missing, nothing is copied and the returned local File may not
        // exist.
        if (release.isFile()) {
            FileUtils.copyFile(release, local);
        }
        return local;
    }

    @Override
    public void close() {
    }
}
