/*
 * Carries the inputs of one upgrade run: cluster id, data-center ids, patch folder, product
 * number, step switches, and the patch together with the environment taken from it. Each argument
 * constructor turns the caller's partial step map into the full execSteps through
 * UpgradeUtil.getUpgradeConf for that cluster. setPatchInfo fills in the environment and the
 * Windows flag. genSepUpgradeParam builds the API variant and genGrayUpgradeParam builds the
 * gray-upgrade variant. genDcUpgradeParam creates a DCUpgradeParam from the current fields once
 * and caches it in map, so field changes made after that first call do not reach the cached
 * object.
 */
package kd.bos.mc.upgrade;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 升级所需参数
 */
public class UpgradeParam implements Serializable {

    private static final long serialVersionUID = -5537268186419783174L;

    /**
     * 成员部分
     */
    private long envId; // 环境id

    private String datacenterIds; // 数据中心ID，多个使用逗号分隔

    private String path; // 文件夹路径

    @Deprecated
    private String productNumber; // 产品的名称

    /**
     * Step switches keyed by step name with string values, such as "true" or "false"; set by
     * initSteps or setExecSteps.
     */
    private Map<String, String> execSteps;// 执行的步骤配置
    private PatchInfo patchInfo;
    /**
     * Stays ALL unless setUpgradeModel changes it, and is copied into the DCUpgradeParam when that
     * object is built.
     */
    private UpgradeModel upgradeModel = UpgradeModel.ALL;
    private boolean isFromApi = false;
    private boolean bigTablePack = false; // 是否是大表包
    private boolean isRestartEnv = true; // 是否重启环境

    // 由补丁信息构造的环境参数
    private Environment environment;
    /**
     * False until setPatchInfo, through initEnvParam, or setWindows sets it.
     */
    private boolean isWindows;
    /**
     * grayUpgrade and appGroup are volatile, so a value written by one thread is visible to any
     * other thread that reads it, such as the factory in genDcUpgradeParam.
     */
    private volatile boolean grayUpgrade; // 是否为灰度升级
    private volatile String appGroup; // 灰度升级的分组组号
    private boolean allAppGray;
    private String upgradeDc; // 灰度升级时的升级数据中心ID
    // 一键升级标识
    String upgradeType;

    /**
     * Leaves execSteps, patchInfo and environment null; the caller fills the fields through
     * setters.
     */
    public UpgradeParam() {

    }

    /**
     * Passes null steps, so getUpgradeConf builds the step map for envId with no values supplied
     * by the caller.
     */
    public UpgradeParam(long envId, String datacenterIds, String path, String productNumber) {
        this(envId, datacenterIds, path, productNumber, null);
    }

    /**
     * @param envId : 环境Id
     * @param datacenterIds : 升级的数据中心
     * @param path : 补丁包路径
     * @param productNumber : 产品id也就是产品名字
     * @param execSteps : 执行的步骤配置，比如可以设置让某个升级步骤跳过
     */
    public UpgradeParam(long envId, String datacenterIds, String path, String productNumber,
        Map<String, Object> execSteps) {
        super();
        this.envId = envId;
        this.datacenterIds = datacenterIds;
        this.path = path;
        this.productNumber = productNumber;
        // The steps are resolved for this cluster only at construction; a later setEnvId does not
        // recompute them.
        initSteps(envId, execSteps);
    }

    /**
     * 生成来自接口调用的补丁升级参数
     * @param envId 集群ID
     * @param datacenterIds 数据中心ID，多个使用逗号分隔
     * @param patchInfo 补丁信息
     * @param execSteps 执行的步骤配置
     * @return kd.bos.mc.upgrade.UpgradeParam
     */
    public static UpgradeParam genSepUpgradeParam(long envId, String datacenterIds,
        PatchInfo patchInfo, Map<String, Object> execSteps) {
        // Path and product number are null because the patch arrives through patchInfo; the result
        // is marked as coming from an API call.
        UpgradeParam upgradeParam =
            new UpgradeParam(envId, datacenterIds, null, null, execSteps);
        upgradeParam.setFromApi(true);
        upgradeParam.setPatchInfo(patchInfo);
        return upgradeParam;
    }

    public static UpgradeParam genGrayUpgradeParam(long envId, PatchInfo patchInfo) {
        // The steps come from the gray execution map, and the data centers are every enabled data
        // center of the cluster joined by commas. patchInfo must not be null, because its first
        // product is read without a check.
        Map<String, Object> steps = UpgradeUtil.grayExecuteUnitMap0();
        Set<String> enableDcIds = EnvironmentService.getEnableDcIds(envId);
        UpgradeParam upgradeParam =
            new UpgradeParam(envId, String.join(",", enableDcIds), null, null, steps);
        upgradeParam.setPatchInfo(patchInfo);
        upgradeParam.setGrayUpgrade(true);
        // 灰度组号，优先取首个产品信息中的分组，否则取补丁信息中的分组
        upgradeParam.setAppGroup(patchInfo.getFirstProductInfo().getAppGroup());
        // An empty group from the first product falls back to the group on the patch itself.
        if (StringUtils.isEmpty(upgradeParam.getAppGroup())) {
            upgradeParam.setAppGroup(patchInfo.getAppGroup());
        }
        return upgradeParam;
    }

    /**
     * Maps every key in UPGRADE_CONFIGS to "false"; Collectors.toMap throws if a key appears
     * twice.
     */
    private static Map<String, Object> getSteps() {
        return Arrays.stream(UpgradeUtil.UPGRADE_CONFIGS).collect(Collectors.toMap(k -> k, v -> "false"));
    }

    /**
     * 初始化执行步骤配置
     * @param envId 环境ID
     * @param initialExecSteps 执行的步骤配置，比如可以设置让某个升级步骤跳过
     * @return void
     */
    private void initSteps(long envId, Map<String, Object> initialExecSteps) {
        // Replaces any step map held before, so each call sets execSteps anew.
        this.execSteps = UpgradeUtil.getUpgradeConf(envId, initialExecSteps);
    }

    /**
     * 构造环境相关参数
     * @param patchInfo 补丁信息
     * @return void
     */
    private void initEnvParam(PatchInfo patchInfo) {
        // Reached only from setPatchInfo, and only with a non-null patch.
        this.environment = patchInfo.getEnvironment();
        this.isWindows = isWindowsPlatform(environment);
    }

    /**
     * 是否为windows平台
     * @param environment 集群信息
     * @return boolean
     */
    private boolean isWindowsPlatform(Environment environment) {
        if (Objects.isNull(environment)) {
            return false;
        }
        // Decided from the app-store machine path; the method reads the field rather than its
        // parameter, and both hold the same value when called from initEnvParam.
        return Tools.isWindowsLoaclPath(this.environment.getAppstore_machine_path());
    }

    /**
     * Getter method for property <tt>execSteps</tt>.
     *
     * @return property value of execSteps
     */
    public Map<String, String> getExecSteps() {
        return execSteps;
    }

    /**
     * Getter method for property <tt>environment</tt>.
     *
     * @return property value of environment
     */
    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Getter method for property <tt>windows</tt>.
     * <p>
     * 是否为windows平台
     * @return property value of windows
     */
    public boolean isWindows() {
        return isWindows;
    }

    /**
     * Passing null clears patchInfo but keeps the earlier environment and Windows flag.
     */
    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
        if (Objects.nonNull(patchInfo)) {
            initEnvParam(patchInfo);
        }
    }

    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    /**
     * Getter method for property <tt>isRestartEnv</tt>.
     *
     * @return property value of isRestartEnv
     */
    public boolean isRestartEnv() {
        return isRestartEnv;
    }

    /**
     * Setter method for property <tt>isRestartEnv</tt>.
     *
     * @param restartEnv value to be assigned to property restartEnv
     */
    public void setRestartEnv(boolean restartEnv) {
        isRestartEnv = restartEnv;
    }

    public void setUpgradeModel(UpgradeModel upgradeModel) {
        this.upgradeModel = upgradeModel;
    }

    public long getEnvId() {
        return envId;
    }

    public String getDatacenterIds() {
        return datacenterIds;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public UpgradeModel getUpgradeModel() {
        return upgradeModel;
    }

    public boolean isFromApi() {
        return this.isFromApi;
    }

    public void setFromApi(boolean fromApi) {
        this.isFromApi = fromApi;
    }

    public boolean isBigTablePack() {
        return bigTablePack;
    }

    public void setBigTablePack(boolean bigTablePack) {
        this.bigTablePack = bigTablePack;
    }

    public boolean isGrayUpgrade() {
        return grayUpgrade;
    }

    public void setGrayUpgrade(boolean grayUpgrade) {
        this.grayUpgrade = grayUpgrade;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public boolean isAllAppGray() {
        return allAppGray;
    }

    public void setAllAppGray(boolean allAppGray) {
        this.allAppGray = allAppGray;
    }

    /**
     * The only key used here is the DCUpgradeParam class name, so through genDcUpgradeParam this
     * cache holds at most one entry.
     */
    private Map<String, DCUpgradeParam> map = new ConcurrentHashMap<>(2);

    /**
     * computeIfAbsent builds the object only on the first call. Later calls return that same
     * object even when updateId differs, and changes made afterwards to the patch, model, gray
     * flag or group do not reach it.
     */
    public DCUpgradeParam genDcUpgradeParam(long updateId) {
        return map.computeIfAbsent(DCUpgradeParam.class.getName(), key -> {
            DCUpgradeParam dcUpgradeParam =
                new DCUpgradeParam(envId, updateId, patchInfo, isWindows, bigTablePack, upgradeModel);
            // 是否灰度升级
            dcUpgradeParam.setAppGroup(appGroup);
            dcUpgradeParam.setGrayUpgrade(grayUpgrade);
            // 是否为全灰度应用升级
            dcUpgradeParam.setAllAppGray(allAppGray);
            return dcUpgradeParam;
        });
    }

    public void setUpgradeDc(String upgradeDc) {
        this.upgradeDc = upgradeDc;
    }

    public String getUpgradeDc() {
        return upgradeDc;
    }

    public void setEnvId(long envId) {
        this.envId = envId;
    }

    public void setDatacenterIds(String datacenterIds) {
        this.datacenterIds = datacenterIds;
    }

    public void setExecSteps(Map<String, String> execSteps) {
        this.execSteps = execSteps;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public void setWindows(boolean windows) {
        isWindows = windows;
    }

    public Map<String, DCUpgradeParam> getMap() {
        return map;
    }

    /**
     * Replacing the map drops any DCUpgradeParam already built, so the next genDcUpgradeParam call
     * builds a new one.
     */
    public void setMap(Map<String, DCUpgradeParam> map) {
        this.map = map;
    }

    public String getUpgradeType() {
        return upgradeType;
    }

    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    /**
     * Leaves out the patch, environment, gray and restart fields; bigTablePack is printed under
     * the label isBigTable.
     */
    @Override
    public String toString() {
        return "UpgradeParam{" + "envId=" + envId + ", datacenterIds='" + datacenterIds + '\'' + ", path='" + path
            + '\'' + ", productNumber='" + productNumber + '\'' + ", upgradeModel=" + upgradeModel + ", isFromApi="
            + isFromApi + ", isBigTable=" + bigTablePack + ", execSteps=" + execSteps + '}';
    }
}
