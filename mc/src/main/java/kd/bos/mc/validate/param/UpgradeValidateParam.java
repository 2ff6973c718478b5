/*
 * Gathers the inputs for patch-upgrade validation of one cluster. The clusterId constructor loads
 * the cluster's environment, its upgrade step configuration and the app and static-resource
 * repository settings. It then derives the patch machine, server type and service URL in that
 * order. Data centers come afterwards through initDataCenter, which loads each center's current
 * versions and then the data center list. initPatchInfo must run after that, because it passes the
 * data center list and step configuration into patch parsing. The no-argument constructor leaves
 * every field at its Java default.
 */
package kd.bos.mc.validate.param;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.enums.PatchType;
import kd.bos.mc.common.enums.ServerType;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.upgrade.DocPathValue;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.version.VersionRecordService;

/**
 * 补丁升级校验入参模型
 */
public class UpgradeValidateParam implements Serializable {
    private static final long serialVersionUID = -1682163798551226976L;

    //服务类型
    private int serverType;
    //补丁类型
    private int patchType;
    private long clusterId;
    private Environment environment;

    private Machine appstoreMachine;
    private String appstorePath;
    private String appStoreUrl;

    private Machine staticRsMachine;
    private String staticRsPath;

    private Machine patchMachine;
    private String patchPath;
    private String patchUrl;

    //升级配置信息
    private Map<String, String> executeSteps;

    /**
     * Maps each data center id to that center's current versions from VersionRecordService. The
     * whole map is rebuilt on every setDcIds call.
     */
    Map<Long, Map<String,String>> currencyDcVersions;
    /**
     * Starts as an empty list in the cluster constructor. Replacing it through setDcIds also
     * reloads currencyDcVersions.
     */
    private List<Long> dcIds;
    private List<DataCenter> dataCenters;
    /**
     * Id string that DataCenterService uses to load dataCenters. Setting it triggers the load.
     */
    private String strDcIds;

    /**
     * Copied from the PatchType in initPatchInfo and passed on when building separate patch info.
     */
    private String rootSign;
    private PatchInfo patchInfo;
    private String serviceUrl;

    private boolean isLightWeightDeploy;

    public UpgradeValidateParam() {

    }

    public UpgradeValidateParam(long clusterId) {
        // Passes null steps, so UpgradeUtil.getUpgradeConf receives no overrides from the caller.
        this(clusterId,null);
    }

    public UpgradeValidateParam(long clusterId,Map<String,Object> steps) {
        this.clusterId = clusterId;
        this.dcIds = new ArrayList<>(0);
        // String flags keyed by step names such as "mc.upgrade.appstore". ConfigValidator parses
        // these keys with Boolean.parseBoolean.
        this.executeSteps = UpgradeUtil.getUpgradeConf(clusterId,steps);
        // The lines below dereference environment without a null check, so a null result ends
        // construction with a NullPointerException.
        this.environment = EnvironmentService.getEnvironment(clusterId);
        this.isLightWeightDeploy = CommonUtils.isLightWeightDeploy();
        this.appstoreMachine = environment.getAppstore_machine();
        this.appstorePath = Tools.getPathString(environment.getAppstore_machine_path());
        this.appStoreUrl = CommonUtils.getUrlPathWithSeparator(environment.getAppstore_machine_url());
        this.staticRsMachine = environment.getStatic_rs_machine();
        this.staticRsPath = Tools.getPathString(environment.getStatic_rs_machine_path());
        // Order matters: initServerType reads patchPath, so initPatchMachineInfo must run first.
        this.initPatchMachineInfo();
        this.initServerType();
        this.initServiceUrl();
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Machine getAppstoreMachine() {
        return appstoreMachine;
    }

    public void setAppstoreMachine(Machine appstoreMachine) {
        this.appstoreMachine = appstoreMachine;
    }

    public String getAppstorePath() {
        return appstorePath;
    }

    public void setAppstorePath(String appstorePath) {
        this.appstorePath = appstorePath;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public void setAppStoreUrl(String appStoreUrl) {
        this.appStoreUrl = appStoreUrl;
    }

    public Machine getStaticRsMachine() {
        return staticRsMachine;
    }

    public void setStaticRsMachine(Machine staticRsMachine) {
        this.staticRsMachine = staticRsMachine;
    }

    public String getStaticRsPath() {
        return staticRsPath;
    }

    public void setStaticRsPath(String staticRsPath) {
        this.staticRsPath = staticRsPath;
    }

    public Machine getPatchMachine() {
        return patchMachine;
    }

    public void setPatchMachine(Machine patchMachine) {
        this.patchMachine = patchMachine;
    }

    public String getPatchPath() {
        return patchPath;
    }

    public void setPatchPath(String patchPath) {
        this.patchPath = patchPath;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public void setPatchUrl(String patchUrl) {
        this.patchUrl = patchUrl;
    }

    public Map<String, String> getExecuteSteps() {
        return executeSteps;
    }

    public void setExecuteSteps(Map<String, String> executeSteps) {
        this.executeSteps = executeSteps;
    }

    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public int getPatchType() {
        return patchType;
    }

    public void setPatchType(int patchType) {
        this.patchType = patchType;
    }

    public List<Long> getDcIds() {
        return dcIds;
    }

    public void setDcIds(List<Long> dcIds) {
        this.dcIds = dcIds;
        // Each call re-queries versions for every id in the new list. A null list fails at
        // forEach.
        this.initCurrencyDcVersions();
    }

    public List<DataCenter> getDataCenters() {
        return dataCenters;
    }

    public void setDataCenters(List<DataCenter> dataCenters) {
        this.dataCenters = dataCenters;
    }

    public String getStrDcIds() {
        return strDcIds;
    }

    public void setStrDcIds(String strDcIds) {
        this.strDcIds = strDcIds;
        // Loads dataCenters at once, using the clusterId held at the time of the call.
        this.initDataCenters();
    }

    public Map<Long, Map<String,String>> getCurrencyDcVersions() {
        return currencyDcVersions;
    }

    public void setCurrencyDcVersions(Map<Long, Map<String,String>> currencyDcVersions) {
        this.currencyDcVersions = currencyDcVersions;
    }

    public String getRootSign() {
        return rootSign;
    }

    public void setRootSign(String rootSign) {
        this.rootSign = rootSign;
    }

    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public boolean isLightWeightDeploy() {
        return isLightWeightDeploy;
    }

    public void setLightWeightDeploy(boolean lightWeightDeploy) {
        isLightWeightDeploy = lightWeightDeploy;
    }

    /**
     * Records the patch type code and root sign, then builds PatchInfo. A WHOLE patch is read from
     * a patch document, while any other type is built from the type's selected patches. Both
     * branches use environment, dataCenters and executeSteps, so initDataCenter should be called
     * first.
     */
    public void initPatchInfo(PatchType patchType /* 补丁类型对象 */,
                              String path /* 要解析的补丁路径 */,
                              String products /* 产品名集合 */) {
        PatchInfo patchInfo;

        int patchTypeCode = patchType.getCode();
        this.setPatchType(patchTypeCode);

        String rootSign = patchType.getRootSign();
        this.setRootSign(rootSign);

        if (patchTypeCode == PatchType.WHOLE.getCode()) {
            // A blank or whitespace-only path becomes null, so "  " falls back to the default
            // patch document instead of loading a file.
            if (StringUtils.isBlank(path)) {
                path = null;
            }

            DocPathValue docPath = path == null ? PatchXmlUtil.getDefaultPatchDoc() : PatchXmlUtil.loadFileByPath(path);

            // Neither the default nor the loaded document could be obtained. This stops with error
            // code 625, whose message says patch parsing failed and upgrade is unavailable.
            if (docPath == null) {
                ErrorCode error = new ErrorCode(String.valueOf(625), "解析补丁出错，升级功能不可用。");
                throw new KDException(error, new Object[0]);
            }

            patchInfo = UpgradeUtil.getPatchInfo(environment, dataCenters, docPath, products, executeSteps);
        } else {
            patchInfo = UpgradeUtil.createSepPatchInfo(patchType.getSelectPatches(), environment, dataCenters, rootSign, true);
        }
        this.setPatchInfo(patchInfo);
    }

    /**
     * Ids are set before the id string, so current versions load before the data center list. The
     * two inputs are not checked against each other.
     */
    public void initDataCenter(List<Long> dcIds, String strDcId){
        this.setDcIds(dcIds);
        this.setStrDcIds(strDcId);
    }

    private void initPatchMachineInfo() {
        // Reads the patch warehouse machine id, path and URL from the management console's own
        // configuration in one call.
        JSONObject config = SelfConfService.getMcSelfConf("patchwarehousemachine", "patchwarehousepath", "patchwarehouseurl");
        long machineId = config.getLong("patchwarehousemachine");
        // An id of 0 means no warehouse machine is configured, and patchMachine stays null.
        if (machineId != 0) {
            this.patchMachine = MachineService.getMachineById(machineId);
        }
        this.patchPath = Tools.getPathString(config.getString("patchwarehousepath"));
        this.patchUrl = CommonUtils.getUrlPathWithSeparator(config.getString("patchwarehouseurl"));
    }

    private void initServerType() {
        boolean isWindows = this.patchPath.startsWith("file://");
        boolean isNginxServer = UploadUtils.isDeployNginxServer(this.clusterId);
        if (isWindows) {
            this.serverType = ServerType.WINDOW.getCode();
        } else if (isNginxServer){
            this.serverType = ServerType.NGINX.getCode();
        } else {
            this.serverType = ServerType.LINUX.getCode();
        }
    }

    private void initCurrencyDcVersions() {
        // A fresh map is built on each call, so entries for ids dropped from the list disappear. A
        // duplicate id simply overwrites its own entry.
        this.currencyDcVersions = new HashMap<>(0);
        this.dcIds.forEach((dcId)->{
            Map<String, String> currVersions = VersionRecordService.getMapCurrVersions(dcId);
            this.currencyDcVersions.put(dcId,currVersions);
        });
    }

    private void initDataCenters() {
        List<DataCenter> dataCenters = DataCenterService.getDataCenters(clusterId,strDcIds,true);
        this.setDataCenters(dataCenters);
    }

    private void initServiceUrl(){
        String service_url = environment.getService_url();
        // A blank service URL becomes the empty string rather than null.
        if(StringUtils.isBlank(service_url)){
            this.serviceUrl = "";
        }else{
            if (service_url.startsWith("http")){
                this.serviceUrl = CommonUtils.getUrlPathWithSeparator(service_url);
            }else{
                this.serviceUrl = "http://" + service_url + "/ierp/";
            }
        }
    }

}
