package kd.bos.mc.sec;

import kd.bos.mc.sec.impl.DefaultSecOperation;
import kd.bos.mc.upload.UploadInfo;

/**
 * 安全操作接口层
 *
 */
public interface SecOperation {

    /**
     * Only app stores that are not nginx servers are supported; otherwise this throws.
     */
    static SecOperation getImpl(UploadInfo uploadInfo) {
        if (uploadInfo.isNginxServer()) {
            throw new RuntimeException("暂不支持应用仓库为nginx服务和windows的情况下使用此功能");
        }

        return new DefaultSecOperation(uploadInfo);
    }

    /**
     * 通过ssh打包文件
     *
     * @param archiveFile 打包后的文件
     * @param targetFile  待打包的目录
     */
    void zip(String archiveFile, String targetFile);

    /**
     * 通过ssh打包文件
     *
     * @param archiveFile  打包后的文件
     * @param targetFile   待打包的目录
     * @param includeFiles 包含的文件
     * @param excludeFiles 排除的文件
     */
    void zip(String archiveFile, String targetFile, String[] includeFiles, String[] excludeFiles);

    /**
     * 通过ssh检验文件md5
     *
     * @param file 文件名
     * @return string          md5值
     */
    String md5(String file);

    void move(String source, String destination);

    boolean existsDirectory(String source);

    boolean makeDirectory(String destination);

    /**
     * True when the app store and static resource machines are the same host.
     */
    boolean sameSource();

}
