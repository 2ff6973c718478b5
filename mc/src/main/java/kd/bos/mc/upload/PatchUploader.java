/*
 * Drives one patch upload for an environment, from a cached file to the patch warehouse. The
 * constructor resolves the environment's upload info and server agent. upload then saves the
 * cached stream to a local zip, unzips it, detects the patch type and picks a PatchState, runs the
 * subclass validation, uploads the unpacked files and updates the release list, calling hook
 * callbacks between the steps. close deletes the temporary zip and directory and closes the agent,
 * so instances belong in try-with-resources.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.utils.PatchUtils;
import kd.bos.mc.utils.ProcessHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.ZipUtils;

import org.slf4j.Logger;

/**
 * patch upload
 * update profile
 */
public abstract class PatchUploader implements AutoCloseable{

    /**
     * logger
     */
    protected static final Logger logger = LoggerBuilder.gotLogger(PatchUploader.class);

    /**
     * Suffix of the local zip; a random UUID prefix keeps concurrent uploads from sharing one
     * file.
     */
    private static final String TEMP_PATCH_NAME = "patch-temp.zip";

    /**
     * 环境id
     */
    protected long envId;

    /**
     * 补丁包文件url
     */
    protected String url;

    /**
     * 临时补丁包
     */
    protected File tempPatch;

    /**
     * 临时补丁包解压文件目录
     */
    protected File tempPatchDir;

    /**
     * 远程上传代理
     */
    protected PatchUpload serverAgent;

    /**
     * 上传信息
     */
    protected UploadInfo uploadInfo;

    /**
     * 是否启用灰度
     */
    private boolean enableGrayUpgrade;

    /**
     * 补丁包类型
     */
    protected PatchType patchType;

    /**
     * 补丁包状态服务
     */
    protected PatchState patchState;

    /**
     * 构造方法
     * @param envId 环境id
     * @param url 补丁包URL
     */
    public PatchUploader(long envId, String url) {
        this(envId, url, false);
    }
    /**
     * 构造方法
     * @param envId 环境id
     * @param url 补丁包URL
     * @param isEnableGrayUpgrade 是否启用灰度升级
     */
    public PatchUploader(long envId, String url, boolean isEnableGrayUpgrade) {
        this.envId = envId;
        this.url = url;
        this.enableGrayUpgrade = isEnableGrayUpgrade;
        // Runs last, after envId is set, because the upload info is looked up by it.
        initialize();
    }

    private void initialize() {
        this.tempPatch = getTempPatch();
        this.uploadInfo = UploadFactory.get(envId);
        // Picks the Windows, nginx or Linux agent from the upload info.
        this.serverAgent = PatchUpload.create(uploadInfo);
    }

    /**
     * upload process
     *
     * @throws IOException 文件异常
     * @throws JAXBException 解析异常
     * @throws UploadException 上传异常
     */
    public void upload(PatchUploadHook patchUploadHook) throws Exception {
        patchUploadHook.beforeUpload();
        // Order matters: the zip must exist before it is unzipped, and only parsePatchContext sets
        // patchType and patchState, which validate and the two server steps rely on.
        savePatchAsTempFile();
        unzipTempPatch();
        patchUploadHook.beforeParsePatchContext();
        parsePatchContext();
        validate();
        patchUploadHook.beforeUploadToPatchWarehouse();
        uploadToPatchWarehouse();
        patchUploadHook.beforeUpdateReleaseList();
        updateReleaseProfile();
        patchUploadHook.afterUpload();
        // Product names are resolved from the local unpacked directory, so this must run before
        // close removes it.
        Map<String, String> prodNames = PatchUtils.resolvePatchName(this.tempPatchDir, this.patchType);
        Tools.addLog("mc_environment_entity","上传升级包", String.format("上传升级包成功, 补丁内容%s。", prodNames));
    }

    /**
     * 上传到补丁仓库
     * @throws IOException 文件异常
     * @throws JAXBException 解析异常
     */
    protected void uploadToPatchWarehouse() throws IOException, JAXBException {
        this.patchState.upload(CommonUtils.getDirPath(tempPatchDir.getAbsolutePath()));
    }


    /**
     * 更新补丁清单
     * @throws IOException 文件异常
     * @throws JAXBException 解析异常
     */
    protected void updateReleaseProfile() throws IOException, JAXBException {
        this.patchState.modifyReleaseList(CommonUtils.getDirPath(tempPatchDir.getAbsolutePath()));
    }

    /**
     * 解析补丁上下文
     * @throws FileNotFoundException
     */
    protected void parsePatchContext() throws FileNotFoundException {
        this.patchType = PatchUtils.getPatchType(tempPatchDir.getAbsolutePath());
        // The gray flag fixed at construction is passed on, so the state can target the gray
        // warehouse and release lists.
        this.patchState = PatchUtils.createPatchState(serverAgent, patchType, isEnableGrayUpgrade());
    }

    /**
     * 校验
     */
    protected abstract void validate();

    /**
     * 清除临时文件
     */
    public void cleanTempFileQuietly() {
        try {
            // Each deletion is preceded by an existence check, and any failure is only logged, so
            // close can still go on to close the agent.
            if (tempPatch.exists()) {
                tempPatch.delete();
            }
            // On Windows the tree is deleted in Java; elsewhere an 'rm -fr' process removes it,
            // and a failed run is logged with its message.
            if (CommonUtils.isWindows()) {
                if (tempPatchDir.exists()) {
                    FileUtils.delAllFile(tempPatchDir.getAbsolutePath());
                    tempPatchDir.delete();
                }
            } else {
                if (tempPatchDir.exists()) {
			        ProcessHelper processHelper = new ProcessHelper(new String[]{"rm", "-fr", tempPatchDir.getAbsolutePath()});
			        if (!processHelper.execute()) {
			            logger.error(processHelper.getMessage());
			        }
			   }
            }
        } catch (Exception e) {
            logger.error("clean temp file error.", e);
        }
    }

    public boolean isEnableGrayUpgrade() {
        return enableGrayUpgrade;
    }

    /**
     * 解压补丁包
     *
     * @return 解压目录
     * @throws Exception 解析异常
     */
    private File unzipTempPatch() throws Exception {
        // A new temporary folder for each upload.
        this.tempPatchDir = Files.createTempDirectory("patch-temp").toFile();
        ZipUtils.unzip(this.tempPatch, this.tempPatchDir.getAbsolutePath(), false);
        return this.tempPatchDir;
    }

    /**
     * 保存临时文件
     */
    private void savePatchAsTempFile() {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // url is looked up in the temp file cache, and the stream is saved to the temp patch file.
        FileUtils.saveFileByInputStream(cache.getInputStream(url), this.tempPatch);
    }

    public PatchType getPatchType() {
        return patchType;
    }

    /**
     * 获取补丁包临时路径
     *
     * @return 临时路径
     */
    private File getTempPatch() {
        // A relative name, so the file is created in the process's working directory.
        return new File(UUID.randomUUID() + "-" + TEMP_PATCH_NAME);
    }

    /**
     * 关闭客户端
     */
    private void closeClient() {
        if (serverAgent != null) {
            try {
                // Errors are logged, not thrown, so close does not fail on them.
                serverAgent.close();
            } catch (Exception e) {
                logger.error("close server agent error.", e);
            }
        }
    }

    /**
     * Hook that reports progress on a form view at 55, 70 and 90 percent, before parsing,
     * uploading and updating the release list, then hides the loading mask.
     */
    public static class DefaultPatchUploadHook implements PatchUploadHook {
        private IFormView view;

        public DefaultPatchUploadHook(IFormView view) {
            this.view = view;
        }

        public IFormView getView() {
            return view;
        }

        @Override
        public void beforeParsePatchContext() {
            getView().showProgressLoading(new LocaleString("正在解析补丁描述文件 ..."), 55);
        }

        @Override
        public void beforeUploadToPatchWarehouse() {
            getView().showProgressLoading(new LocaleString("正在上传至服务端 ..."), 70);
        }

        @Override
        public void beforeUpdateReleaseList() {
            getView().showProgressLoading(new LocaleString("修改补丁仓库描述文件 ..."), 90);
        }

        @Override
        public void afterUpload() {
            try {
                // Keeps the last progress message visible for one second; finally hides the
                // loading mask even when the sleep is interrupted.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            } finally {
                getView().hideLoading();
            }
        }
    }

    /**
     * Callbacks that upload runs at fixed points; every method is an empty default, so an
     * implementation overrides only the steps it needs.
     */
    public interface PatchUploadHook {
        default void beforeUpload() {
        }

        default void beforeParsePatchContext() {
        }

        default void beforeUploadToPatchWarehouse() {
        }

        default void beforeUpdateReleaseList() {
        }

        default void afterUpload() {
        }
    }

    @Override
    public void close() throws IOException {
        // Temporary files are removed before the agent is closed.
        cleanTempFileQuietly();
        closeClient();
    }
}
