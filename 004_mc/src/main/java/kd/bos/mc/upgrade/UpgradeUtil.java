package kd.bos.mc.upgrade;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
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
            conf.put(key, StringUtils.isNotEmpty(value) ? value : String.valueOf(!"mc.upgrade.jarhotswap".equals(key)));
        }
        if (steps != null) {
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
        if (Objects.isNull(last) || StringUtils.isEmpty(last.getString("statuslog"))) {
            return StringUtils.getEmpty();
        }
        JSONObject statusLog = JSON.parseObject(last.getString("statuslog"));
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
        if (!serviceUrl.startsWith("http")) {
            return "http://" + serviceUrl + "/ierp/";
        }
        return serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/";
    }

    /**
     * 字节数转为KB, 保留两位小数
     */
    public static String getFileSizeKB(int size) {
        return String.format("%.2f", size / 1024.0);
    }
}
