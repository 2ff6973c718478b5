package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

/**
 * Remote file operations. Each default does nothing and returns "" or false, so an agent that does
 * not override a method performs no action for it.
 */
public interface ServerOperation extends AutoCloseable {

    /**
     * Interface field, so it is implicitly public static final; it is a path relative to the
     * working directory.
     */
    String tempDir = "temp";


    /**
     * 解压
     * @param fileName 文件名称
     * @param filePath 原始路径
     * @param dstPath 目标路径
     * @return 目标路径
     * @throws IOException 文件操作异常
     */
    default String unzip(String fileName, String filePath, String dstPath) throws IOException {
        return "";
    }

    /**
     * 拷贝
     * @param fileName 文件名称
     * @param srcPath 原始路径
     * @param dstPath 目标路径
     * @return 目标目录
     * @throws IOException 文件操作异常
     */
    default String copy(String fileName, String srcPath, String dstPath) throws IOException {
        return "";
    }

    /**
     * 文件移动
     * @param fileName 文件
     * @param srcPath 原始路径
     * @param dstPath 目标路径
     * @return 目标路径
     * @throws IOException 文件操作异常
     */
    default String mv(String fileName, String srcPath, String dstPath) throws IOException {
        return "";
    }

    /**
     * 将文件上传到服务器上
     * @param file 要上传的文件
     * @param dstPath 上传对应的远程路径
     * @return 远程文件路径
     * @throws IOException 文件操作异常
     */
    default String upload2Server(File file, String dstPath) throws IOException {
        return "";
    }

    /**
     * 创建目录
     * @param dstPath 目标目录
     */
    default void mkdir(String dstPath) throws IOException {}

    /**
     * 判断服务器是否存在指定路径
     * @param dstPath 指定路径
     * @return 是否存在指定路径
     */
    default boolean existsDirectory(String dstPath) {
        // With the default false, NormalPatchState never moves an old folder aside for an agent
        // that does not override this.
        return false;
    }

    /**
     * 清理临时文件夹
     */
    default void clearTempDir(String dstPath) {}

    /**
     * 下载
     * @param srcPath 原始路径
     * @param dstPath 目标路径
     */
    default void download(String srcPath, String dstPath) {}


    default String md5sum(String filePaths) {
        // Unlike the other defaults this throws, so callers need an agent that implements it.
        throw new UnsupportedOperationException();
    }

    /**
     * Redeclared without throws, so close() can be called without handling checked exceptions.
     */
    @Override
    void close();
}
