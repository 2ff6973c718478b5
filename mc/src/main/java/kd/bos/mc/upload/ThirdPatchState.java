/*
 * Uploads a third-party patch whose kdpkgs.xml (Kdpkgs) declares exactly one product. The unpacked
 * directory is copied into the normal or gray warehouse under isv/product/version.
 * modifyReleaseList then records that path in a ReleaseList XML, replacing any entry for another
 * version of the same product. Both methods build paths from the first product of the descriptor.
 * As in the SEP flow, modifyReleaseList sets the inherited releaseFile field before
 * uploadReleaseList sends it.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class ThirdPatchState extends AbstractPatchState {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(ThirdPatchState.class);

    private Kdpkgs kdpkgs;

    public ThirdPatchState(PatchUpload patchUpload, boolean grayPatch) {
        super(patchUpload, grayPatch);
    }

    @Override
    public void upload(String tempUnzipPatchPath) throws IOException {
        try {
            Kdpkgs kdpkgs = JaxbUtils.xml2Bean(tempUnzipPatchPath + getPatchProfileName(), Kdpkgs.class);
            // Rejects descriptors with other than one product. The message tells the user that
            // kdpkgs.xml may contain only one product.
            if (!PatchXmlUtil.isSingleProduct(kdpkgs)) {
                throw new IllegalArgumentException("补丁描述文件kdpkgs.xml只能含有一个product，请修改为正确格式");
            }
            // Only the first product is used for the checks and paths below, which matches the
            // single-product rule just enforced.
            Product product = kdpkgs.getProducts().iterator().next();
            PatchXmlUtil.checkProductInfo(product);
            String destinationPath = getDestinationPath(kdpkgs);
            // A directory already at the destination is moved to a timestamped name first, so
            // re-uploading the same version keeps the earlier copy.
            if (patchUpload.existsDirectory(destinationPath)) {
                patchUpload.mv(StringUtils.getEmpty(), destinationPath, UploadUtils.appendTimeStamp(destinationPath));
            }
            patchUpload.mkdir(destinationPath);
            patchUpload.upload2Server(new File(tempUnzipPatchPath), destinationPath);
        } catch (JAXBException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new IOException(e);
        }
    }

    private String getDestinationPath(Kdpkgs kdpkgs) {
        String warehousePath = isGrayPatch() ? patchUpload.uploadInfo().getGrayWarehousePath() : patchUpload.uploadInfo().getPatchWarehousePath();
        String releasePath = getReleasePath(kdpkgs);
        checkReleasePath(releasePath);
        return CommonUtils.getDirPath(warehousePath) + releasePath;
    }

    /**
     * Normalizes first, then rejects absolute, empty or parent-escaping paths. For example,
     * "kd/../../x" becomes "../x" and throws.
     */
    private static void checkReleasePath(String releasePath) {
        Path relative = Paths.get(releasePath).normalize();
        if (relative.isAbsolute() || relative.toString().isEmpty() || relative.startsWith("..")) {
            throw new IllegalArgumentException("invalid release path: " + releasePath);
        }
    }

    @Override
    public void modifyReleaseList(String patchUnzipPath) throws IOException, JAXBException {
        String patchProfileName = getPatchProfileName();
        Kdpkgs kdpkgs = JaxbUtils.xml2Bean(patchUnzipPath + patchProfileName, Kdpkgs.class);
        String releasePath = getReleasePath(kdpkgs);
        String releasePathWithoutVersion = getReleasePathWithoutVersion(kdpkgs);

        ReleaseList releaseList = new ReleaseList();
        releaseFile = getReleaseFile();
        // The list is read only when the release file exists as a regular file. Otherwise the
        // update starts from an empty ReleaseList, which writeReleaseFile then writes.
        if(Objects.nonNull(releaseFile) && releaseFile.isFile()) {
            releaseList = JaxbUtils.xml2Bean(releaseFile.getAbsolutePath(), ReleaseList.class);
        }

        boolean containsOldVersion = false;
        TreeSet<RFile> files;
        if (Objects.isNull(files = releaseList.getFiles()) || files.isEmpty()) {
            files = new TreeSet<>();
            releaseList.setFiles(files);
        } else {
            // Any entry whose path begins with isv + separator + product + separator is switched
            // to the new release path. For example, on a "/" system an existing "kd/p/1.0" with a
            // new "kd/p/2.0" becomes "kd/p/2.0", so one entry per product is kept.
            for (RFile file : files) {
                if (file.getPath().startsWith(releasePathWithoutVersion + File.separator)) {
                    file.setName(patchProfileName);
                    file.setPath(releasePath);
                    file.setModifyTime(DateUtils.getInFormatDateTime());
                    containsOldVersion = true;
                }
            }
        }
        // No entry for this product was found, so a new one is added with the current time.
        if (!containsOldVersion) {
            RFile temp = new RFile();
            temp.setName(patchProfileName);
            temp.setPath(releasePath);
            temp.setModifyTime(DateUtils.getInFormatDateTime());
            files.add(temp);
        }
        writeReleaseFile(releaseFile, releaseList, ReleaseList.class);
        uploadReleaseList();
    }

    /**
     * Uses File.separator, so stored paths depend on the server platform. This prefix must match
     * the form used by getReleasePath for the replacement above to find old versions.
     */
    private String getReleasePathWithoutVersion(Kdpkgs kdpkgs) {
        Product product = kdpkgs.getProducts().iterator().next();
        return kdpkgs.getIsv() + File.separator + product.getName();
    }

    /**
     * For example, isv "kd", product "p" and version "1.0" give "kd/p/1.0" on a "/" system.
     */
    private String getReleasePath(Kdpkgs kdpkgs) {
        Product product = kdpkgs.getProducts().iterator().next();
        return kdpkgs.getIsv() + File.separator + product.getName() + File.separator + product.getVersion();
    }

    private String getPatchProfileName() {
        return "kdpkgs.xml";
    }

    @Override
    protected File getReleaseFile() throws IOException {
        return isGrayPatch() ? patchUpload.getGrayReleaseList() : patchUpload.getReleaseList();
    }

    @Override
    protected void uploadReleaseList() throws IOException {
        if (isGrayPatch()) {
            patchUpload.uploadGrayReleaseList(releaseFile);
        } else {
            patchUpload.uploadReleaseList(releaseFile);
        }
    }
}
