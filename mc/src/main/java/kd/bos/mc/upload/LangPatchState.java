/*
 * Language-pack variant of the normal web patch state: it reuses the backup, upload and
 * release-list steps, but it targets the cosmic-lang directory of the regular or gray warehouse
 * and records cosmic-lang in the release list.
 */
package kd.bos.mc.upload;

import kd.bos.mc.utils.CommonUtils;

public class LangPatchState extends NormalPatchState {
    public LangPatchState(PatchUpload patchUpload, boolean grayPatch) {
        super(patchUpload, grayPatch);
    }

    @Override
    public String getDestinationPath() {
        String warehousePath = patchUpload.uploadInfo().getPatchWarehousePath();
        if (isGrayPatch()) {
            warehousePath = patchUpload.uploadInfo().getGrayWarehousePath();
        }
        return CommonUtils.getDirPath(warehousePath) + "cosmic-lang";
    }

    @Override
    public String getReleasePath() {
        return "cosmic-lang";
    }

    @Override
    public String getPatchProfileName() {
        return "kdpkgs.xml";
    }
}
