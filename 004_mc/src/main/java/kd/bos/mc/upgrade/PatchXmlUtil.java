package kd.bos.mc.upgrade;

import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.util.StringUtils;

/**
 * 补丁描述文件的解析工具
 */
public class PatchXmlUtil {

    private PatchXmlUtil() {
    }

    public static boolean isSingleProduct(Kdpkgs kdpkgs) {
        return kdpkgs.getProducts() != null && kdpkgs.getProducts().size() == 1;
    }

    /**
     * 产品编码及版本不能为空
     */
    public static void checkProductInfo(Product product) {
        if (StringUtils.isEmpty(product.getName()) || StringUtils.isEmpty(product.getVersion())) {
            throw new IllegalArgumentException("补丁描述文件kdpkgs.xml中product的name及version不能为空");
        }
    }
}
