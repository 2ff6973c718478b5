/*
 * Base for upgrade validators that return a list of ValidateResult. The constructor reads the
 * task's current progress from the page cache and loads the child checks of the given
 * ValidateType. Subclasses run each child check, record it through success, warning or error, and
 * call updateProgress. That adds a fixed step and writes the new percent back to the cache, so
 * progress accumulates across validators sharing one cache.
 */
package kd.bos.mc.validate.validator;

import java.util.List;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.cache.TaskCache;
import kd.bos.mc.common.enums.ValidateChildType;
import kd.bos.mc.common.enums.ValidateType;
import kd.bos.mc.upgrade.validate.UpgradeValidateTask;
import kd.bos.mc.validate.ErrorCode;
import kd.bos.mc.validate.ValidateResult;
import kd.bos.mvc.cache.PageCache;

import org.slf4j.Logger;

public abstract class AbstractValidator implements Validator<List<ValidateResult>> {
    private static final Logger LOG = LoggerBuilder.gotLogger(AbstractValidator.class);
    private static final long SEGMENT_INTERVAL = 800L;
    /**
     * Built once at class load from the "developer.url" property plus a fixed query. It is
     * attached to error codes as a help link.
     */
    protected static final String URL_COMMUNITY = MCProperties.get("developer.url") + "?productLineId=29";

    /**
     * Integer division of 100 by the number of all ValidateChildType constants, so 12 constants
     * give a step of 8. Running every child type once then adds at most 100.
     */
    final int maxPercent = ValidateChildType.values().length <= 0 ? 100: 100 / ValidateChildType.values().length;

    ValidateType validateType;
    List<ValidateChildType> validateChildTypes;
    UpgradeValidateTask task;
    PageCache cache;

    int percent;
    int progress;
    int validateChildTypeSize;

    protected AbstractValidator(UpgradeValidateTask task, PageCache cache, ValidateType validateType) {
        this.task = task;
        this.cache = cache;
        // Starting from the cached value lets each validator continue where the previous one
        // stopped.
        this.percent = TaskCache.getProgress(cache);
        this.initialize(validateType);
    }

    protected void success(List<ValidateResult> results, ValidateChildType childType) {
        results.add(ValidateResult.success(childType));
    }

    protected void warning(List<ValidateResult> results, ValidateChildType childType, ErrorCode errorCode) {
        results.add(ValidateResult.warning(childType).errorCode(errorCode));
    }

    protected void error(List<ValidateResult> results, ValidateChildType childType, ErrorCode errorCode) {
        results.add(ValidateResult.failed(childType).errorCode(errorCode));
    }

    /**
     * Adds the step with no upper cap and publishes the total as a string.
     */
    protected void updateProgress() {
        this.percent += this.progress;
        TaskCache.setProgress(this.cache, String.valueOf(this.percent));
    }

    protected void updateProgressDesc(ValidateChildType childType) {
        TaskCache.setProgressDesc(this.cache, childType.getName());
    }

    protected void initialize(ValidateType validateType) {
        this.validateType = validateType;
        this.validateChildTypes = validateType.getChildTypes();
        this.validateChildTypeSize = validateChildTypes.size();
        // Every child check advances by the same step, whichever validator runs it.
        this.progress = this.maxPercent;
    }
}
