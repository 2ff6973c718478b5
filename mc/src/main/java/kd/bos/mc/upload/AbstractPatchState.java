/*
 * Shared base for patch states: it keeps the gray flag, the upload agent and the release-list
 * file, and subclasses supply getReleaseFile and uploadReleaseList. writeReleaseFile serializes a
 * bean to UTF-8 XML over the local release file, so a subclass writes the file before it uploads
 * it.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBException;

import kd.bos.mc.utils.JaxbUtils;

public abstract class AbstractPatchState implements PatchState {

    private boolean grayPatch;
    /**
     * Holds the release-list file a subclass fetched, so writing and uploading act on the same
     * file.
     */
    protected File releaseFile;
    protected PatchUpload patchUpload;

    /**
     * Being private, this stops subclasses from skipping the agent and the gray flag; they must
     * call the two-argument constructor.
     */
    private AbstractPatchState(){}
    public AbstractPatchState(PatchUpload patchUpload, boolean grayPatch) {
        this.patchUpload = patchUpload;
        this.grayPatch = grayPatch;
    }


    /**
     * 获取补丁描述文件
     *
     * @return 补丁描述文件
     * @throws IOException 文件异常
     */
    protected abstract File getReleaseFile() throws IOException;

    /**
     * 上传补丁描述文件
     * @throws IOException 文件异常
     */
    protected abstract void uploadReleaseList() throws IOException;

    protected boolean isGrayPatch() {
        return grayPatch;
    }

    @Override
    public void validate(String patchUnzipPatch) throws IOException, JAXBException {

    }

    /**
     * 将需要修改后的补丁描述文件写入
     * @param releaseFile 待写入的文件
     * @param obj 需要写入的类
     * @param type 类型
     * @throws IOException 文件写入异常
     * @throws JAXBException 转化异常
     */
    protected void writeReleaseFile(File releaseFile, Object obj, Class<?> type) throws IOException, JAXBException {
        // Opening the stream truncates any existing content, so the file holds only the new XML.
        try (FileOutputStream fos = new FileOutputStream(releaseFile)) {
            fos.write(JaxbUtils.beanToXml(obj, type).getBytes(StandardCharsets.UTF_8));
            fos.flush();
        }
    }
}
