/*
 * Runs a progress-bar dialog whose background task reports through the page cache. afterBindData
 * seeds progress 0 and the start text, marks the start, starts polling and only then calls run().
 * Each poll in onProgress reads progress and text back from the cache. The dialog closes only once
 * progress reaches 100 and return data exists; the JSON is then parsed and handed to the parent.
 */
package kd.bos.mc.progress;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgressListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.cache.TaskCache;

/**
 * @description 进度条页面插件的抽象父类
 * <p>
 * 页面打开后执行run()启动后台任务（AbstractTask），进度条轮询页面缓存中的进度；
 * 任务写入返回数据且进度到100后，把返回数据交给父页面并关闭本页面
 */
public abstract class AbstractProgressFormPlugin extends AbstractFormPlugin implements ProgressListener {

    private static final String KEY_PROGRESS_BAR = "progressbar";

    /** 开始时的进度描述 */
    protected String startDesc;

    /** 完成时的进度描述 */
    protected String finishedDesc;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = getControl(KEY_PROGRESS_BAR);
        // Without this registration onProgress is never called and the dialog never closes.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The setters run before the cache is seeded because startDesc is written two lines later;
        // a subclass that leaves it unset shows null text.
        setStartDesc();
        setFinishedDesc();
        IPageCache cache = getPageCache();
        TaskCache.setProgress(cache, "0");
        TaskCache.setProgressDesc(cache, startDesc);
        TaskCache.setStart(cache);
        ProgressBar progressBar = getControl(KEY_PROGRESS_BAR);
        progressBar.start();
        run();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        IPageCache cache = getPageCache();
        int progress = TaskCache.getProgress(cache);
        // 进度到100时返回数据可能尚未写入，等返回数据写入后再关闭
        if (progress >= 100 && TaskCache.getReturnData(cache) != null) {
            e.setProgress(100);
            e.setText(finishedDesc);
            close();
            return;
        }
        // Capped at 99 so the bar never looks finished while return data is missing; for example,
        // progress 100 without data shows 99.
        e.setProgress(Math.min(progress, 99));
        e.setText(TaskCache.getProgressDesc(cache));
    }

    /**
     * 停止进度条，把任务返回数据交给父页面并关闭本页面
     */
    protected void close() {
        ProgressBar progressBar = getControl(KEY_PROGRESS_BAR);
        progressBar.stop();
        String returnData = TaskCache.getReturnData(getPageCache());
        // Return data must be JSON object text for parseObject; when it is absent the parent
        // receives null.
        getView().returnDataToParent(returnData == null ? null : JSON.parseObject(returnData));
        getView().close();
    }

    /** 启动后台任务 */
    protected abstract void run();

    protected abstract void setStartDesc();

    protected abstract void setFinishedDesc();
}
