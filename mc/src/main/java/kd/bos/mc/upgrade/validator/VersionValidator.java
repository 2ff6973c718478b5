/*
 * Compares each product in an uploaded patch's kdpkgs.xml with the same product in the descriptor
 * published at the patch warehouse URL, and rejects the upload when the new version is not higher.
 * Products that have no released counterpart are accepted.
 */
package kd.bos.mc.upgrade.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;

import org.slf4j.Logger;

/**
 * 灰度补丁版本校验：产品版本须高于补丁仓库中已发布的同一产品版本
 */
public class VersionValidator extends Validator {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(VersionValidator.class);

    private final long envId;
    private final String profilePath;

    public VersionValidator(long envId, String profilePath) {
        this.envId = envId;
        this.profilePath = profilePath;
    }

    @Override
    protected void doValidate() {
        // Loaded before the local descriptor is parsed. An unreachable warehouse yields an empty
        // map, which lets every product pass.
        Map<String, String> released = getReleasedVersions();
        try {
            Kdpkgs kdpkgs = JaxbUtils.xml2Bean(profilePath + "kdpkgs.xml", Kdpkgs.class);
            for (Product product : kdpkgs.getProducts()) {
                String releasedVer = released.get(product.getName());
                // Because the test is <= 0, an equal version is rejected as well as a lower one.
                if (releasedVer != null && Tools.compareVersion(product.getVersion(), releasedVer) <= 0) {
                    throw new UploadException(String.format("灰度补丁产品[%s]的版本%s须高于补丁仓库中已发布的版本%s",
                            product.getName(), product.getVersion(), releasedVer));
                }
            }
        } catch (javax.xml.bind.JAXBException e) {
            throw new UploadException("补丁描述文件kdpkgs.xml解析失败：" + e.getMessage());
        }
    }

    /**
     * 补丁仓库中已发布的WEB补丁各产品版本，仓库中没有已发布的补丁时为空
     */
    private Map<String, String> getReleasedVersions() {
        Map<String, String> res = new HashMap<>();
        // UploadFactory passes the warehouse URL through getUrlPathWithSeparator before storing
        // it, and the latest-path constant is appended to that.
        String url = UploadFactory.get(envId).getPatchWarehouseUrl() + UploadUtils.COSMIC_LATEST_PATH + "/kdpkgs.xml";
        try {
            Kdpkgs kdpkgs = JaxbUtils.xml2Bean(SAXReaderFactory.getSAXReader().read(url), Kdpkgs.class);
            // If a product appears twice, the later entry's version wins in the map.
            kdpkgs.getProducts().forEach(product -> res.put(product.getName(), product.getVersion()));
        } catch (Exception e) {
            // Any failure, parse errors included, is logged at info level and treated as having no
            // released patch.
            LOGGER.info(String.format("no released patch at %s: %s", url, e.getMessage()));
        }
        return res;
    }
}
