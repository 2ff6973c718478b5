/*
 * Checks that the cluster's upgrade configuration fits the patch about to be applied. The
 * constructor records three things: what the patch holds (jar zips, static resources, dms), which
 * steps executeSteps switches on, and the repository machines and paths. validate then dispatches
 * each CONFIG child type by its code. Having no step enabled is an error, and patch content whose
 * step is off is only a warning. An enabled app or static-resource step without a usable machine
 * or a non-blank path is an error. Each handled code advances progress once.
 */
package kd.bos.mc.validate.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.enums.ValidateChildType;
import kd.bos.mc.common.enums.ValidateType;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.validate.UpgradeValidateTask;
import kd.bos.mc.validate.ErrorCode;
import kd.bos.mc.validate.ValidateResult;
import kd.bos.mc.validate.param.UpgradeValidateParam;
import kd.bos.mvc.cache.PageCache;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class ConfigValidator extends AbstractValidator {

    boolean isIncludeJar;
    boolean isIncludeStaticRs;
    boolean isIncludeDms;

    boolean appUpgrade;
    boolean staticRsUpgrade;
    boolean dmUpgrade;

    Machine appstoreMachine;
    Machine staticRsMachine;

    String appstorePath;
    String staticRsPath;

    public ConfigValidator(UpgradeValidateTask task, PageCache cache, UpgradeValidateParam param) {
        super(task, cache, ValidateType.CONFIG);
        // The param's patch info must already be built by initPatchInfo, since it is dereferenced
        // at once.
        PatchInfo patchInfo = param.getPatchInfo();
        this.isIncludeJar = CollectionUtils.isNotEmpty(patchInfo.getJarZips());
        this.isIncludeStaticRs = MapUtils.isNotEmpty(patchInfo.getStaticRs());
        this.isIncludeDms = CollectionUtils.isNotEmpty(patchInfo.getDms());

        this.appstoreMachine = param.getAppstoreMachine();
        this.appstorePath = param.getAppstorePath();
        this.staticRsMachine = param.getStaticRsMachine();
        this.staticRsPath = param.getStaticRsPath();

        Map<String, String> executeSteps = param.getExecuteSteps();
        // Boolean.parseBoolean yields false for a missing key and for anything other than "true"
        // in any case, so an absent step counts as switched off.
        this.appUpgrade = Boolean.parseBoolean(executeSteps.get("mc.upgrade.appstore"));
        this.staticRsUpgrade = Boolean.parseBoolean(executeSteps.get("mc.upgrade.staticresource"));
        this.dmUpgrade = Boolean.parseBoolean(executeSteps.get("mc.upgrade.datacenter"));
    }

    @Override
    public List<ValidateResult> validate() {
        List<ValidateResult> results = new ArrayList<>(this.validateChildTypeSize);

        for (ValidateChildType childType : this.validateChildTypes) {

            this.updateProgressDesc(childType);

            String code = childType.getCode();
            boolean judge;
            switch (code) {
                case "upgrade_config":
                    // Fails only when all three steps are off. One enabled step is enough to pass.
                    judge = !appUpgrade && !staticRsUpgrade && !dmUpgrade;
                    if (judge) {
                        String message = "未配置需要升级的步骤，请检查集群高级配置";
                        this.error(results, childType, new ErrorCode("MC-002-001", message));
                    } else {
                        this.success(results, childType);
                    }
                    // Progress advances inside each handled case. The default branch adds none, so
                    // unknown codes leave the percent unchanged.
                    this.updateProgress();
                    break;
                case "upgrade_step":
                    // 补丁包包含的执行项和配置的执行项, 不冲突
                    this.stepsValidate(results, childType);
                    break;
                case "app_stock_config":
                    // A disabled app step always passes. An enabled one fails if the machine check
                    // rejects the appstore machine or the path is blank.
                    judge = appUpgrade && (!MachineService.checkMachineInform(this.appstoreMachine) || StringUtils.isBlank(this.appstorePath));
                    if (judge) {
                        String message = "应用仓库相关信息不足，请完善配置";
                        this.error(results, childType, new ErrorCode("MC-002-003", message));
                    } else {
                        this.success(results, childType);
                    }
                    this.updateProgress();
                    break;
                case "rs_stock_config":
                    // Same rule as the app repository check, applied to the static resource
                    // machine and path.
                    judge = staticRsUpgrade && (!MachineService.checkMachineInform(this.staticRsMachine) || StringUtils.isBlank(this.staticRsPath));
                    if (judge) {
                        this.error(results, childType, new ErrorCode("MC-002-004", "静态资源仓库相关信息不足，请完善配置"));
                    } else {
                        this.success(results, childType);
                    }
                    this.updateProgress();
                    break;
                default:
                    break;
            }

        }
        return results;
    }

    /**
     * Collects each kind of patch content whose step is disabled and reports them together as a
     * Warning, not a Failed result. For example, a patch with jars and static resources, with only
     * the appstore step off, lists just the app repository upgrade.
     */
    private void stepsValidate(List<ValidateResult> results, ValidateChildType childType) {
        List<String> description = new ArrayList<>(3);
        if (isIncludeJar && !appUpgrade) {
            description.add("应用仓库升级");
        }
        if (isIncludeStaticRs && !staticRsUpgrade) {
            description.add("静态资源更新");
        }
        if (isIncludeDms && !dmUpgrade) {
            description.add("数据中心升级");
        }

        if (!description.isEmpty()) {
            // Labels are joined with the Chinese enumeration comma inside a message saying the
            // patch has steps that the advanced configuration will not run.
            String message = String.format("检测到补丁存在可执行步骤：%s，但在高级配置中配置不执行。", String.join("、", description));
            this.warning(results, childType, new ErrorCode("MC-002-002", message));
        } else {
            this.success(results, childType);
        }
        this.updateProgress();
    }
}
