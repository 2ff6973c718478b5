/*
 * Runs the pre-upgrade validators in a fixed order and joins their results into one list:
 * environment, config, patch, machine, component, database, then dependency. Each validator is
 * built fresh from the same task, page cache and parameters. The machine check runs only on Linux
 * servers that are not lightweight deployments. The dependency check runs only when CommonUtils
 * reports it switched on. Progress in the cache is set to 100 once all have run.
 */
package kd.bos.mc.validate.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.common.cache.TaskCache;
import kd.bos.mc.common.enums.ServerType;
import kd.bos.mc.upgrade.validate.UpgradeValidateTask;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.validate.ValidateResult;
import kd.bos.mc.validate.param.UpgradeValidateParam;
import kd.bos.mvc.cache.PageCache;

public class UpgradeValidator {

    /**
     * Both flags are fixed at construction and decide only whether the machine check runs.
     */
    boolean isLinuxServer;
    boolean isLightWeightDeploy;

    UpgradeValidateTask task;
    UpgradeValidateParam param;
    PageCache cache;

    public UpgradeValidator(UpgradeValidateTask task, PageCache cache, UpgradeValidateParam param) {
        this.task = task;
        this.param = param;
        this.cache = cache;
        this.isLinuxServer = param.getServerType() == ServerType.LINUX.getCode();
        this.isLightWeightDeploy = param.isLightWeightDeploy();
    }

    public List<ValidateResult> validate() {

        // Results keep the order in which the validators run, and each validator's results stay
        // together.
        List<ValidateResult> results = new ArrayList<>();

        environmentValidate(results);
        configValidate(results);
        patchValidate(results);
        // 轻量级组件部署，没有machine校验
        if (isLinuxServer && !isLightWeightDeploy) {
            machineValidate(results);
        }
        componentValidate(results);
        databaseValidate(results);

        if (CommonUtils.isOpenDependencyValidator())
            dependencyValidator(results);

        // Runs only after every validator returns; an exception from any validator skips it and no
        // list is returned.
        finish();

        return results;
    }

    private void databaseValidate(List<ValidateResult> results) {
        DatabaseValidator databaseValidator = new DatabaseValidator(task, cache, param);
        results.addAll(databaseValidator.validate());
    }

    private void componentValidate(List<ValidateResult> results) {
        ComponentValidator componentValidator = new ComponentValidator(task, cache, param);
        results.addAll(componentValidator.validate());
    }

    private void environmentValidate(List<ValidateResult> results) {
        EnvironmentValidator environmentValidator = new EnvironmentValidator(task, cache, param);
        results.addAll(environmentValidator.validate());
    }

    private void configValidate(List<ValidateResult> results) {
        ConfigValidator configValidator = new ConfigValidator(task, cache, param);
        results.addAll(configValidator.validate());
    }

    private void patchValidate(List<ValidateResult> results) {
        PatchValidator patchValidator = new PatchValidator(task, cache, param);
        results.addAll(patchValidator.validate());
    }

    private void machineValidate(List<ValidateResult> results) {
        MachineValidator machineValidator = new MachineValidator(task, cache, param);
        results.addAll(machineValidator.validate());
    }

    private void dependencyValidator(List<ValidateResult> results) {
        DependencyValidator dependencyValidator = new DependencyValidator(task, cache, param);
        results.addAll(dependencyValidator.validate());
    }

    private void finish() {
        TaskCache.setProgress(cache, "100");
    }
}
