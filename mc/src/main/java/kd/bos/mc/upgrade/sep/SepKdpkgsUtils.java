package kd.bos.mc.upgrade.sep;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.upgrade.ConfigUtils;
import kd.bos.mc.upgrade.DMComparator;
import kd.bos.mc.upgrade.DMComparatorFactory;
import kd.bos.mc.upgrade.DMFilter;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.DisplayNameWrapper;
import kd.bos.mc.version.ReleaseTimeWrapper;
import kd.bos.mc.version.StarryDisplayNameWrapper;
import kd.bos.mc.version.StdDisplayNameWrapper;
import kd.bos.mc.xml.seppkg.App;
import kd.bos.mc.xml.seppkg.Format;
import kd.bos.mc.xml.seppkg.Kdpkg;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Product;
import kd.bos.mc.xml.seppkg.Region;
import kd.bos.mc.xml.seppkg.Remove;
import kd.bos.mc.xml.seppkg.StaticResource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class SepKdpkgsUtils {

    /**
     * Checked by exact string equality in supportSepVersionCheck, so "3.0" passes but "3" or
     * "3.0.0" does not.
     */
    public static final String[] SUPPORT_SEP_FORMAT_VER = new String[]{"2.0", "3.0", "3.1", "3.2"};

    public static final List<String> SUPPORT_SEP_FORMAT_VER_LIST = Arrays.asList(SUPPORT_SEP_FORMAT_VER);

    /**
     * 解析DM对应的时间
     */
    public static ReleaseTimeWrapper<KdpkgsV2> releaseTimeWrapper = kdpkgsV2 ->
            StringUtils.isEmpty(kdpkgsV2.getProduct().getReleaseTime()) ?
                    kdpkgsV2.getReleaseTime() : kdpkgsV2.getProduct().getReleaseTime();

    /**
     * 显示版本名称
     */
    public static DisplayNameWrapper<KdpkgsV2> displayNameWrapper = kdpkgsV2 ->
            StringUtils.isEmpty(kdpkgsV2.getProduct().getDisplayName()) ?
                    kdpkgsV2.getProduct().getVersion() : kdpkgsV2.getProduct().getDisplayName();

    /**
     * 兼容版本标准显示名称，为空时使用产品版本
     */
    public static StdDisplayNameWrapper<KdpkgsV2> stdDisplayNameWrapper = kdpkgsV2 ->
            StringUtils.isEmpty(kdpkgsV2.getProduct().getStdDisplayName()) ?
                    kdpkgsV2.getProduct().getVersion() :
                    kdpkgsV2.getProduct().getStdDisplayName();

    /**
     * 当次产品的官网显示名称，为空时返回空串
     */
    public static StarryDisplayNameWrapper<KdpkgsV2> starryDisplayNameWrapper = kdpkgsV2 ->
            StringUtils.isEmpty(kdpkgsV2.getProduct().getStarryDisplayName()) ?
                    "" :
                    kdpkgsV2.getProduct().getStarryDisplayName();

    private SepKdpkgsUtils() {
    }

    /**
     * 解析kdpkgs中的待删除内容
     *
     * @param kdpkgsV2s kdpkgs解析之后的实体对象集合
     * @return 待删除的jar列表
     */
    public static List<RemoveItem> parseRemoveItems(Collection<KdpkgsV2> kdpkgsV2s) {
        // Descriptors with no removes are skipped, and only removes whose type is exactly "jar"
        // are kept. Duplicates across descriptors are not merged, and output order follows the
        // input iteration order.
        List<RemoveItem> removeItems = new ArrayList<>();
        for (KdpkgsV2 kdpkgsV2 : kdpkgsV2s) {
            Set<Remove> removes = kdpkgsV2.getRemoves();
            if (removes == null || removes.isEmpty()) {
                continue;
            }
            removeItems.addAll(removes.stream()
                    .filter(remove -> remove.getType().equals("jar"))
                    .map(remove -> new RemoveItem(remove.getName(), remove.getOutputPath()))
                    .collect(Collectors.toList()));
        }
        return removeItems;
    }


    /**
     * Builds one Jar for each app resource id that resolves to a "jar" kdpkg; ids that resolve to
     * nothing or to another type are skipped. path is the descriptor's relative directory and is
     * given a trailing separator before use.
     */
    public static List<Jar> parseJar(KdpkgsV2 kdpkgsV2, String path) {
        List<Jar> res = new ArrayList<>();
        String type = "jar";
        String warehouseUrl = getPatchWarehouseUrlWithSeparator();
        String warehousePath = getPatchWarehousePath();
        path = formatDirPathWithSeparator(path);
        boolean isWindows = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath()).startsWith("file://");
        path = CommonUtils.getCorrectPath(path, isWindows);
        String productNum = kdpkgsV2.getProduct().getName();
        Set<App> apps = kdpkgsV2.getProduct().getField().getApps();
        if (CollectionUtils.isEmpty(apps)) {
            return res;
        }
        Set<Kdpkg> kdpkgSet = kdpkgsV2.getKdpkg();
        for (App app : apps) {
            // Ids are split on commas without trimming, so "a, b" yields " b", which matches no
            // kdpkg id "b".
            for (String id : app.getResource().split(",")) {
                Kdpkg kdpkg = getKdpkg(kdpkgSet, id, type);
                if (kdpkg == null) {
                    continue;
                }
                String name = kdpkg.getName();
                String appName = app.getName();
                String outPath = formatSeparator(kdpkg.getOutputPath());
                String srcPath = CommonUtils.getCorrectPath(kdpkg.getSourcePath(), isWindows);
                // downUrlPath stops at the source directory without the file name, while
                // wholeFilePath ends with the jar name under the local warehouse path.
                String downUrlPath = warehouseUrl + path + srcPath;
                String wholeFilePath = warehousePath + path + formatDirPathWithSeparator(srcPath) + name;
                Jar jar = Jar.create().app(appName).secret(PatchXmlUtil.getSecret(kdpkg))
                        .name(name).prodNum(productNum)
                        .outPath(outPath).srcPath(srcPath)
                        .downUrlPath(downUrlPath).wholeFilePath(wholeFilePath)
                        .build();
                res.add(jar);
            }
        }
        return res;
    }

    /**
     * DM解析
     *
     * @param pathKdpkgsV2Map 地址kdpkg
     * @param dataCenters     数据中心信息
     * @return DM解析结果，无DM时返回null
     */
    public static Map<String, Object> parseDm(Long envId, Map<String, KdpkgsV2> pathKdpkgsV2Map, List<DataCenter> dataCenters) {
        // For each data center, all DMs are filtered by that center's versions and then grouped
        // and ordered by the comparator chosen for envId. Centers with no matching DM are left out
        // of both "dms" and "dc_dms". A DM matching two centers is counted in both, so with 2 and
        // 3 matches "dm_count" is 5.
        Map<String, Object> res = new HashMap<>();
        List<Map<String, Object>> dms = new ArrayList<>(10);
        int allDMCount = 0;
        Map<String, Integer> dcDMs = new HashMap<>(dataCenters.size());
        // 过滤出全部集合
        List<DM> totalDM = filterAllDmInfo(pathKdpkgsV2Map);
        // 获取排序器
        DMComparator comparator = DMComparatorFactory.comparator(envId);
        for (DataCenter dataCenter : dataCenters) {
            List<DM> dcAllDM = DM.copy(totalDM);
            Map<String, Object> tmp = new HashMap<>();
            // 按数据中心版本过滤
            List<DM> dcDM = DMFilter.byDCVersion(dcAllDM, dataCenter.getVersions());
            int dcDMCount = dcDM.size();
            if (dcDMCount == 0) {
                continue;
            }
            // 排序
            List<List<DM>> oderDcDms = comparator.oderDcDms(dcDM);
            tmp.put("datacenter", dataCenter);
            tmp.put("dms", oderDcDms);
            dms.add(tmp);
            dcDMs.put(String.valueOf(dataCenter.getCenterId()), dcDMCount);
            allDMCount += dcDMCount;
        }

        res.put("dc_dms", dcDMs);
        res.put("dm_count", allDMCount);
        res.put("dms", dms);
        // A zero total means no center matched, including the case of an empty dataCenters list,
        // and then null is returned instead of the filled map.
        if (Objects.equals(allDMCount, 0)) {
            return null;
        }
        return res;
    }

    public static Map<String, Object> parseStaticRs(Map<String, KdpkgsV2> pathKdpkgsMap, Environment environment) {
        HashMap<String, Object> res = new HashMap<>();
        // Only one static resource is expected: the first "staticResource" kdpkg met in the map's
        // iteration order is returned, and later ones are ignored. Null is returned when none is
        // found.
        for (Map.Entry<String, KdpkgsV2> entry : pathKdpkgsMap.entrySet()) {
            KdpkgsV2 kdpkgsV2 = entry.getValue();
            StaticResource staticResource = kdpkgsV2.getStaticResource();
            if (Objects.nonNull(staticResource)) {
                String resource = staticResource.getResource();
                String[] ss = resource.split(",");
                for (String id : ss) {
                    Kdpkg kdpkg = getKdpkg(kdpkgsV2.getKdpkg(), id, "staticResource");
                    if (Objects.isNull(kdpkg)) {
                        continue;
                    }
                    String relativePath = entry.getKey();
                    String sourcePath = kdpkg.getSourcePath();
                    String name = kdpkg.getName();
                    String staticRsPath = formatDirPathWithSeparator(environment.getStatic_rs_machine_path());
                    String originWarehouseUrl = ConfigUtils.getHttpRootPath();
                    boolean isWindows = Tools.isWindowsLoaclPath(originWarehouseUrl);
                    List<String> urls = new ArrayList<>();
                    String fileUrl = originWarehouseUrl + File.separator + formatSeparator(relativePath + sourcePath + File.separator + name);
                    urls.add(fileUrl);
                    List<String> filePaths = new ArrayList<>();
                    String filePath = formatSeparator(relativePath + sourcePath + File.separator + name);
                    filePaths.add(filePath);
                    res.put("urls", urls);
                    res.put("remoteDir", staticRsPath);
                    res.put("isWindows", isWindows);
                    res.put("filePaths", filePaths);
                    // 静态资源至多一个
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Appends the system separator unless getDirPath's result already ends with it, so callers can
     * concatenate a file or sub-path directly.
     */
    private static String formatDirPathWithSeparator(String origin) {
        String dirPath = CommonUtils.getDirPath(origin);
        if (dirPath.endsWith(File.separator)) {
            return dirPath;
        }
        return dirPath + File.separator;
    }


    /**
     * 在资源集合中查询指定分类下的资源ID
     *
     * @param kdpkgSet 集合
     * @param id       id
     * @param type     分类
     * @return kdpkg
     */
    private static Kdpkg getKdpkg(Set<Kdpkg> kdpkgSet, String id, String type) {
        // A null id fails fast with NullPointerException. A match needs both id and type to be
        // equal, so the same id can resolve to different entries for "jar" and "dm". Lookup is a
        // linear scan that returns the first hit, or null when none matches.
        Objects.requireNonNull(id);
        for (Kdpkg kdpkg : kdpkgSet) {
            if (id.equals(kdpkg.getId()) && type.equals(kdpkg.getType())) {
                return kdpkg;
            }
        }
        return null;
    }

    private static String getPatchWarehouseUrlWithSeparator() {
        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        // 处理 file://
        if (httpRootPath.startsWith("file://")) {
            httpRootPath = httpRootPath.substring("file://".length());
        }
        return httpRootPath;

    }

    private static String getPatchWarehousePath() {
        return formatDirPathWithSeparator(ConfigUtils.getPatchWareHousePath());
    }

    /**
     * 将路径中的/替换为系统分隔符
     *
     * @param origin 原始路径
     * @return 替换后的路径
     */
    private static String formatSeparator(String origin) {
        // On Linux this is a no-op because the separator is already "/"; on Windows every "/"
        // becomes a backslash.
        return origin.replace("/", File.separator);
    }

    private static String formatPath(String origin) {
        return origin.endsWith(File.separator) ? origin : origin + File.separator;
    }

    /**
     * Product-level fields (version, names, release time, isv, format version, region) are copied
     * onto every DM of a descriptor, while ver, appIds and appName come from the owning app.
     * Descriptors without apps contribute nothing.
     */
    private static List<DM> filterAllDmInfo(Map<String, KdpkgsV2> pathKdpkgsV2Map) {
        List<DM> res = new ArrayList<>();
        String warehouseUrl = getPatchWarehouseUrlWithSeparator();
        String warehousePath = getPatchWarehousePath();
        boolean isWindows = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath()).startsWith("file://");
        String type = "dm";
        for (Map.Entry<String, KdpkgsV2> entry : pathKdpkgsV2Map.entrySet()) {
            String relativePath = entry.getKey();
            KdpkgsV2 kdpkgsV2 = entry.getValue();
            Product product = kdpkgsV2.getProduct();
            String productNum = product.getName();
            String productName = product.getNameCN();
            String productVer = product.getVersion();
            boolean productForce = product.isForce();
            String language = PatchXmlUtil.getLanguage(product);
            Set<Kdpkg> kdpkgSet = kdpkgsV2.getKdpkg();
            String releaseTime = SepKdpkgsUtils.releaseTimeWrapper.getReleaseTime(kdpkgsV2);
            String displayName = SepKdpkgsUtils.displayNameWrapper.getDisplayName(kdpkgsV2);
            String stdDisplayName = SepKdpkgsUtils.stdDisplayNameWrapper.getStdDisplayName(kdpkgsV2);
            String starryDisplayName = SepKdpkgsUtils.starryDisplayNameWrapper.getStarryDisplayName(kdpkgsV2);
            String isv = kdpkgsV2.getIsv();
            String formatVer = kdpkgsV2.getFormat().getVer();
            String regionType = getRegionType(kdpkgsV2);
            Set<App> apps = kdpkgsV2.getProduct().getField().getApps();
            if (CollectionUtils.isEmpty(apps)) {
                continue;
            }
            for (App app : apps) {
                String appVersion = app.getVersion();
                String appIds = app.getAppIds();
                String appName = app.getName();
                String appForce = app.getForce();
                for (String id : app.getResource().split(",")) {
                    Kdpkg kdpkg = getKdpkg(kdpkgSet, id, type);
                    if (kdpkg == null) {
                        continue;
                    }
                    String secret = PatchXmlUtil.getSecret(kdpkg);
                    String kdpkgName = kdpkg.getName();
                    String sourcePath = kdpkg.getSourcePath();
                    // dmUrl shapes the relative path with getCorrectPath for the URL, while dmPath
                    // prefixes the local warehouse path and converts "/" to the system separator.
                    String dmUrl = warehouseUrl + CommonUtils.getCorrectPath((relativePath + sourcePath + File.separator + kdpkgName), isWindows);
                    String dmPath = formatSeparator(warehousePath + relativePath + sourcePath + File.separator + kdpkgName);
                    // isForce is true only if the product is forced and the app's force string
                    // parses as true, ignoring case: "TRUE" gives true, while null or "yes" gives
                    // false.
                    DM dm = DM.create().isv(isv).displayName(displayName)
                            .releaseTime(releaseTime).stdDisplayName(stdDisplayName)
                            .formatVer(formatVer).regionType(regionType)
                            .starryDisplayName(starryDisplayName)
                            .productNumber(productNum).productName(productName).productVersion(productVer)
                            .ver(appVersion).appIds(appIds).appName(appName).isForce(productForce && Boolean.parseBoolean(appForce))
                            .secret(secret).dmUrl(dmUrl).dmPath(dmPath).name(kdpkgName).language(language)
                            .build();
                    res.add(dm);
                }
            }
        }
        return res;
    }


    public static void isIncludeNeedUpgradeInfo(List<Jar> jarZips, Map<String, Object> dmZips, Map<String, Object> staticRs) {
        // Null and empty are treated alike, so the exception is thrown only when jars, DMs and
        // static resources are all absent at once.
        if (CollectionUtils.isEmpty(jarZips) && MapUtils.isEmpty(dmZips) && MapUtils.isEmpty(staticRs)) {
            throw new KDException(new ErrorCode("631",
                    "触发升级失败：未在已选择分应用补丁中解析到需要升级的内容，请上传最新的分应用补丁后再尝试升级。"), new Object[0]);
        }
    }




    public static String getRegionType(KdpkgsV2 kdpkgsV2) {
        Region region = kdpkgsV2.getRegion();
        // A descriptor without a region yields an empty string rather than null, so DM regionType
        // is never null from this path.
        if (Objects.isNull(region)) {
            return "";
        }
        return region.getType();
    }


    /**
     * Checks stop at the first bad descriptor. Code "901" marks a missing format element and "902"
     * an empty or unlisted version; the message text is the same for both.
     */
    public static void supportSepVersionCheck(List<KdpkgsV2> kdpkgsV2s) {
        for (KdpkgsV2 kdpkgsV2 : kdpkgsV2s) {
            Format format = kdpkgsV2.getFormat();
            if(format==null){
                ErrorCode errorCode = new ErrorCode("901", "illegal patch profile.");
                throw new KDException(errorCode, new Object[0]);
            }
            String ver = format.getVer();
            if (StringUtils.isEmpty(ver) || !SUPPORT_SEP_FORMAT_VER_LIST.contains(ver)) {
                ErrorCode errorCode = new ErrorCode("902", "illegal patch profile.");
                throw new KDException(errorCode, new Object[0]);
            }
        }
    }

    /**
     * 获取补丁中的apps
     *
     * @param kdpkgsV2 实体
     * @return String
     */
    @Deprecated
    public static String getAppIds(KdpkgsV2 kdpkgsV2) {
        // Ids from all apps are split on commas into a TreeSet, so they come out sorted and
        // de-duplicated: apps with "b,a" and "a,c" give "a,b,c". No apps gives an empty string.
        Set<App> apps = kdpkgsV2.getProduct().getField().getApps();
        if (apps == null || apps.isEmpty()) {
            return "";
        }
        Set<String> appIdSet = new TreeSet<>();
        for (App app : apps) {
            String appIds = app.getAppIds();
            if (StringUtils.isNotEmpty(appIds)) {
                appIdSet.addAll(Arrays.asList(appIds.split(",")));
            }
        }
        return String.join(",", appIdSet);
    }
}
