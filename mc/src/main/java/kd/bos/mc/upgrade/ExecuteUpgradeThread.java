/*
 * Runs one upgrade of an environment on its own thread. It first decides which steps apply from
 * the step configuration, the patch contents and the kind of environment, and builds a JSON status
 * log that lists those steps. It saves that log and counts down the latch so the triggering thread
 * can go on, then runs the steps in a fixed order. Each step goes through preProcess and then
 * updateProcessStatus, which share process_obj, start_time and the status JSON; a failure in most
 * steps returns at once. The finally block releases the distributed lock, unlocks the
 * cloud-platform cluster if it was locked, records first versions when nothing failed and may post
 * a data report.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.log.LoggerBuilder;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.gray.GrayVersionService;
import kd.bos.mc.upgrade.gray.GrayingAppGroupProcessor;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.ConfigUpdater;
import kd.bos.mc.utils.DataReportPoster;
import kd.bos.mc.utils.DataReportUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;

/**
 * 执行升级的线程
 */
public class ExecuteUpgradeThread implements Runnable {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(ExecuteUpgradeThread.class);

    /**
     * 升级锁
     */
    private DLock lock;
    /**
     * run counts this down once the status log save has been attempted, or when it exits early
     * because there are no steps or the status log could not be built; after that the steps keep
     * running while the waiting thread proceeds.
     */
    private CountDownLatch cdWait;

    private Environment environment;

    private PatchInfo patchInfo;

    private Long envId;

    /**
     * When true, this run resumes after the management center restarted itself. The appstore and
     * static resource steps are then disabled, which also disables every restart step, and a
     * non-null statusLogs is reused instead of building a new log.
     */
    private boolean isAfterRestart;

    /**
     * Previously saved status JSON; initStatusLog adopts it as status whenever it is non-null.
     */
    private JSONObject statusLogs;

    /**
     * 升级步骤的执行配置, key 为步骤编码
     */
    private Map<String, String> executeUnitMap;

    // 升级状态
    private JSONObject status;

    // 开始升级时间,用时间戳表示
    private Long startTimestamp = null;

    // 本次升级id
    private Long updateId;

    // 所有需要执行的升级过程，过滤无效过程后的结果
    private JSONArray allProcess = new JSONArray();

    // 升级详情（保存status的详情）
    private DynamicObject updateStatus;

    // 金蝶云平台锁定集群参数
    private HashMap<String, KdCloudOperationInfo> kdcloudOperations;

    /**
     * Start time of the step now running, set by preProcess and used by updateProcessStatus to
     * compute consumingTime. A non-null value together with process_obj tells the catch block in
     * run that a step had begun.
     */
    private Long start_time = null;

    /**
     * JSON object of the step now running; updateProcessStatus writes into it, so preProcess must
     * run for a step before its outcome is recorded.
     */
    private JSONObject process_obj = null;

    /**
     * Set by any failed updateProcessStatus and never cleared; it chooses the operation log text
     * and decides whether firstRecord runs in the finally block.
     */
    private boolean hasProcessFailed = false;

    //默认1小时,单位：秒
    private int maxLockTime = 60 * 60;

    /**
     * True only between a successful cluster lock and a successful unlock; if still true when run
     * ends, the finally block logs that the platform will unlock after maxLockTime.
     */
    private boolean isNeedUnlock = false;

    private UpgradeParam upgradeParam;

    // 统计用户升级状态的sender
    private UpgradeStateSender upgradeStateSender;
    /**
     * Built in the constructor from the environment, update id and patch version; its config list
     * gates the config refresh step, and its run() is that step.
     */
    private ConfigUpdater configUpdater;

    // 轻量化判断
    private boolean isLightDev = CommonUtils.isLightWeightDeploy();

    /**
     * Copies the parameters into fields and prepares the upgrade status record. It must finish
     * before run, because run reads kdcloudOperations, updateStatus, configUpdater and
     * startTimestamp.
     */
    public ExecuteUpgradeThread(UpgradeParam upgradeParam, DLock lock, CountDownLatch cdWait, Long updateId, boolean isAfterRestart, JSONObject statusLogs) {
        this.upgradeParam = upgradeParam;
        this.lock = lock;
        this.cdWait = cdWait;
        this.patchInfo = upgradeParam.getPatchInfo();
        this.environment = upgradeParam.getEnvironment();
        this.envId = upgradeParam.getEnvId();
        this.isAfterRestart = isAfterRestart;
        this.statusLogs = statusLogs;
        this.executeUnitMap = upgradeParam.getExecSteps();
        this.status = new JSONObject();
        TimeZone tz = TimeZone.getTimeZone("GMT+8");
        // TimeZone.setDefault changes the default zone for the whole JVM, not only this thread.
        // The timestamp taken next is epoch milliseconds and does not depend on the zone.
        TimeZone.setDefault(tz);
        this.startTimestamp = Calendar.getInstance().getTime().getTime();
        this.updateId = updateId;
        // 查出需要依次锁定的集群
        if (environment.getIsusekdcloud()) {
            this.kdcloudOperations = KdCloudOperationService.getKdCloudOperationService().loadKdCloudOperationsInfo(environment);
        }
        // 获取或者新建升级详情
        if (isAfterRestart && statusLogs != null) {
            this.updateStatus = BusinessDataServiceHelper.loadSingle(this.updateId, "mc_upgrade_status");
        } else {
            this.updateStatus = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_status");
            this.updateStatus.set("id", this.updateId);
        }
        // 统计用户升级状态的sender
        if (!isMCEnv()) {
            upgradeStateSender = new UpgradeStateSender(envId);
        }
        // These are set on both new and loaded records, so on a resumed run createtime is replaced
        // by this construction's time.
        this.updateStatus.set("envid", environment.getId());
        this.updateStatus.set("createtime", new Date(startTimestamp));

        configUpdater = new ConfigUpdater(envId, updateId, patchInfo.getVer());
    }

    //执行附件升级
    private boolean isExecAppstoreUpdate() {
        // Requires the appstore step to be enabled, a non-empty jar zip list and a run that is not
        // resuming after a restart. The hot swap and all three restart predicates depend on this
        // result.
        boolean sysIsUpgradeAppstore = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.appstore"));
        return sysIsUpgradeAppstore && CollectionUtils.isNotEmpty(patchInfo.getJarZips()) && !isAfterRestart;
    }

    //执行jar文件热替换
    private boolean isExecJarHotSwap() {
        // Hot swap needs the appstore update, is never done when the ISV is "kingdee", and needs
        // its own step flag plus an appstore machine URL starting with "http", which also matches
        // https URLs.
        if (!isExecAppstoreUpdate()) {
            return false;
        }
        if ("kingdee".equals(patchInfo.getIsv())) {
            return false;
        }
        boolean isNeed = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.jarhotswap"));
        boolean isValidAppStoreUrl = environment.getAppstore_machine_url().startsWith("http");
        return isNeed && isValidAppStoreUrl;
    }

    //执行静态资源升级
    private boolean isExecStaticRsUpdate() {
        boolean sysIsUpgradeStaticResource = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.staticresource"));
        return sysIsUpgradeStaticResource && MapUtils.isNotEmpty(patchInfo.getStaticRs()) && !isAfterRestart;
    }

    // 执行重启环境
    private boolean isExecEnvRestart() {
        // The three restart predicates share the clusterrestart flag. This one applies to
        // cloud-platform environments and uses the platform to restart; the tip restart below
        // needs the opposite platform flag, so at most one of the two is chosen.
        boolean sysIsUpgradeClusterRestart = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.clusterrestart"));
        return sysIsUpgradeClusterRestart && upgradeParam.isRestartEnv() && environment.getIsusekdcloud() && isExecAppstoreUpdate();
    }

    // 执行提示重启
    private boolean isExecTipRestart() {
        boolean sysIsUpgradeClusterRestart = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.clusterrestart"));
        // For environments outside the cloud platform, only if the upgrade was not started through
        // the API, the deployment is not lightweight and the environment is not the management
        // center itself.
        return sysIsUpgradeClusterRestart && upgradeParam.isRestartEnv() && !environment.getIsusekdcloud() && isExecAppstoreUpdate()
                && !isMCEnv() && !upgradeParam.isFromApi() && !this.isLightDev;
    }

    // 执行自发布重启
    private boolean isExecSelfRestart() {
        boolean sysIsUpgradeClusterRestart = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.clusterrestart"));
        // Only for the management center's own environment with a DC package. The meta and
        // pre-installed data predicates both require a non-management-center environment, so here
        // only isExecDCUpdate can make the last clause true. It is skipped once FlowControl
        // records a completed self restart.
        return sysIsUpgradeClusterRestart && !this.isLightDev
                && isExecAppstoreUpdate() && isMCEnv() && !upgradeParam.isFromApi() && !FlowControl.isIsCompleteSelfRestart() && !isAfterRestart
                && (isExecDCUpdate() || isExecMetaSchemaUpdate() || isExecPreInsDataUpdate());
    }

    // 执行DC升级, 可能是发完整dc包, 也可能是拆开发dc中的元数据和基础数据
    private boolean isExecDCUpdate() {
        // Base condition for all three DC variants: the datacenter step is enabled and the patch
        // carries dms.
        boolean sysIsUpgradeDatacenter = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.datacenter"));
        return sysIsUpgradeDatacenter && CollectionUtils.isNotEmpty(patchInfo.getDms());
    }

    // 执行DC元数据升级
    private boolean isExecMetaSchemaUpdate() {
        UpgradeModel upgradeModel = upgradeParam.getUpgradeModel();
        // Split mode only, meaning outside the management center and with
        // UpgradeUtil.isSplitDCUpdate true. With model ALL both split steps run; with META only
        // this one does.
        return isExecDCUpdate() && (upgradeModel == UpgradeModel.ALL || upgradeModel == UpgradeModel.META)
                && !isMCEnv() && UpgradeUtil.isSplitDCUpdate(envId);
    }

    // 执行预置基础数据升级
    private boolean isExecPreInsDataUpdate() {
        UpgradeModel upgradeModel = upgradeParam.getUpgradeModel();
        return isExecDCUpdate() && (upgradeModel == UpgradeModel.ALL || upgradeModel == UpgradeModel.PRE_INS_DATA)
                && !isMCEnv() && UpgradeUtil.isSplitDCUpdate(envId);
    }

    // 是否执行在DC升级重建服务
    private boolean isExecDispatchAfterDCUpdateAPI() {
        // Because isRebuildStep already includes isRebuildMeta, the result depends only on the
        // metadata flag, the rebuild-disabled setting and the environment not being the management
        // center; whether a DC step runs does not change it.
        boolean isRebuildMeta = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.metadata"));
        boolean isRebuildStep = isExecMetaSchemaUpdate() || isExecStandardDCUpdate() || isRebuildMeta;
        return isRebuildStep && isRebuildMeta && !UpgradeUtil.isDisableRebuild(envId) && !isMCEnv();
    }

    // 执行DC升级不再执行拆包升级
    private boolean isExecStandardDCUpdate() {
        // Chosen where the split conditions fail. The management center always takes the full
        // package; other environments take it only when split update is off. Example: a non-MC
        // split environment with model META runs the meta step and neither the pre-installed data
        // step nor this one.
        return isExecDCUpdate() && (isMCEnv() || !UpgradeUtil.isSplitDCUpdate(envId));
    }

    // 是否执行配置刷新
    private boolean isExecCommonConfUpdate() {
        boolean isExecCommonConfUpdate = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.commonconf"));
        // Config refresh applies only to the management center, with its step enabled and a
        // non-null config list from configUpdater.
        return isMCEnv() && isExecCommonConfUpdate && Objects.nonNull(configUpdater.getConfigList());
    }

    private boolean isMCEnv() {
        // Compares by equals, so a null envId simply yields false here.
        return Constants.MC_SELF_ENV_ID.equals(envId);
    }

    /**
     * Mirrors getSrcVersion but returns display names. Per product number it keeps the display
     * name of the data center whose version Tools.compareVersion ranks lowest. A candidate
     * replaces the kept entry only when compareVersion(kept, candidate) is positive, so on a tie
     * the first data center seen wins.
     */
    private Map<String, String> getSrcDisplayName(List<DataCenter> dataCenters) {
        Map<String, String> res = new HashMap<>();
        Map<String, String> minVer = new HashMap<>();
        for (DataCenter dataCenter : dataCenters) {
            Map<String, String> versions = dataCenter.getVersions();
            for (Map.Entry<String, String> entry : versions.entrySet()) {
                // On first sight of a product both maps are seeded from this data center;
                // comparing the seeded value with itself then never replaces it.
                minVer.putIfAbsent(entry.getKey(), entry.getValue());
                res.putIfAbsent(entry.getKey(), dataCenter.getDisplayName().get(entry.getKey()));
                if (Tools.compareVersion(minVer.get(entry.getKey()), entry.getValue()) > 0) {
                    minVer.put(entry.getKey(), entry.getValue());
                    res.put(entry.getKey(), dataCenter.getDisplayName().get(entry.getKey()));
                }
            }
        }
        return res;
    }

    /**
     * Per product number, keeps the version Tools.compareVersion ranks lowest across all data
     * centers. A later value replaces the kept one when compareVersion(kept, later) is positive.
     */
    private Map<String, String> getSrcVersion(List<DataCenter> dataCenters) {
        Map<String, String> res = new HashMap<>();
        for (DataCenter dataCenter : dataCenters) {
            Map<String, String> versions = dataCenter.getVersions();
            for (Map.Entry<String, String> entry : versions.entrySet()) {
                res.putIfAbsent(entry.getKey(), entry.getValue());
                if (Tools.compareVersion(res.get(entry.getKey()), entry.getValue()) > 0) {
                    res.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return res;
    }

    // 初始化升级状态中的产品版本
    private void initStatusLogProductVer() {
        // Builds parallel lists, one entry per patch product, all appended in the same iteration
        // so position i in each joined string refers to the same product. Example: products A
        // (target 2.0) and B (target 3.0) with data centers reporting only A at 1.5 give
        // srcVersion "1.5|unknown" and dstVersion "2.0|3.0".
        List<String> srcVersions = new ArrayList<String>();
        List<String> desVersions = new ArrayList<String>();
        List<String> srcDisplayName = new ArrayList<String>();
        List<String> dstDisplayName = new ArrayList<String>();
        List<String> products = new ArrayList<String>();
        List<String> productNumbers = new ArrayList<String>();
        Map<String, String> productVersions = getSrcVersion(patchInfo.getDataCenters());
        Map<String, String> productDisplayName = getSrcDisplayName(patchInfo.getDataCenters());
        patchInfo.getProductInfo().forEach((key, productInfo) -> {
            desVersions.add(productInfo.getVersion());
            dstDisplayName.add(productInfo.getDisplayName());
            products.add(productInfo.getName());
            productNumbers.add(productInfo.getNumber());

            // Map keys are unique, so this set has at most one element and each product adds
            // exactly one source version, keeping the lists aligned.
            Set<String> numbers = productVersions
                    .keySet()
                    .stream()
                    .filter(number -> productInfo.getNumber().equals(number))
                    .collect(Collectors.toSet());
            if (numbers.isEmpty()) {
                srcVersions.add("unknown");
            } else {
                numbers.forEach(number -> srcVersions.add(productVersions.get(number)));
            }

            Set<String> collect = productDisplayName
                    .keySet()
                    .stream()
                    .filter(number -> productInfo.getNumber().equals(number))
                    .collect(Collectors.toSet());
            if (!collect.isEmpty()) {
                collect.forEach(number -> {
                    srcDisplayName.add(productDisplayName.get(number));
                });
            } else {
                srcDisplayName.add("unknown");
            }
        });

        String srcVersionStr = String.join("|", srcVersions);
        String dstVersionStr = String.join("|", desVersions);
        String productsNameStr = String.join("|", products);

        // The management center's source version comes from MCVersionUtils rather than from data
        // center versions; the display source version below is replaced the same way.
        if (isMCEnv()) {
            srcVersionStr = MCVersionUtils.getMcVersion();
        }

        status.put("srcVersion", srcVersionStr);
        status.put("dstVersion", dstVersionStr);
        status.put("displaySrcVersion", isMCEnv() ? MCVersionUtils.getMcVersion() : String.join("|", srcDisplayName));
        status.put("displayDstVersion", String.join("|", dstDisplayName));
        status.put("products", productsNameStr);
        status.put("productNumbers", String.join("|", productNumbers));
    }

    // 初始化升级状态中的数据中心id
    private void initStatusLogDCIds() {
        // With no data centers the "dcIds" key is never written and no dm log rows are created.
        List<DataCenter> dcs = patchInfo.getDataCenters();
        if (Objects.isNull(dcs) || dcs.isEmpty()) {
            return;
        }

        List<Long> datacenterIds = dcs.stream().map(DataCenter::getCenterId).collect(Collectors.toList());
        status.put("dcIds", datacenterIds);

        // An envId of 0 stops after recording the ids, so no mc_update_dm_log rows are written for
        // it.
        if (envId == 0L) {
            return;
        }
        initStatusLogDms(datacenterIds);
    }

    /**
     * 按数据中心和产品初始化 dm 升级日志记录(mc_update_dm_log)
     *
     * @param datacenterIds 数据中心id列表
     */
    private void initStatusLogDms(List<Long> datacenterIds) {
        // Writes one mc_update_dm_log row per data center and product pair, carrying the target
        // version, in a single batch save. Example: 2 data centers and 3 products give 6 rows.
        if (datacenterIds == null || datacenterIds.isEmpty()) {
            return;
        }

        List<DynamicObject> dmLogs = new ArrayList<>();
        for (long datacenterId : datacenterIds) {
            for (Map.Entry<String, ProductInfo> entry : patchInfo.getProductInfo().entrySet()) {
                ProductInfo productInfo = entry.getValue();
                DynamicObject dmLog = BusinessDataServiceHelper.newDynamicObject("mc_update_dm_log");
                dmLog.set("updateid", updateId);
                dmLog.set("product", productInfo.getNumber());
                dmLog.set("createtime", new Date(startTimestamp));
                dmLog.set("datacenterid", datacenterId);
                dmLog.set("version", productInfo.getVersion());
                dmLogs.add(dmLog);
            }
        }


        if (!dmLogs.isEmpty()) {
            SaveServiceHelper.save(dmLogs.toArray(new DynamicObject[]{}));
        }
    }

    // 初始化状态日志
    private void initStatusLog(int segCount) {
        // A resumed run adopts the saved log as-is. The step objects just built by run then are
        // not the ones inside its "info" array, but step progress still reaches storage because
        // UpdateService addresses steps by process code.
        if (Objects.nonNull(statusLogs)) {
            status = statusLogs;
            // 重启后沿用已有的状态日志, 并修正自身重启步骤的状态
            repairSelfRestartState();
            return;
        }
        initStatusLogProductVer();
        initStatusLogDCIds();

        status.put("process", 0);
        // "info" holds a reference to allProcess, so later changes to the step objects in
        // preProcess and updateProcessStatus show up in this JSON.
        status.put("info", allProcess);
        status.put("stat", "updating");
        status.put("updateId", updateId);
        status.put("startTime", startTimestamp);
        status.put("consumingTimeTotal", 0);
        status.put("envName", environment.getName());
        status.put("envNum", environment.getEnvNumber());
        status.put("isv", patchInfo.getIsv());
        status.put("isStandard", patchInfo.isStandard());
        // Integer division, so the floor changes nothing and the remainder is dropped. Example: 3
        // steps give 33 each, 7 steps give 14 each. run returns before this when segCount is 0, so
        // division by zero cannot occur here.
        status.put("eachSegProgress", Math.round(Math.floor(100 / segCount)));
        String xmlPath = patchInfo.getXmlPath();
        if (StringUtils.isNotEmpty(xmlPath)) {
            status.put("xmlPath", xmlPath);
        }

        status.put("sep", patchInfo.isSep());
    }

    /**
     * Restores the original start time so the total consuming time covers the period before the
     * restart, and marks the self restart step successful with its time measured from its saved
     * processStartTime to now. Any exception, such as a missing field, is logged and ignored, and
     * the run continues with whatever changes were already made.
     */
    private void repairSelfRestartState() {
        try {
            // 恢复升级开始时间
            this.startTimestamp = status.getLong("startTime");
            // 将自身重启步骤标记为成功
            JSONArray info = status.getJSONArray("info");
            for (Object item : info) {
                JSONObject seg = (JSONObject) item;
                if (ProcessCode.SELF_RESTART.getProcessCode().equals(seg.getString("processCode"))) {
                    Long processStartTime = seg.getLong("processStartTime");
                    seg.put("status", UpgradeStatus.SUCCESS.getStatus());
                    seg.put("consumingTime", new Date().getTime() - processStartTime);
                }
            }
        } catch (Exception e) {
            LOGGER.error("repair self restart state error.", e);
        }
    }

    @Override
    public void run() {
        JSONObject appstoreUpdate = null;
        JSONObject jarHotSwap = null;
        JSONObject staticResourse = null;
        JSONObject envRestart = null;
        JSONObject tipRestart = null;
        JSONObject tipSelfRestart = null;
        JSONObject metaSchemaUpdate = null;
        JSONObject preInsDataUpdate = null;
        JSONObject standardDCUpdate = null;
        JSONObject afterDCUpgrade = null;
        JSONObject commonConfUpdate = null;
        /*默认解锁步骤*/
        JSONObject unlockJSON = new JSONObject();

        // 判断执行步骤
        boolean execAppStoreUpdate = isExecAppstoreUpdate();
        boolean execJarHotSwap = isExecJarHotSwap();
        boolean execStaticRsUpdate = isExecStaticRsUpdate();
        boolean execEnvRestart = isExecEnvRestart();
        boolean execTipRestart = isExecTipRestart();
        boolean execMetaSchemaUpdate = isExecMetaSchemaUpdate();
        boolean execPreInsDataUpdate = isExecPreInsDataUpdate();
        boolean execStandardDCUpdate = isExecStandardDCUpdate();
        boolean execSelfRestart = isExecSelfRestart();
        boolean needDispatchAfterDCUpgrade = isExecDispatchAfterDCUpdateAPI();
        boolean execCommonConfUpdate = isExecCommonConfUpdate();

        //计算有效升级步骤，初始化所有需要执行升级的信息
        int segCount = 0;
        if (execAppStoreUpdate) {
            appstoreUpdate = new JSONObject();
            processInit(appstoreUpdate, ProcessCode.APPSTORE_UPDATE, 5);
            segCount++;
        }
        if (execJarHotSwap) {
            jarHotSwap = new JSONObject();
            processInit(jarHotSwap, ProcessCode.JAR_HOT_SWAP, 5);
            segCount++;
        }
        if (execStaticRsUpdate) {
            staticResourse = new JSONObject();
            processInit(staticResourse, ProcessCode.STATIC_RESOURCE, 10);
            segCount++;
        }
        if (execEnvRestart) {
            envRestart = new JSONObject();
            processInit(envRestart, ProcessCode.APPS_RESTART, 15);
            segCount++;
        }
        if (execTipRestart) {
            tipRestart = new JSONObject();
            processInit(tipRestart, ProcessCode.TIPS_RESTART, 15);
            segCount++;
        }
        if (execSelfRestart) {
            tipSelfRestart = new JSONObject();
            processInit(tipSelfRestart, ProcessCode.SELF_RESTART, 15);
            segCount++;
        }
        if (execMetaSchemaUpdate) {
            metaSchemaUpdate = new JSONObject();
            processInit(metaSchemaUpdate, ProcessCode.METE_SCHEMA_UPDATE, 70);
            segCount++;
        }
        if (execPreInsDataUpdate) {
            preInsDataUpdate = new JSONObject();
            processInit(preInsDataUpdate, ProcessCode.PRE_INS_DATA_UPDATE, 90);
            segCount++;
        }
        if (execStandardDCUpdate) {
            standardDCUpdate = new JSONObject();
            processInit(standardDCUpdate, ProcessCode.DATACNETER_UPDATE, 90);
            segCount++;
        }
        if (needDispatchAfterDCUpgrade) {
            afterDCUpgrade = new JSONObject();
            processInit(afterDCUpgrade, ProcessCode.AFTER_DC_UPDATE, 100);
            segCount++;
        }
        if (execCommonConfUpdate) {
            commonConfUpdate = new JSONObject();
            processInit(commonConfUpdate, ProcessCode.COMMON_CONF_UPDATE, 10);
            segCount++;
        }

        // 如果没有有效步骤，则直接结束
        if (segCount == 0) {
            // With nothing to do, no status log is created; the lock and the latch are released
            // directly.
            LOGGER.info("当前无升级步骤，取消升级");
            if (Objects.nonNull(lock)) {
                lock.unlock();
            }
            cdWait.countDown();
            return;
        }

        //构建状态日志
        try {
            initStatusLog(segCount);
        } catch (Exception e) {
            LOGGER.error("init status log error.", e);
            if (Objects.nonNull(lock)) {
                lock.unlock();
            }
            cdWait.countDown();
            return;
        }
        // 保存升级状态日志
        try {
            updateStatus.set("statuslog", status.toJSONString());
            updateStatus.set("type", upgradeParam.getUpgradeType());
            UpdateService.saveUpgradeStatus(this.updateStatus);
        } catch (Exception e) {
            LOGGER.error("升级日志保存失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // 唤醒主线程
            cdWait.countDown();
            LOGGER.info("唤醒升级触发线程...");
        }

        try {
            // 开始分步骤执行任务

            // 执行升级附件
            if (execAppStoreUpdate) {
                // Pattern shared by the steps: preProcess marks the step as running, a failure
                // closes the upgrade as failed and returns, and success stops the upgrade only
                // when the pre-decrement brings segCount to 0.
                preProcess(appstoreUpdate);
                if (!FlowControl
                        .getFlowControl()
                        .appstoreUpdate(
                                environment,
                                patchInfo.getJarZips(),
                                patchInfo.getRemoveItems(),
                                updateId
                        )) {
                    updateProcessStatus(false, true);
                    return;
                }
                updateProcessStatus(true, --segCount == 0);
            }

            // 执行jar 文件热替换:如果存在的话
            if (execJarHotSwap) {
                preProcess(jarHotSwap);
                // The hot swap reads the appstore URL from the patch's own environment object and
                // passes the patch's data centers and jar zips.
                if (!FlowControl
                        .getFlowControl()
                        .jarHotSwap(
                                patchInfo.getEnvironment().getAppstore_machine_url(),
                                patchInfo.getDataCenters(),
                                patchInfo.getJarZips(),
                                new UpgradeLoggerHelper(envId, updateId, ProcessCode.JAR_HOT_SWAP)
                        )) {
                    updateProcessStatus(false, true);
                    return;
                }
                updateProcessStatus(true, --segCount == 0);
            }

            // 静态资源升级
            if (execStaticRsUpdate) {
                preProcess(staticResourse);
                UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.STATIC_RESOURCE);
                if (!FlowControl
                        .getFlowControl()
                        .staticRsUpdate(patchInfo.getStaticRs(), environment, loggerHelper)) {
                    updateProcessStatus(false, true);
                    return;
                }
                updateProcessStatus(true, --segCount == 0);
            }

            // 环境重启
            if (execEnvRestart) {
                preProcess(envRestart);
                //金蝶云平台通过接口进行重启
                if (!FlowControl.getFlowControl().envRestart(patchInfo.getJarZips(), environment, kdcloudOperations,
                        patchInfo.getDataCenters().get(0), new UpgradeLoggerHelper(envId, updateId, ProcessCode.APPS_RESTART))) {
                    updateProcessStatus(false, true);
                    return;
                }
                updateProcessStatus(true, --segCount == 0);
            }

            // 提示重启
            if (execTipRestart) {
                preProcess(tipRestart);
                // Polls every 4 seconds until FlowControl reports a restart. This step is never
                // recorded as failed here; it finishes only through the success branch.
                while (true) {
                    UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.TIPS_RESTART);
                    boolean isRestart = FlowControl.getFlowControl().tipRestart(environment, loggerHelper);
                    if (isRestart) {
                        updateProcessStatus(true, --segCount == 0);
                        break;
                    } else {
                        LOGGER.info("wait for restart");
                        Thread.sleep(4000);
                    }
                }
            }

            // 自发布重启
            LOGGER.info(String.format("need_selfRestart：%s", execSelfRestart));
            if (execSelfRestart) {
                boolean isRestart = false;
                preProcess(tipSelfRestart);
                // Sleeps before each check, so there are at least 4 seconds between the start of
                // the step and its success.
                while (!isRestart) {
                    LOGGER.info("wait for restart");
                    Thread.sleep(4000);
                    UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.SELF_RESTART);
                    isRestart = FlowControl.getFlowControl().selfRestart(loggerHelper);
                }
                updateProcessStatus(true, --segCount == 0);
            }

            // 执行DC升级
            boolean preInsDataSuccess = false;
            boolean dcUpdateSuccess = false;
            // True only for the management center's environment when MCVersionUtils reports that
            // the patch's DM version needs no update; a skipped DC step is recorded as SKIP and
            // does not lock the cluster.
            boolean skipDcUpdating4MC = isMCEnv() && MCVersionUtils.skipUpdating(patchInfo.getDmVersion(), MCVersionUtils.getDmVersion());
            if (execMetaSchemaUpdate) {

                // The finally block passes the last DC step reached to unlockCluster and
                // logSomething.
                unlockJSON = metaSchemaUpdate;
                preProcess(metaSchemaUpdate);
                boolean isContinue = true;

                // 管理中心自身环境且版本无需升级时跳过
                if (skipDcUpdating4MC) {
                    isContinue = false;
                    updateProcessStatus(true, --segCount == 0, true);
                }

                if (isContinue) {
                    // 加集群锁
                    lockCluster(metaSchemaUpdate);
                    // Unlike the earlier steps, segCount is decremented before the work, so the
                    // later (segCount == 0) check tells whether this was the last planned step.
                    --segCount;
                    // 初始化 dm log 记录
                    initDmLog(updateId, patchInfo.getDms(), ProcessCode.METE_SCHEMA_UPDATE.getProcessCode());

                    // 构建Param
                    DCUpgradeParam dcUpgradeParam = upgradeParam.genDcUpgradeParam(updateId);
                    dcUpgradeParam.setUpgradeModel(UpgradeModel.META);

                    // 执行升级
                    UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.METE_SCHEMA_UPDATE);
                    boolean schemaSuccess = FlowControl.getFlowControl().datacenterUpdate(dcUpgradeParam, loggerHelper);
                    if (!schemaSuccess) {
                        // On failure the warning flag has no effect, because updateProcessStatus
                        // tests success before warning; the step is recorded FAILED and the
                        // upgrade is closed.
                        updateProcessStatus(schemaSuccess,
                                UpgradeUtil.hasWarningStatus(updateId), true, false);
                        return;
                    }
                    // A successful step is recorded as WARNING instead of SUCCESS when
                    // UpgradeUtil.hasWarningStatus finds warnings for this update.
                    updateProcessStatus(schemaSuccess,
                            UpgradeUtil.hasWarningStatus(updateId), (segCount == 0), false);
                }
            }

            if (execPreInsDataUpdate) {

                unlockJSON = preInsDataUpdate;
                preProcess(preInsDataUpdate);
                boolean isContinue = true;

                // 管理中心自身环境且版本无需升级时跳过
                if (skipDcUpdating4MC) {
                    isContinue = false;
                    updateProcessStatus(true, --segCount == 0, true);
                }

                if (isContinue) {
                    // 加集群锁
                    lockCluster(preInsDataUpdate);
                    --segCount;
                    // 初始化 dm log 记录
                    initDmLog(updateId, patchInfo.getDms(), ProcessCode.PRE_INS_DATA_UPDATE.getProcessCode());

                    // 构建Param
                    DCUpgradeParam dcUpgradeParam = upgradeParam.genDcUpgradeParam(updateId);
                    dcUpgradeParam.setUpgradeModel(UpgradeModel.PRE_INS_DATA);

                    // 执行升级
                    UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.PRE_INS_DATA_UPDATE);
                    preInsDataSuccess = FlowControl.getFlowControl().datacenterUpdate(dcUpgradeParam, loggerHelper);
                    if (!preInsDataSuccess) {
                        updateProcessStatus(preInsDataSuccess,
                                UpgradeUtil.hasWarningStatus(updateId), true, false);
                        return;
                    }
                    updateProcessStatus(preInsDataSuccess,
                            UpgradeUtil.hasWarningStatus(updateId), (segCount == 0), false);
                }
            }

            // 执行标准 DC 包升级
            if (execStandardDCUpdate) {

                // 统计用户升级状态的sender
                if (!isMCEnv() && upgradeStateSender != null) {
                    // startUpdate is called only for the full DC package, while endUpdate in the
                    // finally block runs for every non-MC run that has a sender.
                    upgradeStateSender.startUpdate();
                }

                unlockJSON = standardDCUpdate;
                // 升级流程
                preProcess(standardDCUpdate);
                boolean isContinue = true;

                // 管理中心自身环境且版本无需升级时跳过
                if (skipDcUpdating4MC) {
                    isContinue = false;
                    updateProcessStatus(true, --segCount == 0, true);
                }

                if (isContinue) {
                    // 加集群锁
                    lockCluster(standardDCUpdate);
                    --segCount;
                    // 初始化 dm log 记录
                    initDmLog(updateId, patchInfo.getDms(), ProcessCode.DATACNETER_UPDATE.getProcessCode());

                    // 构建Param
                    DCUpgradeParam dcUpgradeParam = upgradeParam.genDcUpgradeParam(updateId);

                    // 执行升级
                    UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.DATACNETER_UPDATE);
                    dcUpdateSuccess = FlowControl.getFlowControl().datacenterUpdate(dcUpgradeParam, loggerHelper);
                    if (!dcUpdateSuccess) {
                        updateProcessStatus(dcUpdateSuccess,
                                UpgradeUtil.hasWarningStatus(updateId), true, false);
                        return;
                    }

                    // 保存灰度相关信息
                    if (upgradeParam.isGrayUpgrade()) {
                        // 先保存灰度版本
                        try {
                            // The upgrade DC value is a comma-separated list of data center ids,
                            // and it is split here to look up display names with tenant prefixes.
                            String displayDatacenters = DataCenterService.getDataCenterNameWithTenantPrefix(Arrays.asList(upgradeParam.getUpgradeDc().split(",")));
                            GrayVersionService.saveGrayVersion(envId, updateId, displayDatacenters, upgradeParam.isAllAppGray(), upgradeParam.getUpgradeDc(), patchInfo.getFirstProductInfo());
                            // 向集群发灰度信号
                            GrayingAppGroupProcessor grayingAppGroupProcessor = new GrayingAppGroupProcessor(new DefaultZookeeperSender(envId));
                            grayingAppGroupProcessor.deployGrayingAppGroup();
                        } catch (Exception e) {
                            LOGGER.error("process graying info error", e);
                        }
                    }
                    updateProcessStatus(dcUpdateSuccess,
                            UpgradeUtil.hasWarningStatus(updateId), (segCount == 0), false);

                    // MC环境重新刷新权限
                    if (isMCEnv()) {
                        UserUtils.refreshPermSignal();
                    }
                }
            }

            // 执行DC升级服务重建
            if (needDispatchAfterDCUpgrade) {
                preProcess(afterDCUpgrade);
                --segCount;
                // The rebuild step has no early return: a failure sets hasProcessFailed but the
                // config refresh still runs if planned.
                boolean rebuildRes = FlowControl.getFlowControl().afterDCUpgrade(upgradeParam, patchInfo, updateId, envId);
                updateProcessStatus(rebuildRes, segCount == 0);
            }

            // 配置刷新
            if (execCommonConfUpdate) {
                preProcess(commonConfUpdate);
                --segCount;
                // Same outcome rule as the rebuild step: a failed refresh is recorded without
                // returning.
                boolean commonConfUpdateRes = configUpdater.run();
                updateProcessStatus(commonConfUpdateRes, (segCount == 0));
            }

            // 升级完成后重置自重启标记
            if (isAfterRestart) {
                // Reached only when no step returned early, so the complete-restart flag is reset
                // only after a resumed run finishes the whole sequence.
                FlowControl.setIsCompleteRestart(false);
            }

            // 添加操作日志
            Tools.addLog("mc_update_choice", "升级", String.format("升级结果：%s,升级ID为%s", hasProcessFailed ? "升级失败" : "升级成功", updateId));
        } catch (Exception e) {
            LOGGER.error("upgrade main thread error.", e);
            // An unexpected exception marks the most recently started step as failed and closes
            // the upgrade; if no step had started, the status is left unchanged.
            if (process_obj != null && start_time != null) {
                updateProcessStatus(false, true);
            }
        } finally {
            // 解锁
            if (lock != null) {
                // Early exits before step execution unlocked and returned outside this try, so
                // this is the only unlock on the step path.
                lock.unlock();
            }
            try {
                unlockCluster(unlockJSON);
            } catch (Exception ex) {
                LOGGER.error(String.format("unlockCluster error：%s", ExceptionUtils.getExceptionStackTraceMessage(ex)));
            }
            // Still true only if the unlock attempt failed; the message is logged only when some
            // step had started.
            if (isNeedUnlock) {
                logSomething(unlockJSON, String.format("金蝶云平台解锁苍穹集群失败(clusterName=%s)," +
                        "最大锁定时长为%d分钟,等待自动解锁", environment.getEnvNumber(), maxLockTime / 60));
            }

            // 统计用户升级状态的sender
            if (!isMCEnv() && upgradeStateSender != null) {
                upgradeStateSender.endUpdate();
            }

            List<String> events = new ArrayList<>(8);
            events.add("tenant_set");
            events.add("dc_set");
            events.add("patch_init");
            events.add("patch_upgrade");
            // Tenants of this cluster are used both for first-version records and to decide
            // whether a data report is sent.
            List<Long> tenantIds = TenantService.getTenantIDByClusterID(envId);
            if (!hasProcessFailed) {
                // Runs whenever no step was marked failed, including when an exception happened
                // before any step began.
                firstRecord(tenantIds, patchInfo.getProductInfo());
            }
            if (!isMCEnv() && DataReportUtils.isReport(tenantIds)) {
                Long[] dcs = (Long[]) status.getJSONArray("dcIds").toArray(new Long[0]);
                DataReportPoster dataReportPoster = new DataReportPoster(events, this.envId, dcs, null, status, patchInfo, null);
                if (dataReportPoster.isAvailable()) {
                    // The report is posted asynchronously with the request context, in a task
                    // named by the update id.
                    ThreadPools.executeOnceIncludeRequestContext("DataReport-" + updateId, dataReportPoster);
                }
            }
        }
    }

    /**
     * Creates a step entry in UNKNOWN state with zero time and the given percent, and appends it
     * to allProcess; the order of calls fixes its position in "info".
     */
    private void processInit(JSONObject process, ProcessCode processCode, int percent) {
        process.put("description", processCode.getDescription());
        process.put("processCode", processCode.getProcessCode());
        process.put("status", UpgradeStatus.UNKNOWN.getStatus());
        process.put("consumingTime", 0);
        process.put("percent", percent);
        allProcess.add(process);
    }

    // 开始执行某一次步骤升级
    private void preProcess(JSONObject process) {
        // Sets start_time and process_obj, which updateProcessStatus needs, and stores UPDATING
        // with processStartTime, the same key repairSelfRestartState reads from a resumed log.
        process.put("status", UpgradeStatus.UPDATING.getStatus());
        start_time = new Date().getTime();
        process_obj = process;

        // 更新记录步骤状态
        JSONObject processParams = new JSONObject();
        processParams.put("status", UpgradeStatus.UPDATING.getStatus());
        processParams.put("processStartTime", start_time);
        UpdateService.updateProcessInfo(updateId, process_obj.getString("processCode"), processParams, null);
    }

    // 升级结束
    private void updateProcessStatus(boolean isSuccess, boolean isStopUpdating) {
        // Shorthand for a finished step that was not skipped and carries no warning.
        updateProcessStatus(isSuccess, isStopUpdating, false);
    }

    /**
     * Shorthand without a warning; isSkip true records SKIP whatever isSuccess is.
     */
    private void updateProcessStatus(boolean isSuccess, boolean isStopUpdating, boolean isSkip) {
        updateProcessStatus(isSuccess, false, isStopUpdating, isSkip);
    }

    // 升级结束
    private void updateProcessStatus(boolean isSuccess, boolean isWarning, boolean isStopUpdating, boolean isSkip) {
        // 更新记录步骤状态
        UpgradeStatus processStatus;
        if (isSkip) {
            processStatus = UpgradeStatus.SKIP;
            process_obj.put("status", UpgradeStatus.SKIP.getStatus());
        } else if (isSuccess) {
            processStatus = isWarning ? UpgradeStatus.WARNING : UpgradeStatus.SUCCESS;
            process_obj.put("status", isWarning ? UpgradeStatus.WARNING.getStatus() : UpgradeStatus.SUCCESS.getStatus());
        } else {
            processStatus = UpgradeStatus.FAILED;
            process_obj.put("status", UpgradeStatus.FAILED.getStatus());
            hasProcessFailed = true;
        }
        process_obj.put("consumingTime",
                Calendar.getInstance().getTime().getTime() - start_time);
        // On a resumed run status is the saved log, so progress continues from its stored value.
        long process = Long.parseLong(status.get("process").toString());
        // eachSegProgress: 将项目进度平均分割,每完成一次升级步骤,进度增加 100/segCount
        process += Long.parseLong(status.get("eachSegProgress").toString());
        // Capped at 99 so 100 is only ever written by the closing update. Example: 3 steps at 33
        // each give 33, 66 and 99, then the final step's close stores 100.
        if (process >= 100) {
            process = 99;
        }
        status.put("process", process);

        JSONObject params = new JSONObject();
        params.put("status", processStatus.getStatus());
        params.put("consumingTime", System.currentTimeMillis() - start_time);
        UpdateService.updateProcessInfo(updateId, process_obj.getString("processCode"), params, process);
        // 是否停止升级，更新整体项目的状态
        if (isStopUpdating) {
            params.clear();
            // The overall result comes from UpgradeUtil.isAllSegSuccess for this update id, not
            // from hasProcessFailed.
            params.put("stat", UpgradeUtil.isAllSegSuccess(updateId) ? "success" : "failed");
            params.put("process", 100);
            params.put("consumingTimeTotal", System.currentTimeMillis() - startTimestamp);
            UpdateService.updateStatusLog(updateId, params);
        }
    }

    // 锁定集群
    private void lockCluster(JSONObject process) {

        // Environments off the cloud platform are never locked, so isNeedUnlock stays false and
        // kdcloudOperations, null for them, is not used.
        if (!environment.getIsusekdcloud()) {
            return;
        }

        // Lock messages are written to the restart step's log, whichever step requested the lock.
        UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.APPS_RESTART);

        try {
            // Requests a lock for maxLockTime seconds (3600, that is 60 minutes). Failure or an
            // exception only produces warnings; the caller proceeds either way.
            if (KdCloudOperationService.getKdCloudOperationService().lockCluster(kdcloudOperations, maxLockTime, loggerHelper)) {
                loggerHelper.info(String.format("金蝶云平台锁定苍穹集群成功(clusterName=%s)", environment.getEnvNumber()));
                isNeedUnlock = true;
            } else {
                loggerHelper.warn(String.format("金蝶云平台锁定苍穹集群失败(clusterName=%s),升级过程中请勿操作集群环境.", environment.getEnvNumber()));
            }
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            loggerHelper.warn(String.format("金蝶云平台锁定苍穹集群失败(clusterName=%s),升级过程中请勿操作集群环境.", environment.getEnvNumber()));
        }
    }

    //解锁集群
    private void unlockCluster(JSONObject process) {
        // Only a cluster actually locked by lockCluster is unlocked; a failed unlock leaves
        // isNeedUnlock true for the final message in run.
        if (!isNeedUnlock) {
            return;
        }

        UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.APPS_RESTART);

        try {
            if (KdCloudOperationService.getKdCloudOperationService().unlockCluster(kdcloudOperations, loggerHelper)) {
                loggerHelper.info(String.format("金蝶云平台解锁苍穹集群成功(clusterName=%s)", environment.getEnvNumber()));
                isNeedUnlock = false;
            } else {
                loggerHelper.warn(String.format("金蝶云平台解锁苍穹集群失败(clusterName=%s),最大锁定时长为%d分钟,可能需要等待自动解锁.", environment.getEnvNumber(), maxLockTime / 60));
            }
        } catch (Exception ex) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            loggerHelper.warn(String.format("金蝶云平台解锁苍穹集群失败(clusterName=%s),最大锁定时长为%d分钟,可能需要等待自动解锁.", environment.getEnvNumber(), maxLockTime / 60));
        }
    }

    private void logSomething(JSONObject process, String log) {
        // Logs to the class logger only once some step has started.
        if (Objects.isNull(process_obj)) {
            return;
        }
        LOGGER.info(log);
    }

    /**
     * 升级开始前根据数据中心信息组成dm列表, 写库(mc_datacenter_update_log)初始化升级日志信息
     *
     * @param updateId    升级Id
     * @param dcs         数据中心和各自dm信息
     * @param processCode 步骤编码
     */
    private void initDmLog(long updateId, List<Map<String, Object>> dcs, String processCode) {
        // Each map in dcs carries a DataCenter under "datacenter" and, under "dms", a list of
        // stages, each stage a list of DMs. One WAITING row with progress 0 is created per DM
        // whose URL is not empty.
        if (dcs.isEmpty()) {
            return;
        }
        for (Map<String, Object> info : dcs) {
            DataCenter dc = (DataCenter) info.get("datacenter");
            List<List<DM>> stages = (List<List<DM>>) info.get("dms");
            if (stages.isEmpty()) {
                continue;
            }

            for (List<DM> dms : stages) {
                for (DM dm : dms) {
                    String url = dm.getDmUrl();
                    if (StringUtils.isEmpty(url)) {
                        continue;
                    }
                    DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_update_log");
                    log.set("excutenumber", updateId);
                    log.set("datacenterid", dc.getCenterId());
                    log.set("state", UpgradeState.WAITING.getEnumName());
                    log.set("progress", 0);
                    log.set("scriptname", url);
                    log.set("log", "等待升级中......\n");
                    log.set("userid", 0);
                    // The process code column is filled only outside the management center.
                    if (!isMCEnv()) {
                        log.set("processcode", processCode);
                    }
                    // Rows are saved one at a time so each row's primary key exists before it is
                    // written back as the DM's log id.
                    SaveServiceHelper.save(new DynamicObject[]{log});
                    dm.setLogId(log.getPkValue().toString());
                }
            }
        }
    }

    /**
     * Writes one first-version row per tenant and product pair, with all primary keys reserved in
     * one DB.genLongIds call of exactly that size. Example: 2 tenants and 3 products reserve 6
     * ids, consumed in order through i.
     */
    private void firstRecord(List<Long> tenantIds, Map<String, ProductInfo> productInfo) {
        if (CollectionUtils.isEmpty(tenantIds) || productInfo == null || productInfo.isEmpty()) {
            return;
        }
        int size = tenantIds.size() * productInfo.size();
        List<Object[]> params = new ArrayList<>(size);
        long[] pkIds = DB.genLongIds("t_mc_upgradefirstrecord", size);
        int i = 0;
        for (long tenantId : tenantIds) {
            for (Map.Entry<String, ProductInfo> entry : productInfo.entrySet()) {
                ProductInfo value = entry.getValue();
                List<Object> param = new ArrayList<>(9);
                param.add(pkIds[i]);
                param.add(tenantId);
                String number = value.getNumber();
                param.add(number);
                param.add(value.getName());
                param.add(value.getVersion());
                param.add(TimeServiceHelper.now());
                param.add(value.getDisplayName());
                // The tenant id and product number are appended a second time after the display
                // name; VersionRecordService.saveFirstVersion defines what the nine positions map
                // to.
                param.add(tenantId);
                param.add(number);
                params.add(param.toArray());

                i++;
            }
        }
        VersionRecordService.saveFirstVersion(params);
    }
}
