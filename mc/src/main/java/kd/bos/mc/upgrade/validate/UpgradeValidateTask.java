/*
 * Runs the upgrade checks off the request thread for one progress page. UpgradeValidator receives
 * this task and a PageCache opened with the same page id. A successful run yields result_state "1"
 * with the result list, and any exception yields "0" with an empty list. The finally block always
 * updates progress and sets the return data, so the progress page receives a result either way.
 */
package kd.bos.mc.upgrade.validate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.progress.AbstractTask;
import kd.bos.mc.validate.ValidateResult;
import kd.bos.mc.validate.param.UpgradeValidateParam;
import kd.bos.mc.validate.validator.UpgradeValidator;
import kd.bos.mvc.cache.PageCache;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 升级校验任务
 */
public class UpgradeValidateTask extends AbstractTask {

    private static final Logger LOG = LoggerBuilder.gotLogger(UpgradeValidateTask.class);

    UpgradeValidateParam param;
    PageCache cache;

    public UpgradeValidateTask(RequestContext context, String pageId, UpgradeValidateParam param) {
        super(context, pageId);
        this.param = param;
        // The cache is keyed by the progress page's id, so the validator writes into that page's
        // cache.
        this.cache = new PageCache(pageId);
    }

    @Override
    public void run() {
        Map<String, Object> result = new HashMap<>(2);
        try {
            // 校验
            UpgradeValidator validator = new UpgradeValidator(this, cache, this.param);
            List<ValidateResult> results = validator.validate();

            result.put("result_state", "1");
            result.put("result_detail", results);
        } catch (Exception ex) {
            LOG.error("升级校验异常，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            result.put("result_state", "0");
            result.put("result_detail", Collections.EMPTY_LIST);
        } finally {
            // 更新进度
            updateProgress();
            // 设置返回参数
            setReturnData(result);
        }
    }
}
