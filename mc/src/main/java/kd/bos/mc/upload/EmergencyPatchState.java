/*
 * Patch state for emergency micro-service patches. It builds the warehouse target and release path
 * from the package descriptor's isv, product, field and version, and rejects any path with a '..'
 * segment. It uses the emergency release list, and the single-service parent does the upload and
 * list edits unchanged.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBException;

import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;

public class EmergencyPatchState extends SingleSepPatchState {

    public EmergencyPatchState(PatchUpload patchUpload, boolean grayPatch) {
        super(patchUpload, grayPatch);
    }

    @Override
    public void upload(String tempUnzipPatchPath) throws IOException, JAXBException {
        super.upload(tempUnzipPatchPath);
    }

    @Override
    public void modifyReleaseList(String patchUnzipPath) throws IOException, JAXBException {
        super.modifyReleaseList(patchUnzipPath);
    }

    @Override
    protected String getDestinationPath(KdpkgsV2 kdpkgsV2) {
        // The target is always under the regular patch warehouse; the gray flag is not read here.
        return CommonUtils.getDirPath(patchUpload.uploadInfo().getPatchWarehousePath()) + getReleasePath(kdpkgsV2);
    }

    @Override
    protected String getReleasePath(KdpkgsV2 kdpkgsV2) {
        Product product = kdpkgsV2.getProduct();
        // Example: isv "kd", product "fi", field "base" and version "1.0" give
        // emergency/kd/fi/base/1.0 on every host.
        return checkReleasePath("emergency/" + kdpkgsV2.getIsv() + "/" +
                product.getName() + "/" + product.getField().getName() + "/" +
                product.getVersion());
    }

    private static String checkReleasePath(String releasePath) {
        // Splits on both '/' and '\\' so a '..' segment is caught whichever separator a descriptor
        // field contains. A field such as '../x' makes the whole path fail with
        // IllegalArgumentException.
        for (String segment : releasePath.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("invalid release path: " + releasePath);
            }
        }
        return releasePath;
    }


    @Override
    protected File getReleaseFile() throws IOException {
        return patchUpload.getEmerReleaseList();
    }
}
