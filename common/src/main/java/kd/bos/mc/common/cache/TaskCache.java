/*
 * Static helpers that keep a progress task's state as strings in a page cache, under fixed keys
 * from ValidateParamConst. Anything holding the same cache can read what a task wrote.
 */
package kd.bos.mc.common.cache;

import kd.bos.form.IPageCache;
import kd.bos.mc.common.constant.ValidateParamConst;

/**
 * 进度任务在页面缓存中的状态：进度、进度描述、开始、结束及返回数据
 */
public class TaskCache {

    public static int getProgress(IPageCache cache) {
        String progress = cache.get(ValidateParamConst.CACHE_PROGRESS);
        // A missing or empty value reads as 0. Any other text that is not an integer throws
        // NumberFormatException, so setProgress has to be given an integer string such as "40".
        return progress == null || progress.isEmpty() ? 0 : Integer.parseInt(progress);
    }

    public static void setProgress(IPageCache cache, String progress) {
        cache.put(ValidateParamConst.CACHE_PROGRESS, progress);
    }

    public static void setProgressDesc(IPageCache cache, String desc) {
        cache.put(ValidateParamConst.CACHE_PROGRESS_DESC, desc);
    }

    public static String getProgressDesc(IPageCache cache) {
        return cache.get(ValidateParamConst.CACHE_PROGRESS_DESC);
    }

    /**
     * 任务返回数据，任务未完成时为null
     */
    public static String getReturnData(IPageCache cache) {
        return cache.get(ValidateParamConst.CACHE_RETURN_DATA);
    }

    public static void setReturnData(IPageCache cache, String data) {
        cache.put(ValidateParamConst.CACHE_RETURN_DATA, data);
    }

    /**
     * Start and finish are stored as the text "true"; no getter in this class reads them back.
     */
    public static void setStart(IPageCache cache) {
        cache.put(ValidateParamConst.CACHE_IS_START, "true");
    }

    public static void setFinished(IPageCache cache) {
        cache.put(ValidateParamConst.CACHE_IS_FINISHED, "true");
    }
}
