/*
 * Builds one environment's configuration and writes it to ZooKeeper, then deletes older nodes that
 * are no longer produced. Construction reads environment-level overrides keyed by config property
 * id, loads the tenants of the environment, and derives tenant ids and the key suffixes that must
 * survive cleanup. deployToZookeeper turns every common_conf_entity row into a tree and adds
 * tenant, environment type, data-center and KMS entries. It compares them with the existing
 * children of the environment config path, writing only changed or new values. Afterwards it
 * pushes gray-upgrade, language and monitor data, then removes leftover old nodes and returns any
 * warning text, which is empty when nothing needed reporting.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.WelkinLoginUtil;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.tenant.TenantConfigBatchSender;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayStrategyProcessor;
import kd.bos.mc.upgrade.gray.GrayingAppGroupProcessor;
import kd.bos.mc.upgrade.gray.MainAppGroupUtil;
import kd.bos.mc.upgrade.gray.PreMainAppGroupProcessor;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;

/**
 * zookeeper配置下发工具
 */
public class ZookeeperDeployHelper {
    private static final Logger log = LoggerBuilder.gotLogger(ZookeeperDeployHelper.class);

    /**
     * Path suffixes that are merged into customKeys, so existing nodes whose key ends with one of
     * them are never deleted by removeDirtyConf; filled once by the static block.
     */
    private static List<String> DEFAULT_PATHS = new LinkedList<>();

    static {
        DEFAULT_PATHS.add("mservice/service");
        DEFAULT_PATHS.add("mservice/prop");
        DEFAULT_PATHS.add("mservice/var");
        DEFAULT_PATHS.add("common/service");
        DEFAULT_PATHS.add("common/prop");
        DEFAULT_PATHS.add("common/var");
        DEFAULT_PATHS.add("web/service");
        DEFAULT_PATHS.add("web/prop");
        DEFAULT_PATHS.add("web/var");
    }

    private DefaultZookeeperSender zookeeperSender;
    /**
     * Maps a config property id to its trimmed environment-level value; a null or empty value is
     * stored as "".
     */
    private Map<String, String> envInheritConfigs;
    private String envNum;
    private long envId;
    /**
     * Never null after initialize: a null tenant lookup becomes an empty array. Each element is
     * read as a JSONObject with "tenantid" and "tenantnumber".
     */
    private JSONArray tenantsInfo;
    private Set<Long> tenantIds;
    /**
     * Suffixes protecting existing ZooKeeper nodes from deletion in removeDirtyConf.
     */
    private Set<String> customKeys;

    /**
     * Uses the caller's cluster config rows as environment overrides instead of querying them by
     * environment number.
     */
    public ZookeeperDeployHelper(DefaultZookeeperSender defaultZookeeperSender,
                                 DynamicObjectCollection envInheritConfigsObj) {
        this.zookeeperSender = defaultZookeeperSender;
        this.envInheritConfigs = parseEnvInheritConfigs(envInheritConfigsObj);
        initialize();
    }

    /**
     * Loads the override rows for the sender's environment number before initializing.
     */
    public ZookeeperDeployHelper(DefaultZookeeperSender defaultZookeeperSender) {
        this.zookeeperSender = defaultZookeeperSender;
        DynamicObjectCollection envInheritConfigsObj = EnvironmentService.getClusterConfigs(zookeeperSender.getEnvNum());
        this.envInheritConfigs = parseEnvInheritConfigs(envInheritConfigsObj);
        initialize();
    }

    /**
     * The order matters: tenantsInfo must be set before filterTenantIds reads it, and tenantIds
     * before setCustomKeys, which loads tenant custom parameters only when tenantIds is non-empty.
     */
    private void initialize() {
        this.envId = zookeeperSender.getEnvId();
        this.envNum = zookeeperSender.getEnvNum();
        this.tenantsInfo = Optional.ofNullable(WelkinLoginUtil.getTenantListByEnvrionmentNumber(envNum))
                .orElseGet(JSONArray::new);
        this.tenantIds = filterTenantIds();
        this.customKeys = setCustomKeys();
        DeployCacheManager.clearCache();
    }

    /**
     * A null or empty collection yields an empty map. Rows without a confproperty or with an empty
     * property id are skipped, and for a repeated id the last row wins.
     */
    private Map<String, String> parseEnvInheritConfigs(DynamicObjectCollection envInheritConfigsObject) {
        HashMap<String, String> res = new HashMap<>();
        if (envInheritConfigsObject != null && !envInheritConfigsObject.isEmpty()) {
            for (DynamicObject conf : envInheritConfigsObject) {
                DynamicObject key = (DynamicObject) conf.get("confproperty");
                String value = conf.getString("value");
                if (Objects.isNull(key)) {
                    continue;
                }
                String id = key.getString("id");
                if (StringUtil.isEmpty(id)) {
                    continue;
                }
                value = StringUtil.isEmpty(value) ? "" : value.trim();
                res.put(id, value);
            }
        }

        return res;
    }

    //配置发布zk
    public String deployToZookeeper() {
        // All rows are loaded with no filter, so every common config node takes part in building
        // the tree.
        DynamicObjectCollection commonConfigs = QueryServiceHelper.query("common_conf_entity", "id,number,value,parent,isleaf", null);
        Map<String, TreeNode> treeNodesMap = new HashMap<>();
        Map<String, String> leaves = new HashMap<>();
        Map<String, String> numberMap = new HashMap<>();

        // A synthetic root whose number is the environment number. For envNum "dev" its id is
        // "dev_id", and rows whose parent is "root_id" are re-parented onto it.
        String rootId = envNum + "_id";

        TreeNode root = new TreeNode(null, rootId, envNum);

        treeNodesMap.put(rootId, root);

        numberMap.put(rootId, envNum);

        // The first pass registers every node and its number, so the second pass can find any
        // parent regardless of row order.
        for (DynamicObject commonConfig : commonConfigs) {
            String parentId = commonConfig.getString("parent");
            if (parentId.equals("root_id")) {
                parentId = rootId;
            }
            String number = commonConfig.getString("number");
            String id = commonConfig.getString("id");
            treeNodesMap.put(id, new TreeNode(parentId, id, number));
            numberMap.put(id, number);
        }
        // The second pass picks each leaf's value and links every row, leaf or not, under its
        // parent.
        for (DynamicObject commonConfig : commonConfigs) {
            String parentId = commonConfig.getString("parent");
            if (parentId.equals("root_id")) {
                parentId = rootId;
            }
            String value = commonConfig.getString("value");
            String id = commonConfig.getString("id");
            if (commonConfig.getBoolean("isleaf")) {
                //只发布叶子节点，有环境级配置时以环境级配置为准
                String envValue = value;
                // A matching override id replaces the common value; when none matches, the common
                // value stays.
                if (envInheritConfigs != null && envInheritConfigs.size() > 0) {
                    Set<Map.Entry<String, String>> userConfEntries = envInheritConfigs.entrySet();

                    for (Map.Entry<String, String> entry : userConfEntries) {
                        if (id.equals(entry.getKey())) {
                            envValue = entry.getValue();
                            break;
                        }
                    }
                }
                // A value starting with "#" is left out of the publish, while an empty value is
                // still published.
                if (StringUtil.isEmpty(envValue) || !envValue.startsWith("#")) {

                    //配置是以文件作为节点，一个节点包含多个key=value
                    if (numberMap.get(parentId).endsWith(".properties")) {
                        String nodeNum = leaves.get(parentId);
                        if (Objects.nonNull(nodeNum)) {
                            envValue = nodeNum + System.getProperty("line.separator") + numberMap.get(id) + "=" + envValue;
                        } else {
                            envValue = numberMap.get(id) + "=" + envValue;
                        }
                        leaves.put(parentId, envValue);
                    } else {
                        leaves.put(id, envValue);
                    }
                }
            }

            TreeNode treeNode = treeNodesMap.get(id);
            treeNodesMap.get(parentId).addChild(treeNode);
        }


        List<Pair<String, String>> zkConfData;
        //拿到所有的配置文件
        try {
            log.info(zookeeperSender.getEnvSendPath() + "config");
            zkConfData = zookeeperSender.getChildren(zookeeperSender.getEnvSendPath() + "config");
        } catch (Exception e) {
            String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
            if (e instanceof KeeperException.NoNodeException) {
                zkConfData = new ArrayList<>();
                log.warn(errorStack);
            } else {
                log.error(errorStack);
                ErrorCode error = new ErrorCode(String.valueOf(609), "获取zk中配置数据失败");
                throw new KDException(error, new Object[]{errorStack});
            }
        }
        // Each key becomes the ZooKeeper root path without its trailing "/", followed by "/" and
        // the trimmed number of each id from root.getChildPath. Root "/cfg/" with numbers dev,
        // common, a.properties gives "/cfg/dev/common/a.properties".
        List<Pair<String, String>> newConfData = new ArrayList<>(leaves.size());
        for (Map.Entry<String, String> entry : leaves.entrySet()) {
            List<String> temp = root.getChildPath(entry.getKey());
            StringBuilder path = new StringBuilder(StringUtils.removeEnd(zookeeperSender.getZkRootPath(), "/"));
            for (String t : temp) {
                path.append('/').append(numberMap.get(t).trim());
            }

            newConfData.add(new Pair<>(path.toString(), entry.getValue()));
        }
        String msg = "";
        String tenantZkPath = zookeeperSender.getCommonPropPath() + "mc.tenant.ids";
        //业务库添加数据到zk

        TenantConfigBatchSender tenantConfigBatchSender = new TenantConfigBatchSender(zookeeperSender, tenantIds);

        // Tenant database configs are sent in a batch before the diff loop and do not pass through
        // newConfData.
        tenantConfigBatchSender.sendDBConfigBatch();

        // With no tenants the tenant list is still published, as "[]", and the message reports
        // that only environment config was published.
        if (tenantsInfo.isEmpty()) {
            msg = String.format("环境%s下无租户信息，仅环境配置发布成功", envNum);
            log.warn(msg);
        }

        newConfData.add(new Pair<>(tenantZkPath, tenantsInfo.toJSONString()));

        //发布环境类型
        String envTypeZkPath = zookeeperSender.getCommonPropPath() + "env.type";
        newConfData.add(new Pair<>(envTypeZkPath, EnvironmentService.getEnvType(envNum)));

        String warnTenants = "";
        boolean hasWarn = false;
        boolean hasSuccess = false;
        String datacenterZkPath = zookeeperSender.getCommonPropPath() + "mc.tenant.";
        // One data-center lookup runs per tenant. A KDException with code "612" is tolerated: that
        // tenant's entry becomes "[]" and it is named in the warning. Any other code aborts.
        for (Object j : tenantsInfo) {
            String tenantNum;
            JSONArray datacenterInfo;
            JSONObject tenant = (JSONObject) j;
            tenantNum = tenant.getString("tenantnumber");
            try {
                datacenterInfo = WelkinLoginUtil.getAllDataCenter(tenantNum, envNum);
                hasSuccess = true;
            } catch (KDException e) {
                if (!e.getErrorCode().getCode().equals(String.valueOf(612))) {
                    String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
                    ErrorCode error = new ErrorCode(String.valueOf(609), String.format("获取该租户%s下的数据中心失败", tenantNum));
                    throw new KDException(error, new Object[]{errorStack});
                }
                log.warn(e.getErrorCode().getMessage());
                datacenterInfo = new JSONArray();
                hasWarn = true;
                warnTenants += tenantNum + "、";
            }
            newConfData.add(new Pair<>(datacenterZkPath + tenantNum + ".data", datacenterInfo.toJSONString()));
        }

        // The trailing separator is stripped from the tenant list. The message then says whether
        // at least one tenant's data centers succeeded (hasSuccess) or none did.
        if (hasWarn) {
            if (warnTenants.endsWith("、")) {
                warnTenants = warnTenants.substring(0, warnTenants.length() - 1);
            }

            msg = String.format("环境%s下租户：%s无可用数据中心，仅环境配置、租户信息", envNum, warnTenants);
            if (hasSuccess) {
                msg = msg + "和部分租户的数据中心发布成功";
            } else {
                msg = msg + "发布成功";
            }
        }

        //密钥文件配置发布
        DynamicObjectCollection dataKeys = KmsService.getDataKeys(tenantIds);

        // When getDataKeys returns non-null, the keys are written as a JSON object of id to
        // datakey on a single "kms.key=" line in kms.properties. An empty collection still writes
        // "kms.key={}".
        if (Objects.nonNull(dataKeys)) {
            JSONObject json = new JSONObject();
            for (DynamicObject dataKey : dataKeys) {
                json.put(String.valueOf(dataKey.getLong("id")), dataKey.getString("datakey"));
            }

            String data = "kms.key=" + json.toJSONString();
            newConfData.add(new Pair<>(zookeeperSender.getCommonPropPath() + "kms.properties", data));
        }

        //遍历要发布的配置
        for (Pair<String, String> new_conf : newConfData) {
            //配置是否为新数据
            boolean isNewConf = true;
            //遍历已有数据进行比较
            for (Iterator<Pair<String, String>> old_iterator = zkConfData.iterator(); old_iterator.hasNext(); ) {
                // Keys are matched exactly. A write happens only when the values differ, with null
                // and empty treated as equal, so unchanged nodes are not rewritten.
                Pair<String, String> oldConf = old_iterator.next();
                //找相同配置文件
                if (new_conf.getKey().equals(oldConf.getKey())) {
                    //有差异才更新
                    if ((StringUtil.isEmpty(new_conf.getValue()) && kd.bos.util.StringUtils.isNotEmpty(oldConf.getValue())) ||
                            (kd.bos.util.StringUtils.isNotEmpty(new_conf.getValue()) && StringUtil.isEmpty(oldConf.getValue())) ||
                            (kd.bos.util.StringUtils.isNotEmpty(new_conf.getValue()) && kd.bos.util.StringUtils.isNotEmpty(oldConf.getValue())
                                    && !new_conf.getValue().equals(oldConf.getValue()))) {
                        //去掉空格
                        try {
                            String value = new_conf.getValue();
                            if (value != null) {
                                value = value.trim();
                            }
                            zookeeperSender.setData(new_conf.getKey().trim(), value);
                        } catch (Exception e) {
                            String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
                            log.error(errorStack);
                            ErrorCode error = new ErrorCode(String.valueOf(609), String.format("配置项%s发布zk失败", oldConf.getKey()));
                            throw new KDException(error, new Object[]{errorStack});
                        }
                    }
                    // Removing the matched old entry leaves zkConfData holding only nodes that
                    // this run did not regenerate, which removeDirtyConf relies on.
                    isNewConf = false;
                    //处理过的数据从已有数据中移除，剩下的为个性化数据或脏数据
                    old_iterator.remove();
                    break;
                }
            }
            //为新配置文件需要写到zk中
            if (isNewConf) {
                // Keys absent from ZooKeeper are written unconditionally, with the value trimmed
                // when non-null.
                try {
                    String value = new_conf.getValue();
                    if (value != null) {
                        value = value.trim();
                    }
                    zookeeperSender.setData(new_conf.getKey(), value);
                } catch (Exception e) {
                    String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
                    log.error(errorStack);
                    ErrorCode error = new ErrorCode(String.valueOf(609), String.format("配置项%s发布zk失败", new_conf.getKey()));
                    throw new KDException(error, new Object[]{errorStack});
                }
            }
        }

        //发送业务级定制数据
        sendCustomData();

        // Monitor deployment failures do not abort the publish; their message is appended to the
        // returned text.
        try {
            MonitorDeployHelper monitorDeployHelper = new MonitorDeployHelper(zookeeperSender);

            monitorDeployHelper.deploy2Zk();
        } catch (KDException e) {
            log.error("deploy monitor database config error.", e);
            msg += e.getMessage();
        }

        //删除以前存在的脏数据
        removeDirtyConf(zkConfData);

        return msg;
    }

    /**
     * Gray-upgrade data is pushed first, then language data, both through the same sender.
     */
    private void sendCustomData() {
        //灰度升级的数据
        sendGrayUpgradeParam();
        //多语言信息
        sendLanguageParam();
    }

    private void sendLanguageParam() {
        LanguagePusher pusher = new LanguagePusher(zookeeperSender);
        pusher.pushAll();
    }

    /**
     * 发送灰度升级参数
     */
    private void sendGrayUpgradeParam() {
        // Each gray-upgrade step gets its own processor on the shared sender, and the steps run in
        // a fixed sequence ending with the upgrade sign.
        MainAppGroupUtil mainAppGroupUtil = new MainAppGroupUtil(zookeeperSender);
        mainAppGroupUtil.deployMainAppGroup();

        PreMainAppGroupProcessor mainAppGroupProcessor = new PreMainAppGroupProcessor(zookeeperSender);
        mainAppGroupProcessor.deployPreMainAppGroup();

        GrayStrategyProcessor grayStrategyProcessor = new GrayStrategyProcessor(zookeeperSender);
        grayStrategyProcessor.deployGrayStrategy();

        GrayingAppGroupProcessor grayingAppGroupProcessor = new GrayingAppGroupProcessor(zookeeperSender);
        grayingAppGroupProcessor.deployGrayingAppGroup();

        GrayAppUtils.deployGrayUpgradeSign(zookeeperSender);
    }

    //清除脏数据
    private void removeDirtyConf(List<Pair<String, String>> zkConfData) {
        // Each leftover node is deleted unless its key ends with a custom key. For example,
        // "/x/common/prop" is kept because of "common/prop". The first failed delete aborts with
        // code 609, so later nodes stay in place.
        for (Pair<String, String> oldConf : zkConfData) {

            try {
                String key = oldConf.getKey();
                if (customKeys.stream().noneMatch(key::endsWith)) {
                    zookeeperSender.delete(oldConf.getKey());
                }
            } catch (Exception e) {
                String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
                log.error(errorStack);
                ErrorCode error = new ErrorCode(String.valueOf(609), String.format("清除zk中配置项%s失败", oldConf.getKey()));
                throw new KDException(error, new Object[]{errorStack});
            }
        }

    }

    /**
     * Combines the gray-upgrade deploy keys, the fixed custom names, tenant custom parameter keys
     * and DEFAULT_PATHS into one suffix set.
     */
    private Set<String> setCustomKeys() {
        Set<String> res = new HashSet<>(Arrays.asList(GrayAppUtils.DEPLOY_KEYS));
        res.add("preMainAppGroup");
        res.add("grayingAppGroup");
        res.add("grayingGroupWithAccount");
        res.add("i18n.language");
        if (CollectionUtils.isNotEmpty(tenantIds)) {
            res.addAll(loadTenantCusParams());
        }
        res.addAll(DEFAULT_PATHS);
        return res;
    }

    /**
     * Builds one suffix per entry row as billno + "_" + key, so billno "T1" with key "k" yields
     * "T1_k". A null or empty result gives an empty set.
     */
    private Set<String> loadTenantCusParams() {
        DynamicObject[] confObj = TenantService.loadTenantConf(tenantIds);
        if (Objects.isNull(confObj) || confObj.length == 0) {
            return new HashSet<>(0);
        }
        Set<String> res = new HashSet<>();
        for (DynamicObject object : confObj) {
            String num = object.getString("billno");
            Set<String> collect = object.getDynamicObjectCollection("entryentity1").stream()
                    .map(o -> num + "_" + o.getString("key")).collect(Collectors.toSet());
            res.addAll(collect);
        }
        return res;
    }

    /**
     * Duplicate ids collapse in the set. A missing or non-numeric "tenantid" makes Long.parseLong
     * throw, which fails construction.
     */
    private Set<Long> filterTenantIds() {
        return this.tenantsInfo.stream().map(o -> ((JSONObject) o).getString("tenantid")).map(Long::parseLong)
                .collect(Collectors.toSet());
    }

}
