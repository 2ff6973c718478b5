/*
 * Handles web normal patches: upload replaces the ierpV1.x-latest directory of the chosen
 * warehouse, and modifyReleaseList records that directory in the regular or gray release list. The
 * gray flag picks both the warehouse and the release-list file. Subclasses change the directory
 * and profile names through getDestinationPath, getReleasePath and getPatchProfileName.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.util.StringUtils;

public class NormalPatchState extends AbstractPatchState {

    public NormalPatchState(PatchUpload patchUpload, boolean grayPatch) {
        super(patchUpload, grayPatch);
    }

    @Override
    public void upload(String tempUnzipPatchPath) throws IOException {
        String latestPath = getDestinationPath();
        String bakPath = UploadUtils.appendTimeStamp(latestPath);
        // An existing directory is first moved to a timestamped backup path, so the new content
        // lands in an empty directory and the previous patch stays on the server.
        if (patchUpload.existsDirectory(latestPath)) {
            patchUpload.mv(StringUtils.getEmpty(), latestPath, bakPath);
        }
        patchUpload.mkdir(latestPath);
        patchUpload.upload2Server(new File(tempUnzipPatchPath), latestPath);
    }

    public String getDestinationPath() {
        String warehousePath = patchUpload.uploadInfo().getPatchWarehousePath();
        if (isGrayPatch()) {
            warehousePath = patchUpload.uploadInfo().getGrayWarehousePath();
        }
        return CommonUtils.getDirPath(warehousePath) + "ierpV1.x-latest";
    }

    @Override
    public void modifyReleaseList(String patchUnzipPath) throws IOException, JAXBException {
        // Stored in the field because uploadReleaseList reads it after the file is written.
        releaseFile = getReleaseFile();
        ReleaseList releaseList = new ReleaseList();
        // A missing release list starts from an empty one, which then gets a single new entry.
        if (Objects.nonNull(releaseFile) && releaseFile.isFile()) {
            releaseList = JaxbUtils.xml2Bean(releaseFile.getAbsolutePath(), ReleaseList.class);
        }
        String releasePath = getReleasePath();
        String patchProfileName = getPatchProfileName();
        boolean addNew = true;
        TreeSet<RFile> files = releaseList.getFiles();
        if (!Objects.isNull(files) && !files.isEmpty()) {
            for (RFile file : files) {
                // Substring match: the first entry whose path contains the release path, e.g.
                // 'old/ierpV1.x-latest', is rewritten to exactly 'ierpV1.x-latest' with a fresh
                // modify time instead of a duplicate entry being added.
                if (file.getPath().contains(releasePath)) {
                    file.setPath(releasePath);
                    file.setModifyTime(DateUtils.getInFormatDateTime());
                    addNew = false;
                    break;
                }
            }
        } else {
            files = new TreeSet<>();
            releaseList.setFiles(files);
        }
        if (addNew) {
            RFile temp = new RFile();
            temp.setName(patchProfileName);
            temp.setPath(releasePath);
            temp.setModifyTime(DateUtils.getInFormatDateTime());
            files.add(temp);
        }
        // Writes the file locally first, then pushes that same file to the server.
        writeReleaseFile(this.releaseFile, releaseList, ReleaseList.class);
        uploadReleaseList();
    }

    public String getPatchProfileName() {
        return "kdpkgs.xml";
    }

    public String getReleasePath() {
        return "ierpV1.x-latest";
    }

    @Override
    protected File getReleaseFile() throws IOException {
        return isGrayPatch() ? patchUpload.getGrayReleaseList() : patchUpload.getReleaseList();
    }

    @Override
    protected void uploadReleaseList() throws IOException {
        if (isGrayPatch()) {
            patchUpload.uploadGrayReleaseList(this.releaseFile);
        } else {
            patchUpload.uploadReleaseList(this.releaseFile);
        }
    }
}
