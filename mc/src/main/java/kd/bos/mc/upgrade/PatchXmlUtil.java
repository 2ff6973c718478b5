/*
 * Loads and queries patch descriptor XML from the patch warehouse and offers small lookups over
 * the parsed descriptor beans. load builds the descriptor URL from the configured warehouse URL
 * and a normalized directory, parses it with a SAX reader into Kdpkgs through JAXB, and wraps the
 * result in DocPathValue; failures are logged and become null. The other methods are stateless
 * helpers that find files by id and type, read optional fields with an empty fallback, and
 * classify product codes and format versions.
 */
package kd.bos.mc.upgrade;

import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DM;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.util.ExceptionUtils;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;
import kd.bos.util.StringUtils;

import org.dom4j.Document;
import org.slf4j.Logger;

/**
 * 补丁描述文件的解析工具
 */
public class PatchXmlUtil {

    /**
     * Compared as exact strings, so 3 or 3.10 is not a separate-app format.
     */
    private static final List<String> SEP_FORMAT_VERSIONS = Arrays.asList("2.0", "3.0", "3.1", "3.2");

    private static final Logger LOGGER = LoggerBuilder.gotLogger(PatchXmlUtil.class);

    private static final String PROFILE_NAME = "kdpkgs.xml";

    private static final String DEFAULT_PATCH_DIR = "ierpV1.x-latest";

    private static final String SEP_RELEASE_LIST = "sepReleaseList.xml";

    private PatchXmlUtil() {
    }

    /**
     * 补丁仓库中是否存在微服务补丁(sepReleaseList.xml 登记了产品)
     */
    public static boolean existsSepPatch() {
        try {
            // Any failure, including a release list that is missing or cannot be reached, is
            // logged at info level and read as no separate-app patch.
            Document doc = SAXReaderFactory.getSAXReader().read(
                    new URL(UpgradeUtil.warehouseUrl() + SEP_RELEASE_LIST));
            SepReleaseList releaseList = JaxbUtils.xml2Bean(doc, SepReleaseList.class);
            // A parsed list with no products also counts as none.
            return releaseList.getProducts() != null && !releaseList.getProducts().isEmpty();
        } catch (Exception e) {
            LOGGER.info("no sep patch: {}", e.getMessage());
            return false;
        }
    }

    public static boolean isSingleProduct(Kdpkgs kdpkgs) {
        // A null product list counts as not single.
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

    /**
     * 补丁仓库默认目录(ierpV1.x-latest)下的补丁描述文件，解析失败时为null
     */
    public static DocPathValue getDefaultPatchDoc() {
        return load(DEFAULT_PATCH_DIR, true);
    }

    /**
     * 补丁仓库指定目录下的补丁描述文件，解析失败时为null
     *
     * @param path 相对补丁仓库的目录，如 isv/product/version
     */
    public static DocPathValue loadFileByPath(String path) {
        return load(path, false);
    }

    private static DocPathValue load(String path, boolean standard) {
        // Slashes of both kinds collapse to one forward slash, a trailing slash is added and a
        // leading one removed. Example: \isv\prod//1.0 becomes isv/prod/1.0/.
        String dir = (path + "/").replaceAll("[\\\\/]+", "/").replaceFirst("^/", "");
        String warehouseUrl = SelfConfService.getPatchWarehouseUrl();
        // A slash goes between warehouse URL and directory only if the URL does not end with one,
        // so the file is read from url/dir/kdpkgs.xml.
        String profileUrl = (warehouseUrl != null && warehouseUrl.endsWith("/") ? warehouseUrl : warehouseUrl + "/") + dir + PROFILE_NAME;
        try {
            if (StringUtils.isEmpty(warehouseUrl)) {
                throw new IllegalArgumentException("补丁仓库地址未配置。");
            }
            Kdpkgs kdpkgs = JaxbUtils.xml2Bean(SAXReaderFactory.getSAXReader().read(profileUrl), Kdpkgs.class);
            return new DocPathValue(kdpkgs, dir, standard);
        } catch (Exception e) {
            LOGGER.error("解析补丁描述文件{}失败：{}", profileUrl, ExceptionUtils.getExceptionStackTraceMessage(e));
            return null;
        }
    }

    public static String getSecret(Kdpkg kdpkg) {
        return Objects.toString(kdpkg.getSecret(), StringUtils.getEmpty());
    }

    public static String getSecret(kd.bos.mc.xml.seppkg.Kdpkg kdpkg) {
        return Objects.toString(kdpkg.getSecret(), StringUtils.getEmpty());
    }

    public static String getLanguage(Product product) {
        return Objects.toString(product.getLanguage(), StringUtils.getEmpty());
    }

    public static String getLanguage(kd.bos.mc.xml.seppkg.Product product) {
        return Objects.toString(product.getLanguage(), StringUtils.getEmpty());
    }

    /**
     * sourcePath与sourcepath两种写法，前者优先
     */
    public static String getSourcePath(Kdpkg kdpkg) {
        // The camel-case attribute wins when it is non-empty; otherwise the lower-case one is
        // used, with the empty fallback when both are absent.
        return StringUtils.isEmpty(kdpkg.getSourcePath()) ? Objects.toString(kdpkg.getSourcepath(), StringUtils.getEmpty()) : kdpkg.getSourcePath();
    }

    /**
     * 按id及类型查找补丁文件，无则为null
     */
    public static Kdpkg getKdpkg(List<Kdpkg> kdpkgs, String id, String type) {
        // Returns the first entry that matches both id and type; a null id or type matches only a
        // null value.
        for (Kdpkg kdpkg : kdpkgs) {
            if (Objects.equals(id, kdpkg.getId()) && Objects.equals(type, kdpkg.getType())) {
                return kdpkg;
            }
        }
        return null;
    }

    public static Kdpkg getKdpkgById(Kdpkgs kdpkgs, String id) {
        // First entry with the given id, whatever its type.
        return kdpkgs.getKdpkg().stream().filter(k -> Objects.equals(id, k.getId())).findFirst().orElse(null);
    }

    /**
     * 按文件顺序返回id在列表中且为该类型的文件
     */
    public static Iterable<Kdpkg> getKdpkgByIds(Kdpkgs kdpkgs, List<String> ids, String type) {
        // The result keeps the descriptor's order, not the order of ids, and an id listed twice
        // does not duplicate entries.
        return kdpkgs.getKdpkg().stream().filter(k -> ids.contains(k.getId()) && Objects.equals(type, k.getType())).collect(Collectors.toList());
    }

    /**
     * 未列出任何文件的应用跳过
     */
    public static boolean isSkipApp(App app) {
        // A resource that is empty or only whitespace means the app lists no files.
        return StringUtils.isEmpty(app.getResource()) || app.getResource().trim().isEmpty();
    }

    /**
     * 各数据中心待升级dm在补丁仓库中的绝对路径
     */
    public static Set<String> parseDmAbsolutePath(List<Map<String, Object>> dcDms) {
        // LinkedHashSet drops paths shared by several data centers and keeps first-seen order.
        Set<String> paths = new LinkedHashSet<>();
        for (Map<String, Object> dcDm : dcDms) {
            // Each map's dms value is cast unchecked to a list of batches; any other type fails
            // here during iteration.
            for (List<DM> dms : (List<List<DM>>) dcDm.get("dms")) {
                dms.forEach(dm -> paths.add(dm.getDmPath()));
            }
        }
        return paths;
    }

    /**
     * 语言包产品(产品编码含lang)
     */
    public static boolean isLangProdName(String productNumber) {
        // Matching ignores case and looks anywhere in the code, so codes containing Lang or LANG
        // both count.
        return StringUtils.isNotEmpty(productNumber) && productNumber.toLowerCase().contains("lang");
    }

    /**
     * 分应用补丁的格式版本：2.0、3.0 标准，3.1 紧急，3.2 语言包
     */
    public static boolean isSepFormatVersion(String formatVer) {
        return SEP_FORMAT_VERSIONS.contains(formatVer);
    }
}
