package kd.bos.mc.upload;

import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Steps for one patch type. Upload runs first and modifyReleaseList second; both receive the
 * unzipped patch directory.
 */
public interface PatchState {

    /**
     * 校验补丁包
     * @param patchUnzipPatch 文件目录
     * @throws IOException 文件异常
     * @throws JAXBException 解析异常
     */
    void validate(String patchUnzipPatch) throws IOException, JAXBException;

    /**
     * 补丁安装流程 - 上传文件
     *
     * @param tempUnzipPatchPath 补丁包临时路径
     */
    void upload(String tempUnzipPatchPath) throws IOException, JAXBException, UploadException;

    /**
     * 补丁安装流程 - 修改ReleaseList.xml
     */
    void modifyReleaseList(String patchUnzipPath) throws IOException, JAXBException;
}
