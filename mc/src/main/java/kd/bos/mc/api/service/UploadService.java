/*
 * Downloads an installation package zip from url, unpacks it and reads its kdpkgs.xml description.
 * It then hands the unpacked tree to UploadUtils to place it in the patch warehouse named in MC's
 * self configuration. A random temp name keeps concurrent calls apart. Both the zip and the
 * unpacked directory are removed in finally, whether the upload succeeds or not.
 */
package kd.bos.mc.api.service;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 安装包上传Api接口，下载安装包并上传到补丁仓库
 *
 */
@McApiAuth(type = 5)
public class UploadService extends McApiService {
    @McApiParam
    public String url; // 安装包下载地址

    private static final String PACKAGE_FILE_NAME = "kdpkgs.xml";
    private static final Logger LOGGER = LoggerBuilder.gotLogger(UploadService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // The name is "temp_" followed by 32 hex digits; the zip and directory are relative paths,
        // so they land in the process's working directory.
        String tempName = "temp_" + UUID.randomUUID().toString().replace("-", "");
        File tempFile = new File(tempName + ".zip");
        try {
            new HttpsHelper(url).download(tempFile.getAbsolutePath());
            String dirName = tempName;
            File tempDir = new File(dirName);
            // Leftover contents under the same name are cleared before unzipping.
            if (tempDir.exists()) {
                FileUtils.delAllFile(dirName);
            }
            ZipUtils.unzip(tempFile, dirName, false);
            String packFilePath = dirName + "/" + PACKAGE_FILE_NAME;
            File packageFile = new File(packFilePath);
            // A zip without kdpkgs.xml at its top level is rejected before any warehouse lookup.
            if (!packageFile.exists()) {
                throw new Exception(String.format("不是正确的安装包，缺少%s文件", PACKAGE_FILE_NAME));
            }
            Kdpkgs kds = JaxbUtils.xml2Bean(packFilePath, Kdpkgs.class);
            // 获取补丁仓库机器id
            String patchWarehouseMachineId = SelfConfService.getPatchWarehouseMachineId();
            if (StringUtils.isEmpty(patchWarehouseMachineId)) {
                throw new Exception("环境中补丁仓库相关信息不足,请完善环境配置信息.");
            }

            // 获取补丁仓库机器及路径
            Machine machine = MachineService.getMachineById(Long.parseLong(patchWarehouseMachineId));
            String patchWarehousePath = Tools.getPathString(SelfConfService.getPatchWarehousePath());
            // A Windows local path is handled without the machine record; any other path is
            // uploaded using the warehouse machine. The path each helper returns is what the
            // caller receives on success.
            if (Tools.isWindowsLoaclPath(patchWarehousePath)) {
                // windows 本地路径处理
                patchWarehousePath = UploadUtils.handlingWindowsLocalUploading(dirName, patchWarehousePath, kds);
            } else {
                patchWarehousePath = UploadUtils.handlingNormalUploading(dirName, machine, patchWarehousePath, kds);
            }
            return success("上传文件成功", patchWarehousePath);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error("上传文件失败：" + e.getMessage());
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(tempFile);
            org.apache.commons.io.FileUtils.deleteQuietly(new File(tempName));
        }
    }
}
