/*
 * Loads the self-upgrade profile kdpkgs.xml from the mc-self-upgrade directory of the patch
 * warehouse when an instance is created, and binds it to Kdpkgs. getDMs and getJars walk products,
 * then apps, then comma-separated resource ids, and resolve each id to a kdpkg entry of the
 * matching type. getStaticResource resolves the ids listed under the staticResource node. All
 * three build download URLs and file paths with a separator that is chosen once, from whether the
 * warehouse location is a Windows local path. getOrderedDMs passes a fresh getDMs result to the
 * self comparator for grouping.
 */
package kd.bos.mc.upgrade.self;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.upgrade.DMComparator;
import kd.bos.mc.upgrade.DMComparatorFactory;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.StaticResource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 补丁描述文件的解析 - 自升级补丁
 * patchWarehouseUrl 是补丁仓库目录，补丁包名称等参数从文件kdpkgs.xml中获取
 */
public class ProfileParser extends BaseProfileParser {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(ProfileParser.class);

    public static final String PROFILE_NAME = "kdpkgs.xml";

    public static final String PATCH_DIRECTORY = "mc-self-upgrade";

    public static final String TYPE_DM = "dm";
    public static final String TYPE_JAR = "jar";

    /**
     * Singleton that supplies the warehouse URL, the warehouse path and the static resource path.
     * It must be assigned before the other initializer steps read from it.
     */
    private SelfParamsHelper utils;

    private String profileUrl;

    private String patchWarehouseUrl;
    private String patchWarehousePath;
    /**
     * Stays "/" unless the warehouse looks like a Windows local path, in which case it becomes
     * "\\". formatPath and every joined URL and path depend on it.
     */
    private String separator = "/";
    /**
     * Also used by getStaticResource, where it turns URL slashes into backslashes and is returned
     * to the caller as "isWindows".
     */
    private boolean isWindows;

    private Kdpkgs kdpkgs;

    {
        utils = SelfParamsHelper.getInstance();
        patchWarehouseUrl = utils.getPatchWarehouseUrl();
        patchWarehousePath = utils.getPatchWarehousePath();
        // Either location being a Windows local path switches the separator. Only the URL is
        // passed through Windows.getTruePath; the path keeps its configured form.
        if (Tools.isWindowsLoaclPath(patchWarehouseUrl) || Tools.isWindowsLoaclPath(patchWarehousePath)) {
            patchWarehouseUrl = Windows.getTruePath(patchWarehouseUrl);
            separator = "\\";
            isWindows = true;
        }

        // Gives <warehouse url><sep>mc-self-upgrade<sep>kdpkgs.xml, with sep being the platform
        // File.separator.
        profileUrl = patchWarehouseUrl + File.separator + PATCH_DIRECTORY + File.separator + PROFILE_NAME;

        try {
            // Any read or binding exception is logged and rethrown as a RuntimeException carrying
            // the profile URL, so the constructor fails and no instance is produced.
            kdpkgs = JaxbUtils.xml2Bean(SAXReaderFactory.getSAXReader().read(profileUrl), Kdpkgs.class);
        } catch (Exception e) {
            LOGGER.error("parse self upgrade file error, profile url is {}", profileUrl, e);
            throw new RuntimeException("解析自升级补丁描述文件异常，文件地址：" + profileUrl + ", 异常信息：" + e.getMessage());
        }

    }

    public String getIsv() {
        return kdpkgs.getIsv();
    }

    public Set<Product> getProduct() {
        return kdpkgs.getProducts();
    }



    /**
     * getDMs is rebuilt on every call. How the DMs are split into the inner lists and how those
     * lists are ordered comes from the comparator's oderDcDms.
     */
    public List<List<DM>> getOrderedDMs() {
        DMComparator comparator = DMComparatorFactory.selfComparator();
        return comparator.oderDcDms(getDMs());
    }

    /**
     * Yields one DM for each product, app and resource id whose id resolves to a kdpkg of type
     * "dm". Ids that do not resolve are skipped. Unlike getJars, no app is skipped here.
     */
    public List<DM> getDMs() {
        List<DM> res = new LinkedList<>();

        String isv = kdpkgs.getIsv();
        for (Product product : kdpkgs.getProducts()) {
            String productNum = product.getName();
            String productName = product.getNameCN();
            String productVer = product.getVersion();
            boolean productForce = product.isForce();
            String language = PatchXmlUtil.getLanguage(product);

            for (App app : product.getApp()) {
                String appVersion = app.getVersion();
                String appIds = app.getAppIds();
                String appName = app.getName();
                String appForce = app.getForce();

                // An app resource of "r1,r2" leads to two lookups, r1 and r2, each against the
                // profile's kdpkg list.
                for (String resourceId : app.getResource().split(",")) {

                    Kdpkg kdpkg = PatchXmlUtil.getKdpkg(kdpkgs.getKdpkg(), resourceId, TYPE_DM);
                    if (Objects.isNull(kdpkg)) {
                        continue;
                    }

                    String dmName = kdpkg.getName();
                    String secret = PatchXmlUtil.getSecret(kdpkg);
                    // The source path is normalized to the current separator first, so both the
                    // URL and the path share one slash style.
                    String sourcePath = formatPath(PatchXmlUtil.getSourcePath(kdpkg));

                    // The URL and the path share the same mc-self-upgrade/sourcePath/name tail and
                    // differ only in their root, which is the warehouse URL or the warehouse path.
                    String dmUrl = CommonUtils.joinSeparator(separator, patchWarehouseUrl, PATCH_DIRECTORY, sourcePath, dmName);
                    String dmPath = CommonUtils.joinSeparator(separator, patchWarehousePath, PATCH_DIRECTORY, sourcePath, dmName);

                    // isForce is the product flag ANDed with Boolean.parseBoolean of the app flag.
                    // For example, product true with app "TRUE" gives true, and product true with
                    // app null gives false.
                    DM dm = DM.create()
                            .isv(isv)
                            // 产品
                            .productNumber(productNum)
                            .productName(productName)
                            .productVersion(productVer)
                            // 应用
                            .ver(appVersion)
                            .appIds(appIds)
                            .appName(appName)
                            // 配置，dm继承所在product节点及app节点的处理策略
                            .isForce(productForce && Boolean.parseBoolean(appForce))
                            .secret(secret)
                            .dmUrl(dmUrl)
                            .dmPath(dmPath)
                            .name(dmName)
                            .language(language)
                            .build();

                    // The LinkedList keeps traversal order: product first, then app, then resource
                    // id.
                    res.add(dm);
                }

            }

        }
        return res;
    }


    /**
     * getStaticResourcePath appends File.separator, so an empty setting comes back as "/" or "\\".
     * Stripping slashes turns that back into "", which raises error 601.
     */
    public Map<String, Object> getStaticResource() {
        String staticResourcePath = utils.getStaticResourcePath();
        if (StringUtils.isEmpty(StringUtils.strip(staticResourcePath, "/\\"))) {
            ErrorCode error = new ErrorCode(String.valueOf(601), "集群静态资源目录不允许为空");
            throw new KDException(error);
        }
        StaticResource staticResource = kdpkgs.getStaticResource();
        // Returns null when the profile has no static resource node, or when the node's version or
        // resource is empty.
        if (Objects.isNull(staticResource)) {
            return null;
        }
        String staticVer = staticResource.getVersion();
        String staticRs = staticResource.getResource();
        if (StringUtils.isAnyEmpty(staticVer, staticRs)) {
            return null;
        }
        List<String> urls = new ArrayList<>();
        List<String> filePaths = new ArrayList<>();
        for (String rsId : staticRs.split(",")) {
            Kdpkg kdpkg = PatchXmlUtil.getKdpkgById(kdpkgs, rsId);
            // Only ids that resolve to a kdpkg whose type is exactly "staticResource" contribute.
            // Other ids are ignored silently.
            if (Objects.isNull(kdpkg) || !"staticResource".equals(kdpkg.getType())) {
                continue;
            }
            // Uses getSourcePath, and falls back to getSourcepath when that value is empty.
            String sourcePath = StringUtils.isEmpty(kdpkg.getSourcePath()) ? kdpkg.getSourcepath() : kdpkg.getSourcePath();
            String name = kdpkg.getName();
            // Example with separator "/", sourcePath "static" and name "a.zip": the filePath is
            // "mc-self-upgrade/static/a.zip", and the url is the same tail under the warehouse
            // URL.
            String url = CommonUtils.getUrlPath(addFileSep(separator, patchWarehouseUrl, PATCH_DIRECTORY, sourcePath, name));
            String filePath = addFileSep(separator, PATCH_DIRECTORY, sourcePath, name);
            if (isWindows) {
                url = url.replace('/', '\\');
            }
            urls.add(url);
            filePaths.add(filePath);
        }
        // Returns null when no id qualified, so callers get either null or a map with at least one
        // entry.
        if (urls.isEmpty()) {
            return null;
        }
        // "urls" and "filePaths" are index-aligned lists. "remoteDir" is the configured static
        // resource path with its trailing separator.
        HashMap<String, Object> result = new HashMap<>(10);
        result.put("urls", urls);
        result.put("filePaths", filePaths);
        result.put("isWindows", isWindows);
        result.put("remoteDir", staticResourcePath);
        return result;
    }

    /**
     * For each product, this collects the non-empty resource ids of apps not skipped by isSkipApp,
     * then resolves all of them to "jar" kdpkgs in a single call. Each Jar is tagged with the
     * product's name as prodNum.
     */
    public List<Jar> getJars() {

        List<Jar> result = new LinkedList<>();

        for (Product product : kdpkgs.getProducts()) {
            String prodNum = product.getName();

            List<String> resourceIds = new ArrayList<>();
            for (App app : product.getApp()) {
                if (PatchXmlUtil.isSkipApp(app)) { // 忽略需跳过的应用
                    continue;
                }
                String appResource = app.getResource();
                for (String resource : appResource.split(",")) {
                    if (!StringUtils.isEmpty(resource)) {
                        resourceIds.add(resource);
                    }
                }
            }
            for (Kdpkg kdpkg : PatchXmlUtil.getKdpkgByIds(kdpkgs, resourceIds, TYPE_JAR)) {
                // path
                String srcPath = formatPath(PatchXmlUtil.getSourcePath(kdpkg));
                // downUrlPath stops at the source directory and leaves out the file name, while
                // wholeFilePath below includes the name.
                String downUrlPath = CommonUtils.joinSeparator(separator, patchWarehouseUrl, PATCH_DIRECTORY, srcPath);
                // name
                String outPath = kdpkg.getOutputPath();
                String name = kdpkg.getName();

                String wholeFilePath = CommonUtils.joinSeparator(separator, patchWarehousePath, PATCH_DIRECTORY, srcPath, name);

                Jar jar = Jar.create()
                        .name(name)
                        .prodNum(prodNum)
                        .secret(PatchXmlUtil.getSecret(kdpkg))
                        .srcPath(srcPath)
                        .outPath(outPath)
                        .downUrlPath(downUrlPath)
                        .wholeFilePath(wholeFilePath)
                        .build();

                result.add(jar);
            }
        }

        return result;
    }


    /**
     * Rewrites every slash to the current separator. With "/", "a\\b" becomes "a/b"; with "\\",
     * "a/b" becomes "a\\b".
     */
    private String formatPath(String str) {
        return "/".equals(separator) ? str.replace("\\", "/") : str.replace("/", "\\");
    }

    private String addFileSep(String separator, String... strings) {
        StringBuilder res = new StringBuilder();
        for (String string : strings) {
            if (StringUtils.isEmpty(string)) {
                continue;
            }
            if (string.endsWith(separator)) {
                res.append(string);
            } else {
                res.append(string).append(separator);
            }
        }
        return res.substring(0, res.length() - 1);
    }

}
