/*
 * Backs the modal progress form opened by the check page. run() rebuilds the check parameters from
 * the custom params the parent copied in, and passes a task bound to this page id to a shared
 * pool. If building or submitting the task throws, errorClose writes a result_state of "0" with an
 * empty detail list into the page cache, marks the task started and finished, and closes the form.
 */
package kd.bos.mc.upgrade.validate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.common.cache.TaskCache;
import kd.bos.mc.common.enums.PatchType;
import kd.bos.mc.progress.AbstractProgressFormPlugin;
import kd.bos.mc.validate.param.UpgradeValidateParam;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 升级校验进度条
 */
public class UpgradeValidateProgressFormPlugin extends AbstractProgressFormPlugin {

    /**
     * The pool is static with one thread, so checks started from different pages run one after
     * another.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("upgrade_validate", 1);

    private static final Logger LOG = LoggerBuilder.gotLogger(UpgradeValidateProgressFormPlugin.class);

    @Override
    protected void run() {
        try {
            UpgradeValidateParam param = getValidateParam();
            String pageId = getView().getPageId();
            UpgradeValidateTask task = new UpgradeValidateTask(RequestContext.get(), pageId, param);
            // run() returns once the task is queued; the task reports progress and its result
            // through the page cache keyed by this page id.
            threadPool.execute(task);
        } catch (Exception ex) {
            LOG.error("升级校验线程异常，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            // 直接设置返回数据并关闭本页面
            errorClose();
        }
    }

    @Override
    protected void setStartDesc() {
        this.startDesc = "开始校验";
    }

    @Override
    protected void setFinishedDesc() {
        this.finishedDesc = "校验完毕";
    }

    /**
     * 获取升级校验参数
     *
     * @return 参数
     */
    @SuppressWarnings("unchecked")
    private UpgradeValidateParam getValidateParam() {
        FormShowParameter parameter = getView().getFormShowParameter();
        long clusterId = (long) parameter.getCustomParam("clusterId");
        String path = (String) parameter.getCustomParam("path");
        String products = (String) parameter.getCustomParam("product");
        String strDcId = (String) parameter.getCustomParam("strDcId");
        Map<String, Object> executeSteps = (Map<String, Object>) parameter.getCustomParam("executeSteps");
        List<Long> dcIds = (List<Long>) parameter.getCustomParam("dcIds");
        // The patch type arrives as a JSON string and is deserialized before it is used to set up
        // patch info.
        PatchType patchType = SerializationUtils.fromJsonString((String)parameter.getCustomParam("patchType"), PatchType.class);
        UpgradeValidateParam param = new UpgradeValidateParam(clusterId,executeSteps);
        param.initDataCenter(dcIds, strDcId);
        param.initPatchInfo(patchType, path, products);
        return param;
    }

    /**
     * 出现异常，绕开正常流程直接关闭本页面进度条
     */
    private void errorClose() {
        JSONObject result = new JSONObject();
        // Same keys and values as the task's failure result, so the check page's callback treats
        // it as a failed check.
        result.put("result_state", "0");
        result.put("result_detail", Collections.EMPTY_LIST);
        IPageCache cache = this.getPageCache();
        TaskCache.setReturnData(cache, JSON.toJSONString(result));
        // Both flags are set before closing so the cache shows the run as started and ended.
        TaskCache.setStart(cache);
        TaskCache.setFinished(cache);
        this.close();
    }
}
