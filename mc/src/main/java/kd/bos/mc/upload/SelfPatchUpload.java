/*
 * Uses a PatchUpload to place the management center's own patch directory in the self-upgrade
 * folder of the patch warehouse. Callers run backup before upload, so the previous folder moves
 * aside under a time-stamped name and the new content lands in a fresh directory.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

import kd.bos.mc.Constants;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.util.StringUtils;

/**
 * 管理中心自身补丁上传到补丁仓库的mc-self-upgrade目录
 */
public class SelfPatchUpload implements AutoCloseable {

    private final PatchUpload patchUpload;

    private final String patchDir;

    private final String destinationPath;

    public SelfPatchUpload(PatchUpload patchUpload, String patchDir) {
        this.patchUpload = patchUpload;
        this.patchDir = patchDir;
        this.destinationPath = CommonUtils.getDirPath(patchUpload.uploadInfo().getPatchWarehousePath())
                + Constants.MC_SELF_UPGRADE_PATH;
    }

    /**
     * 备份已有的自升级补丁
     */
    public void backup() throws IOException {
        if (patchUpload.existsDirectory(destinationPath)) {
            // An empty file name makes the folder itself the source, and it is renamed to the
            // time-stamped path.
            patchUpload.mv(StringUtils.getEmpty(), destinationPath, UploadUtils.appendTimeStamp(destinationPath));
        }
    }

    public void upload() throws IOException {
        patchUpload.mkdir(destinationPath);
        // How the contents nest under destinationPath depends on the PatchUpload implementation's
        // upload2Server.
        patchUpload.upload2Server(new File(patchDir), destinationPath);
    }

    @Override
    public void close() {
    }
}
