/*
 * Chooses the uploader for an environment: a gray uploader that validates the package before
 * upload when gray upgrade is enabled for that environment, otherwise one whose validation does
 * nothing.
 */
package kd.bos.mc.upload;

import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.validator.GrayPatchValidator;
import kd.bos.mc.upgrade.validator.Validator;
import kd.bos.mc.upgrade.validator.VersionValidator;
import kd.bos.mc.utils.CommonUtils;

public class PatchUploaderFactory {
    public static PatchUploader get(long envId, String url) {
        return GrayAppUtils.enableGrayUpgrade(envId) ?
                new GrayPatchUploader(envId, url) :
                new DefaultPatchUploader(envId, url);
    }

    static class DefaultPatchUploader extends PatchUploader {

        DefaultPatchUploader(long envId, String url) {
            super(envId, url);
        }

        @Override
        protected void validate() {

        }
    }

    static class GrayPatchUploader extends PatchUploader{
        GrayPatchUploader(long envId, String url) {
            super(envId, url, true);
        }

        @Override
        protected void validate() {
            // Runs after parsePatchContext, so patchType is set; the version validator is chained
            // onto the gray validator, and both read the unpacked profile path.
            String profilePath = CommonUtils.getDirPath(tempPatchDir.getAbsolutePath());
            Validator validator = new GrayPatchValidator(envId, patchType, profilePath);
            validator.add(new VersionValidator(envId, profilePath));
            validator.validate();
        }
    }
}
