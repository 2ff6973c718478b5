package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

import org.slf4j.Logger;

/**
 * patch upload
 * update profile
 */
public abstract class PatchUpload implements ServerOperation {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(PatchUpload.class);

    /**
     * Root folder names under the warehouse. The state classes build their release paths from the
     * same literals.
     */
    public static final String SEP_LANG_PATCH_ROOT = "sepLang";
    public static final String EMERGENCY_PATCH_ROOT = "emergency";
    public static final String GRAY_ROOT = "grayPatch";

    /**
     * 上传信息
     */
    private UploadInfo uploadInfo;

    /**
     * 微服务子补丁
     */
    private Map<PatchType, Set<KdpkgsV2>> childPatches = new HashMap<>();

    /**
     * The two flags are copied once here, so later changes on uploadInfo are not seen by this
     * agent.
     */
    public PatchUpload(UploadInfo uploadInfo) {
        this.uploadInfo = uploadInfo;
        isNginxServer = uploadInfo.isNginxServer();
        isWindows = uploadInfo.isWindows();
    }

    /**
     * 是否nginx服务器
     */
    protected boolean isNginxServer;

    /**
     * 是否windows系统
     */
    protected boolean isWindows;

    /**
     * 创建上传代理
     * @param uploadInfo 上传信息
     * @return 上传代理
     */
    public static PatchUpload create(UploadInfo uploadInfo) {
        PatchUpload patchUpload;
        // Windows is checked first: a Windows host that is also flagged nginx still gets the
        // Windows agent.
        if (uploadInfo.isWindows()) {
            patchUpload = new PatchUpload4Windows(uploadInfo);
        } else if (uploadInfo.isNginxServer()) {
            patchUpload = new PatchUpload4Nginx(uploadInfo);
        } else {
            patchUpload = new PatchUpload4Linux(uploadInfo);
        }
        return patchUpload;
    }

    /**
     * upload release file
     *
     * @param file 补丁描述文件
     * @throws IOException 文件异常
     */
    public abstract void uploadReleaseList(File file) throws IOException;

    /**
     * upload gray release file
     *
     * @param file 灰度适用补丁描述文件
     * @throws IOException 文件异常
     */
    public abstract void uploadGrayReleaseList(File file) throws IOException;

    /**
     * Returns the live map, not a copy.
     */
    protected Map<PatchType, Set<KdpkgsV2>> getChildPatches() {
        return childPatches;
    }

    protected Set<KdpkgsV2> getChildPatches(PatchType patchType) {
        // When the type is absent, a new empty set is returned but not stored. Adding to it has no
        // effect unless it is put back into the map.
        return childPatches.getOrDefault(patchType, new HashSet<>());
    }

    protected void setChildPatches(Map<PatchType, Set<KdpkgsV2>> childPatches) {
        this.childPatches = childPatches;
    }

    protected void setChildPatches(PatchType patchType, KdpkgsV2 kdpkgsV2) {
        Set<KdpkgsV2> set = getChildPatches(patchType);
        set.add(kdpkgsV2);
        // Put back so that a set created by getOrDefault is kept in the map.
        childPatches.put(patchType, set);
    }

    /**
     * 获取微服务补丁描述文件
     * @return 微服务补丁描述文件
     * @throws IOException 文件异常
     */
    public File getSepReleaseList() throws IOException {
        return getReleaseFile("sepReleaseList.xml");
    }

    /**
     * 获取微服务紧急修复描述文件
     * @return 微服务紧急修复描述文件
     * @throws IOException 文件异常
     */
    public File getEmerReleaseList() throws IOException {
        return getReleaseFile("emerReleaseList.xml");
    }

    /**
     * 获取微服务语言包描述文件
     * @return 微服务语言包描述文件
     * @throws IOException 文件异常
     */
    public File getSepLangReleaseList() throws IOException {
        return getReleaseFile("langReleaseList.xml");
    }

    /**
     * 获取微服务灰度描述文件
     * @return 微服务灰度描述文件
     * @throws IOException 文件异常
     */
    public File getGraySepReleaseList() throws IOException {
        return getGrayReleaseFile("graySepReleaseList.xml");
    }

    /**
     * 获取WEB版灰度描述文件
     * @return WEB版灰度描述文件
     * @throws IOException 文件异常
     */
    public File getGrayReleaseList() throws IOException {
        return getGrayReleaseFile("grayReleaseList.xml");
    }

    /**
     * 获取微服务紧急修复灰度描述文件
     * @return 微服务紧急修复灰度描述文件
     * @throws IOException 文件异常
     */
    public File getGrayEmerReleaseList() throws IOException {
        return getGrayReleaseFile("grayEmerReleaseList.xml");
    }

    /**
     * 获取微服务语言包灰度描述文件
     * @return 微服务语言包灰度描述文件
     * @throws IOException 文件异常
     */
    public File getGraySepLangReleaseList() throws IOException {
        return getGrayReleaseFile("grayLangReleaseList.xml");
    }

    /**
     * 获取WEB版描述文件
     * @return  WEB版描述文件
     * @throws IOException 文件异常
     */
    public File getReleaseList() throws IOException {
        return getReleaseFile("releaselist.xml");
    }

    /**
     * 获取自定义描述文件
     * @param fileName 文件名
     * @return 目标文件
     * @throws IOException 文件异常
     */
    public abstract File getReleaseFile(String fileName) throws IOException;

    /**
     * 获取自定义灰度描述文件
     * @param fileName 文件名
     * @return 目标文件
     * @throws IOException 文件异常
     */
    public abstract File getGrayReleaseFile(String fileName) throws IOException;

    /**
     * 获取临时目录
     *
     * @return dir path
     */
    public String getTempDirPath() {
        // tempDir is the relative "temp" from ServerOperation, so the result is temp/<uuid>/ under
        // the working directory, ending with a separator.
        String res = tempDir + File.separator + UUID.randomUUID().toString() + File.separator;
        File file = new File(res);
        // A mkdirs failure is only logged; the path is returned anyway.
        if (!file.mkdirs()) {
            LOGGER.error(String.format("mkdir %s failed", res));
        }
        return res;
    }

    public UploadInfo uploadInfo() {
        return uploadInfo;
    }
}
