/*
 * Base for background tasks that report through a page cache keyed by the page id: the constructor
 * stores the request context, binds it to the current thread and opens the cache, run does nothing
 * here, and the helpers write progress and results through TaskCache.
 */
package kd.bos.mc.progress;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.bos.mc.common.cache.TaskCache;
import kd.bos.mvc.cache.PageCache;

/**
 * @description 异步后台处理任务的抽象父类
 */
public class AbstractTask implements Runnable{
	
	/** 上下文 */
	protected RequestContext context;
	
	/** 页面Id */
	protected String pageId;
	
	/** 页面缓存 */
	protected IPageCache cache;
	
	public AbstractTask(RequestContext context, String pageId) {
		this.context = context;
		this.pageId = pageId;
		this.cache = new PageCache(pageId);
		// RequestContext.set applies to the thread calling the constructor, which need not be the
		// thread that later executes run.
		RequestContext.set(context);
	}

	@Override
	public void run() {
		
	}
	
	/** 100%完成 */
	protected void updateProgress(){
		TaskCache.setProgress(this.cache, "100");
	}
	 
	/** 设置返回数据 */
	protected void setReturnData(Map<String, Object> result){
		// The result map is stored as one JSON string, so readers of the cache get text rather
		// than the map.
		TaskCache.setReturnData(this.cache, JSON.toJSONString(result));
	}
}
