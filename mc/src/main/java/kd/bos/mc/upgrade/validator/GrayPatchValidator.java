/*
 * Validation step for patch uploads to clusters with gray upgrade enabled. It rejects patch types
 * that gray upgrade does not support, then passes the parsed kdpkgs.xml descriptor from the
 * profile directory to the gray patch check.
 */
package kd.bos.mc.upgrade.validator;

import kd.bos.mc.upload.PatchType;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;

/**
 * 灰度补丁校验：仅支持WEB补丁及三方包，且须带有灰度版本标识
 */
public class GrayPatchValidator extends Validator {

    private final long envId;
    private final PatchType patchType;
    private final String profilePath;

    public GrayPatchValidator(long envId, PatchType patchType, String profilePath) {
        this.envId = envId;
        this.patchType = patchType;
        this.profilePath = profilePath;
    }

    @Override
    protected void doValidate() {
        // The type check comes first, so an unsupported type fails without the descriptor being
        // read.
        if (!PatchType.isGraySupportedType(patchType)) {
            throw new UploadException(String.format("集群[%s]已启用灰度升级，仅支持上传WEB补丁包及三方补丁包", envId));
        }
        try {
            // profilePath must end with a separator, because the file name is appended directly.
            UploadUtils.grayPatchValidate(JaxbUtils.xml2Bean(profilePath + "kdpkgs.xml", Kdpkgs.class));
        } catch (javax.xml.bind.JAXBException e) {
            throw new UploadException("补丁描述文件kdpkgs.xml解析失败：" + e.getMessage());
        }
    }
}
