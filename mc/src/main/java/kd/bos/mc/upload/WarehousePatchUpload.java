/*
 * Sends release lists to the patch warehouse directory and gray release lists to the gray
 * directory, both through the subclass's upload2Server, so each transport only has to implement
 * file operations.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

/**
 * 描述文件上传到补丁仓库目录及灰度目录
 */
public abstract class WarehousePatchUpload extends PatchUpload {

    public WarehousePatchUpload(UploadInfo uploadInfo) {
        super(uploadInfo);
    }

    @Override
    public void uploadReleaseList(File file) throws IOException {
        upload2Server(file, uploadInfo().getPatchWarehousePath());
    }

    @Override
    public void uploadGrayReleaseList(File file) throws IOException {
        upload2Server(file, uploadInfo().getGrayWarehousePath());
    }
}
