/*
 * Collects static helpers for the cluster upgrade flow: step switches, checks on whether an
 * upgrade is running, patch-warehouse listing and parsing, and opening the progress form. The main
 * path builds a PatchInfo. getPatchInfo by envId loads the patch document and the data centers.
 * The detailed getPatchInfo turns the kdpkgs description into products, jar entries,
 * per-data-center DM stages and static resources. The retry overload trims that result to failed
 * DMs, and createSepPatchInfo does the same work for per-app patches through SepKdpkgsUtils.
 * Status checks read the status-log JSON through UpdateService.
 */
package kd.bos.mc.upgrade;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCProperties;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.self.polling.PollingPools;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.mc.xml.pkg.StaticResource;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.dom4j.Document;
import org.slf4j.Logger;

/**
 * 升级工具
 */
public class UpgradeUtil {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeUtil.class);

    private static final String RELEASE_LIST = "releaselist.xml";

    /**
     * 升级步骤开关：应用仓库、热部署、静态资源、集群重启、数据中心、元数据重建、公共配置
     */
    public static final String[] UPGRADE_CONFIGS = {"mc.upgrade.appstore", "mc.upgrade.jarhotswap",
            "mc.upgrade.staticresource", "mc.upgrade.clusterrestart", "mc.upgrade.datacenter",
            "mc.upgrade.metadata", "mc.upgrade.commonconf"};

    /**
     * 本次升级的步骤开关：集群高级配置中的值（未配置时热部署为false、其余为true），传入的步骤配置优先
     */
    public static Map<String, String> getUpgradeConf(long envId, Map<String, Object> steps) {
        Map<String, String> conf = new HashMap<>(UPGRADE_CONFIGS.length);
        for (String key : UPGRADE_CONFIGS) {
            String value = EnvironmentService.getClusterAdvanceCfg(envId, key);
            // A key left unset, such as mc.upgrade.metadata, becomes "true", while
            // mc.upgrade.jarhotswap becomes "false". Values stay strings and are later tested with
            // needToExecute.
            conf.put(key, StringUtils.isNotEmpty(value) ? value : String.valueOf(!"mc.upgrade.jarhotswap".equals(key)));
        }
        if (steps != null) {
            // Caller steps overwrite config values and may add keys outside UPGRADE_CONFIGS. Each
            // value is stringified, so Boolean.TRUE becomes "true".
            steps.forEach((key, value) -> conf.put(key, String.valueOf(value)));
        }
        return conf;
    }

    /**
     * 集群最近一次升级的状态日志处于升级中
     */
    public static boolean isUpdating(long envId) {
        return StringUtils.isNotEmpty(UpdateService.getCurrUpdateId(envId));
    }

    /**
     * 集群正在升级且本次升级包含该数据中心
     */
    public static boolean isUpdating(long envId, long dcId) {
        String updateId = UpdateService.getCurrUpdateId(envId);
        if (StringUtils.isEmpty(updateId)) {
            return false;
        }
        JSONObject statusLog = UpdateService.getStatusLog(Long.parseLong(updateId));
        JSONArray dcIds = Objects.isNull(statusLog) ? null : statusLog.getJSONArray("dcIds");
        if (Objects.isNull(dcIds)) {
            return false;
        }
        // dcIds in the log may hold numbers or strings, so both sides are compared as text. dcId
        // 101 matches either 101 or "101".
        for (Object id : dcIds) {
            if (String.valueOf(dcId).equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 补丁仓库 releaselist.xml 登记的全部补丁中的产品: product 产品编码, name, ver, isv, path, needUpgrade
     */
    public static List<JSONObject> getAllPatchInfo(long envId) {
        String baseUrl = warehouseUrl();
        List<JSONObject> versions = new ArrayList<>();
        try {
            ReleaseList releaseList = JaxbUtils.xml2Bean(readXml(baseUrl + RELEASE_LIST), ReleaseList.class);
            for (RFile file : releaseList.getFiles()) {
                // A releaselist path may lack a trailing slash, so one is added before the kdpkgs
                // file name. The path field stored in the result keeps the original text.
                String path = (file.getPath().endsWith("/") ? file.getPath() : file.getPath() + "/");
                Kdpkgs kdpkgs = JaxbUtils.xml2Bean(readXml(baseUrl + path + file.getName()), Kdpkgs.class);
                for (Product product : kdpkgs.getProducts()) {
                    JSONObject version = new JSONObject();
                    version.put("product", product.getName());
                    version.put("name", product.getNameCN());
                    version.put("ver", product.getVersion());
                    version.put("isv", kdpkgs.getIsv());
                    version.put("path", file.getPath());
                    version.put("needUpgrade", Boolean.TRUE);
                    versions.add(version);
                }
            }
        } catch (Exception e) {
            // Any failure while reading or binding either XML level aborts the whole listing with
            // error code 620, and no partial list is returned.
            LOGGER.error("集群[{}]读取补丁仓库失败", envId, e);
            throw new KDException(e, new ErrorCode("620", "读取补丁仓库描述文件失败：" + e.getMessage()));
        }
        return versions;
    }

    /**
     * 补丁仓库地址, 以/结尾
     */
    static String warehouseUrl() {
        String url = SelfConfService.getPatchWarehouseUrl();
        if (StringUtils.isEmpty(url)) {
            // Throws instead of returning empty, so getAllPatchInfo fails before any request is
            // made.
            throw new IllegalArgumentException("补丁仓库路径未配置。");
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private static Document readXml(String url) throws Exception {
        return SAXReaderFactory.getSAXReader().read(new URL(url));
    }

    /**
     * 集群最近一次升级的状态日志json, 无升级记录时为空串
     */
    public static String getUpgradeData(Long envId) {
        DynamicObject last = UpdateService.getLastStatus(envId);
        // A missing row and an empty statuslog column both yield the empty string, so callers must
        // test for emptiness rather than null.
        if (Objects.isNull(last) || StringUtils.isEmpty(last.getString("statuslog"))) {
            return StringUtils.getEmpty();
        }
        JSONObject statusLog = JSON.parseObject(last.getString("statuslog"));
        // The row id is added as updateId and overwrites any key of that name in the stored JSON.
        statusLog.put("updateId", last.getLong("id"));
        return statusLog.toJSONString();
    }

    /**
     * 集群 mservice 服务地址(集群的 serviceurl), 如 127.0.0.1:8080 得 http://127.0.0.1:8080/ierp/
     */
    public static String getMserviceUrl(long envId) {
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity", "serviceurl",
                new QFilter[]{new QFilter("id", "=", envId)});
        String serviceUrl = Objects.isNull(env) ? null : env.getString("serviceurl");
        if (StringUtils.isEmpty(serviceUrl)) {
            return StringUtils.getEmpty();
        }
        // A value without an http prefix is treated as host:port and wrapped with the /ierp/
        // context. A value that already starts with http only gets a trailing slash and no
        // context.
        if (!serviceUrl.startsWith("http")) {
            return "http://" + serviceUrl + "/ierp/";
        }
        return serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/";
    }

    /**
     * 字节数转为KB, 保留两位小数
     */
    public static String getFileSizeKB(int size) {
        // 1536 bytes gives "1.50". The decimal separator follows the default locale, as
        // String.format uses it.
        return String.format("%.2f", size / 1024.0);
    }

    /**
     * 解析WEB补丁：products为逗号分隔的产品编码，为空时取全部产品；各数据中心的DM按当前版本过滤后排序
     */
    public static PatchInfo getPatchInfo(Environment environment, List<DataCenter> dataCenters, DocPathValue docPath,
                                         String products, Map<String, String> executeSteps) {
        Kdpkgs kdpkgs = docPath.getKdpkgs();
        String warehouseUrl = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        String warehousePath = CommonUtils.getDirPath(ConfigUtils.getPatchWareHousePath());
        boolean isWindows = warehouseUrl.startsWith("file://");
        String dir = docPath.getPath();
        // Codes are matched exactly after splitting on commas, so a space around a code prevents a
        // match. A null selection keeps every product.
        List<String> selected = StringUtils.isEmpty(products) ? null : Arrays.asList(products.split(","));
        String formatVer = kdpkgs.getFormat() == null ? null : kdpkgs.getFormat().getVer();

        Map<String, ProductInfo> productInfo = new LinkedHashMap<>();
        List<Jar> jars = new ArrayList<>();
        List<DM> dms = new ArrayList<>();
        for (Product product : kdpkgs.getProducts()) {
            if (selected != null && !selected.contains(product.getName())) {
                continue;
            }
            // The product version fills both version arguments. Map order follows the kdpkgs
            // product order, which later decides patchInfo's ver.
            productInfo.put(product.getName(), new ProductInfo(product.getName(), product.getNameCN(), product.getVersion(),
                    product.getVersion(), kdpkgs.getAppGroup(), formatVer, null));
            for (App app : product.getApp()) {
                // Each resource id of an app is looked up both as a jar and as a dm, so one id can
                // yield a jar entry, a DM, both or neither.
                for (String id : StringUtils.isEmpty(app.getResource()) ? new String[0] : app.getResource().split(",")) {
                    Kdpkg jar = PatchXmlUtil.getKdpkg(kdpkgs.getKdpkg(), id, "jar");
                    if (jar != null) {
                        // srcPath is a directory ending in '/'. The download URL prefixes it with
                        // the warehouse URL, while the whole file path puts it under the warehouse
                        // directory and appends the jar name.
                        String srcPath = CommonUtils.getCorrectPath(dir + PatchXmlUtil.getSourcePath(jar) + "/", isWindows);
                        jars.add(Jar.create().name(jar.getName()).prodNum(product.getName()).app(app.getName())
                                .secret(PatchXmlUtil.getSecret(jar)).srcPath(srcPath).outPath(jar.getOutputPath())
                                .downUrlPath(warehouseUrl + srcPath).wholeFilePath(warehousePath + srcPath + jar.getName()).build());
                    }
                    Kdpkg dm = PatchXmlUtil.getKdpkg(kdpkgs.getKdpkg(), id, "dm");
                    if (dm != null) {
                        String dmPath = CommonUtils.getCorrectPath(dir + PatchXmlUtil.getSourcePath(dm) + "/" + dm.getName(), isWindows);
                        // isForce needs both the product force flag and an app force text equal to
                        // "true" in any case. A null or other text counts as false.
                        dms.add(DM.create().isv(kdpkgs.getIsv()).productNumber(product.getName()).productName(product.getNameCN())
                                .productVersion(product.getVersion()).ver(app.getVersion()).appIds(app.getAppIds()).appName(app.getName())
                                .isForce(product.isForce() && Boolean.parseBoolean(app.getForce())).secret(PatchXmlUtil.getSecret(dm))
                                .dmUrl(warehouseUrl + dmPath).dmPath(warehousePath + dmPath).name(dm.getName())
                                .language(PatchXmlUtil.getLanguage(product)).displayName(product.getVersion()).formatVer(formatVer)
                                .build());
                    }
                }
            }
        }

        PatchInfo patchInfo = new PatchInfo();
        patchInfo.setEnvironment(environment);
        patchInfo.setDataCenters(dataCenters);
        patchInfo.setProductInfo(productInfo);
        patchInfo.setJarZips(jars);
        // DMs are gathered once for all data centers and split per data center by orderDcDms.
        patchInfo.setDms(orderDcDms(environment.getId(), dms, dataCenters));
        patchInfo.setStaticRs(getStaticRs(kdpkgs, dir, warehouseUrl, isWindows, environment));
        patchInfo.setRemoveItems(new ArrayList<>());
        patchInfo.setIsv(kdpkgs.getIsv());
        patchInfo.setAppGroup(kdpkgs.getAppGroup());
        // ver is the first selected product's version, or null when the selection matched nothing.
        patchInfo.setVer(productInfo.isEmpty() ? null : productInfo.values().iterator().next().getVersion());
        patchInfo.setStandard(docPath.isStandard());
        // xmlPath is kept only for a non-standard patch.
        patchInfo.setXmlPath(docPath.isStandard() ? null : dir);
        return patchInfo;
    }

    /**
     * 解析所选分应用补丁：selectPatches为补丁在补丁仓库rootSign目录下的相对目录
     */
    public static PatchInfo createSepPatchInfo(List<String> selectPatches, Environment environment, List<DataCenter> dataCenters,
                                               String rootSign, boolean isStandard) {
        String warehouseUrl = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        Map<String, KdpkgsV2> pathKdpkgsV2Map = new LinkedHashMap<>();
        for (String patch : selectPatches) {
            // The relative path ends in '/' and loses one leading slash, so appending it to the
            // warehouse URL, which ends in a separator, gives a single separator before
            // kdpkgs.xml.
            String relativePath = CommonUtils.getCorrectPath((StringUtils.isEmpty(rootSign) ? "" : rootSign + "/") + patch + "/", false)
                    .replaceFirst("^/", "");
            String profileUrl = warehouseUrl + relativePath + "kdpkgs.xml";
            try {
                pathKdpkgsV2Map.put(relativePath, JaxbUtils.xml2Bean(SAXReaderFactory.getSAXReader().read(profileUrl), KdpkgsV2.class));
            } catch (Exception e) {
                // The first unreadable kdpkgs.xml aborts with code 625 and names its URL; patches
                // already parsed are discarded.
                throw new KDException(e, new ErrorCode("625", "解析补丁%s出错：%s"), profileUrl, e.getMessage());
            }
        }

        Map<String, ProductInfo> productInfo = new LinkedHashMap<>();
        List<Jar> jars = new ArrayList<>();
        for (Map.Entry<String, KdpkgsV2> entry : pathKdpkgsV2Map.entrySet()) {
            KdpkgsV2 kdpkgsV2 = entry.getValue();
            kd.bos.mc.xml.seppkg.Product product = kdpkgsV2.getProduct();
            String formatVer = kdpkgsV2.getFormat() == null ? null : kdpkgsV2.getFormat().getVer();
            // Two selected patches with the same product code leave one ProductInfo, the later one
            // because put overwrites, while jars from both are kept.
            productInfo.put(product.getName(), new ProductInfo(product.getName(), product.getNameCN(), product.getVersion(),
                    SepKdpkgsUtils.displayNameWrapper.getDisplayName(kdpkgsV2), null, formatVer, product.getDependencies()));
            jars.addAll(SepKdpkgsUtils.parseJar(kdpkgsV2, entry.getKey()));
        }
        // DM staging per data center is delegated entirely, and a null result becomes an empty DM
        // list.
        Map<String, Object> dms = SepKdpkgsUtils.parseDm(environment.getId(), pathKdpkgsV2Map, dataCenters);

        PatchInfo patchInfo = new PatchInfo();
        patchInfo.setEnvironment(environment);
        patchInfo.setDataCenters(dataCenters);
        patchInfo.setProductInfo(productInfo);
        patchInfo.setJarZips(jars);
        patchInfo.setDms(dms == null ? new ArrayList<>() : (List<Map<String, Object>>) dms.get("dms"));
        patchInfo.setStaticRs(SepKdpkgsUtils.parseStaticRs(pathKdpkgsV2Map, environment));
        patchInfo.setRemoveItems(SepKdpkgsUtils.parseRemoveItems(pathKdpkgsV2Map.values()));
        // isv and ver come from the first selected patch in selection order. With no patches they
        // stay unset.
        if (!pathKdpkgsV2Map.isEmpty()) {
            KdpkgsV2 first = pathKdpkgsV2Map.values().iterator().next();
            patchInfo.setIsv(first.getIsv());
            patchInfo.setVer(first.getProduct().getVersion());
        }
        patchInfo.setStandard(isStandard);
        patchInfo.setSep(true);
        return patchInfo;
    }

    /**
     * 各数据中心待执行的DM：按数据中心当前版本过滤后排序，无DM的数据中心不在结果中
     */
    private static List<Map<String, Object>> orderDcDms(Long envId, List<DM> dms, List<DataCenter> dataCenters) {
        List<Map<String, Object>> res = new ArrayList<>();
        DMComparator comparator = DMComparatorFactory.comparator(envId);
        for (DataCenter dataCenter : dataCenters) {
            // The DM list is filtered by this data center's versions and then ordered into stages
            // by the cluster-specific comparator. A data center left with no DMs is skipped, so
            // the result can be shorter than dataCenters.
            List<DM> dcDms = DMFilter.byDCVersion(DM.copy(dms), dataCenter.getVersions());
            if (dcDms.isEmpty()) {
                continue;
            }
            Map<String, Object> dc = new HashMap<>(2);
            dc.put("datacenter", dataCenter);
            dc.put("dms", comparator.oderDcDms(dcDms));
            res.add(dc);
        }
        return res;
    }

    /**
     * 静态资源{urls, filePaths, isWindows, remoteDir}，无时为null
     */
    private static Map<String, Object> getStaticRs(Kdpkgs kdpkgs, String dir, String warehouseUrl, boolean isWindows,
                                                   Environment environment) {
        StaticResource staticResource = kdpkgs.getStaticResource();
        // null, not an empty map, means no static resources. It is returned both when none are
        // declared and when no id resolves to a staticResource entry.
        if (staticResource == null || StringUtils.isEmpty(staticResource.getResource())) {
            return null;
        }
        List<String> urls = new ArrayList<>();
        List<String> filePaths = new ArrayList<>();
        for (String id : staticResource.getResource().split(",")) {
            Kdpkg kdpkg = PatchXmlUtil.getKdpkg(kdpkgs.getKdpkg(), id, "staticResource");
            if (kdpkg == null) {
                continue;
            }
            String filePath = CommonUtils.getCorrectPath(dir + PatchXmlUtil.getSourcePath(kdpkg) + "/" + kdpkg.getName(), isWindows);
            urls.add(warehouseUrl + filePath);
            filePaths.add(filePath);
        }
        if (urls.isEmpty()) {
            return null;
        }
        Map<String, Object> res = new HashMap<>(4);
        res.put("urls", urls);
        res.put("filePaths", filePaths);
        res.put("isWindows", isWindows);
        // remoteDir is the environment's static-resource machine path, formatted by
        // Tools.getPathString.
        res.put("remoteDir", Tools.getPathString(environment.getStatic_rs_machine_path()));
        return res;
    }

    /**
     * 解析补丁仓库中的WEB补丁：path为空时取默认补丁(ierpV1.x-latest)，dcIds为空时取集群下全部启用的数据中心
     */
    public static PatchInfo getPatchInfo(long envId, String path, String products, String dcIds, Map<String, String> executeSteps) {
        DocPathValue docPath = StringUtils.isBlank(path) ? PatchXmlUtil.getDefaultPatchDoc() : PatchXmlUtil.loadFileByPath(path);
        // When the patch document cannot be loaded, the upgrade is refused with code 625.
        if (docPath == null) {
            throw new KDException(new ErrorCode(String.valueOf(625), "解析补丁出错，升级功能不可用。"));
        }
        return getPatchInfo(EnvironmentService.getEnvironment(envId), DataCenterService.getDataCenters(envId, dcIds, true),
                docPath, products, executeSteps);
    }

    /**
     * 失败重新升级的补丁：只取目标版本与补丁版本一致的产品(pvMap 产品编码->目标版本)及未升级成功的dm(failedDmNames)
     */
    public static PatchInfo getPatchInfo(long envId, String path, String productNumbers, String dcIds, Map<String, String> executeSteps,
                                         List<String> failedDmNames, Map<String, String> pvMap) {
        // Product codes may be separated by '|' or ',' and are normalized to commas, so "a|b,c"
        // becomes "a,b,c".
        PatchInfo all = getPatchInfo(envId, path, String.join(",", productNumbers.split("[|,]")), dcIds, executeSteps);
        List<String> products = new ArrayList<>();
        all.getProductInfo().forEach((number, info) -> {
            // A product is kept when pvMap has no target for it or the target equals the patch
            // version. With pvMap a->2.0 and patch version 2.1, product a and all its DMs are
            // dropped.
            if (StringUtils.isEmpty(pvMap.get(number)) || pvMap.get(number).equals(info.getVersion())) {
                products.add(number);
            }
        });
        // Products that fail the version check are removed from the product info, so later upgrade
        // steps see only the kept products.
        all.getProductInfo().keySet().retainAll(products);
        List<Map<String, Object>> dcDms = new ArrayList<>();
        for (Map<String, Object> dcDm : all.getDms()) {
            List<List<DM>> stages = new ArrayList<>();
            for (List<DM> stage : (List<List<DM>>) dcDm.get("dms")) {
                List<DM> failed = new ArrayList<>();
                // Within each stage only the DMs that belong to a kept product and are named in
                // failedDmNames survive; stage order is preserved.
                for (DM dm : stage) {
                    if (products.contains(dm.getProductNumber()) && failedDmNames.contains(dm.getName())) {
                        failed.add(dm);
                    }
                }
                // Emptied stages are dropped, so the stage count can shrink. For example, three
                // stages with failures only in the second leave one stage.
                if (!failed.isEmpty()) {
                    stages.add(failed);
                }
            }
            if (!stages.isEmpty()) {
                // The filtered stages replace "dms" in the existing per-data-center map, and a
                // data center with no stage left is dropped from the result.
                dcDm.put("dms", stages);
                dcDms.add(dcDm);
            }
        }
        all.setDms(dcDms);
        return all;
    }

    /**
     * 升级步骤开关值为true时执行
     */
    public static boolean needToExecute(String value) {
        // Any value other than "true" in any case, including null, counts as off.
        return Boolean.parseBoolean(value);
    }

    /**
     * 灰度升级的步骤：不重启集群、不热部署
     */
    public static Map<String, Object> grayExecuteUnitMap0() {
        Map<String, Object> steps = new HashMap<>(UPGRADE_CONFIGS.length);
        for (String key : UPGRADE_CONFIGS) {
            // Every step is on except cluster restart and jar hot swap. Values are Booleans, which
            // getUpgradeConf stringifies when these are passed as steps.
            steps.put(key, !"mc.upgrade.clusterrestart".equals(key) && !"mc.upgrade.jarhotswap".equals(key));
        }
        return steps;
    }

    public static boolean isSplitDCUpdate(Long envId) {
        return new AdvanceConfigHelper(envId).isSplitDCUpdate();
    }

    public static boolean isDisableRebuild(Long envId) {
        return new AdvanceConfigHelper(envId).isDisableMetaRebuild();
    }

    public static boolean isExecJarVerify(Long envId) {
        return new AdvanceConfigHelper(envId).isJarVerify();
    }

    /**
     * 本次升级有dm升级成功但有警告
     */
    public static boolean hasWarningStatus(Long updateId) {
        // True when any log row of this update, matched through excutenumber, is in state
        // SUCCESS_WARNING.
        return QueryServiceHelper.exists("mc_datacenter_update_log", new QFilter[]{new QFilter("excutenumber", "=", updateId),
                new QFilter("state", "=", PollingPools.UpdateStatus.SUCCESS_WARNING.name())});
    }

    /**
     * 升级记录中的步骤均已成功(含警告、跳过)
     */
    public static boolean isAllSegSuccess(Long updateId) {
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        JSONArray info = Objects.isNull(statusLog) ? null : statusLog.getJSONArray("info");
        // A missing log or a missing info array counts as not successful.
        if (Objects.isNull(info)) {
            return false;
        }
        for (int i = 0; i < info.size(); i++) {
            String status = info.getJSONObject(i).getString("status");
            // Any other status, including null or "updating", makes the result false. An empty
            // info array passes, since no step fails the check.
            if (!UpgradeStatus.SUCCESS.getStatus().equals(status) && !UpgradeStatus.WARNING.getStatus().equals(status)
                    && !UpgradeStatus.SKIP.getStatus().equals(status)) {
                return false;
            }
        }
        return true;
    }

    /**
     * dm在补丁仓库解压后部署(mc.upgrade.unzip)，部署后清除解压目录
     */
    public static boolean isUnzip() {
        // An unset property parses as false.
        return Boolean.parseBoolean(MCProperties.get("mc.upgrade.unzip"));
    }

    /**
     * 升级步骤的日志表数据集；升级日志由 UpgradeLoggerHelper 记录，此处无日志表时为null
     */
    public static DataSet getLog(String processCode, Long updateId) {
        return null;
    }

    /**
     * 依次读取逗号分隔的xml地址，返回第一个可读取的文档，均不可读时为null
     */
    public static Document readXMLConf(String commaUrls) {
        for (String url : commaUrls.split(",")) {
            try {
                // Each URL is trimmed and tried in order. A failure is logged at info level and
                // the next URL is tried, so "u1, u2" returns u2's document when u1 fails.
                return SAXReaderFactory.getSAXReader().read(new URL(url.trim()));
            } catch (Exception e) {
                LOGGER.info("read xml {} failed: {}", url, e.getMessage());
            }
        }
        return null;
    }

    /**
     * 数据中心升级后重建接口的应答 {success, data:{taskId}} 中的任务id
     */
    public static String parseBADCUpgradeTaskId(String resp) {
        JSONObject json = JSON.parseObject(resp);
        // A missing or false success flag raises code 609 with the raw response text. Otherwise
        // data.taskId is returned.
        if (!Boolean.TRUE.equals(json.getBoolean("success"))) {
            throw new KDException(new ErrorCode("609", "重建任务提交失败：" + resp));
        }
        return json.getJSONObject("data").getString("taskId");
    }

    /**
     * 打开升级进度(mc_upgradedetail)
     */
    public static void showUpgradeProgress(IFormView view, long updateId) {
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            // A missing status log shows a tip instead of opening the form.
            view.showTipNotification(String.format("升级记录[%s]不存在", updateId));
            return;
        }
        showUpgradeProgress(view, statusLog);
    }

    public static void showUpgradeProgress(IFormView view, JSONObject statusLog) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("mc_upgradedetail");
        // The whole status log goes to mc_upgradedetail together with its updateId and envId as
        // separate parameters, and a missing key passes null.
        showParameter.setCustomParam("status", statusLog);
        showParameter.setCustomParam("updateId", statusLog.get("updateId"));
        showParameter.setCustomParam("envId", statusLog.get("envId"));
        view.showForm(showParameter);
    }

    public static void showUpgradeProgress(AbstractFormPlugin plugin, long envId, JSONObject status) {
        // putIfAbsent keeps an envId already present, and it writes into the caller's JSON object.
        status.putIfAbsent("envId", envId);
        showUpgradeProgress(plugin.getView(), status);
    }
}
