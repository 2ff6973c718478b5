/*
 * Builds UploadInfo either for a cluster or for the management center itself. Both start from
 * warehouse(), which fills the shared patch-warehouse settings. App-store and static-resource
 * locations are then added from the cluster record or from the self configuration.
 */
package kd.bos.mc.upload;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.Constants;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * 按集群（或管理中心自身）组装上传信息
 */
public class UploadFactory {

    private UploadFactory() {
    }

    /**
     * 集群的上传信息：补丁仓库取自管理中心配置，应用仓库及静态资源取自集群
     */
    public static UploadInfo get(long envId) {
        UploadInfo info = warehouse();
        info.setClusterId(envId);
        DynamicObject env = BusinessDataServiceHelper.loadSingle(envId, "mc_environment_entity",
                "appstoremachine,path,url,static_rs_machine,static_rs_path");
        // An empty machine reference gives a null machine rather than an error.
        info.setAppStoreMachine(toMachine(env.getDynamicObject("appstoremachine")));
        info.setAppstorePath(env.getString("path"));
        info.setAppStoreUrl(env.getString("url"));
        info.setRsMachine(toMachine(env.getDynamicObject("static_rs_machine")));
        info.setRsPath(env.getString("static_rs_path"));
        info.setNginxServer(UploadUtils.getNginxServer(envId));
        return info;
    }

    /**
     * 管理中心自身的上传信息
     */
    public static UploadInfo self() {
        UploadInfo info = warehouse();
        info.setClusterId(Constants.MC_SELF_ENV_ID);
        JSONObject conf = SelfConfService.getMcSelfConf("mcappstoremachine", "mcappstorepath",
                "mcstaticresourcemachine", "mcstaticresourcepath");
        // The self configuration stores machine ids as strings. They are parsed as longs and
        // looked up, and an empty value gives null.
        info.setAppStoreMachine(toMachine(conf.getString("mcappstoremachine")));
        info.setAppstorePath(conf.getString("mcappstorepath"));
        info.setRsMachine(toMachine(conf.getString("mcstaticresourcemachine")));
        info.setRsPath(conf.getString("mcstaticresourcepath"));
        info.setNginxServer(UploadUtils.getMCNginxServer());
        return info;
    }

    private static UploadInfo warehouse() {
        UploadInfo info = new UploadInfo();
        String path = UploadUtils.getPatchWarehousePath();
        // The warehouse path decides Windows mode, which also skips loading the patch machine
        // below.
        info.setWindows(Tools.isWindowsLoaclPath(path));
        info.setPatchWarehousePath(path);
        info.setGrayWarehousePath(UploadUtils.getGrayPatchWarehousePath());
        // The URL is stored with a trailing separator, so callers can append relative paths
        // directly.
        info.setPatchWarehouseUrl(CommonUtils.getUrlPathWithSeparator(UploadUtils.getPatchWarehouseUrl()));
        if (!info.isWindows()) {
            info.setPatchMachine(UploadUtils.getPatchWarehouseMachine());
        }
        return info;
    }

    private static Machine toMachine(DynamicObject machine) {
        return Objects.isNull(machine) ? null : new Machine(machine);
    }

    private static Machine toMachine(String machineId) {
        return StringUtils.isEmpty(machineId) ? null : MachineService.getMachineById(Long.parseLong(machineId));
    }
}
