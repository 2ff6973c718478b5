/*
 * Reuses the local-file operations and only converts each path with Windows.getTruePath before
 * use.
 */
package kd.bos.mc.upload;

import kd.bos.mc.utils.Windows;

/**
 * Windows本地部署：补丁仓库为file://本地路径
 */
public class PatchUpload4Windows extends PatchUpload4Nginx {

    public PatchUpload4Windows(UploadInfo uploadInfo) {
        super(uploadInfo);
    }

    @Override
    protected String path(String path) {
        return Windows.getTruePath(path);
    }
}
