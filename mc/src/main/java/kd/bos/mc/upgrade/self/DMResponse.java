/*
 * Wraps the JSON returned when a self-upgrade deployment is dispatched and exposes its task id.
 */
package kd.bos.mc.upgrade.self;

import com.alibaba.fastjson.JSONObject;

/**
 * description: 自部署服务(MQDeployService.deployMC)下发升级后的返回数据<br>
 */
public class DMResponse {

    private final JSONObject data;

    public DMResponse(JSONObject data) {
        this.data = data;
    }

    /**
     * 部署任务id，后续按此id轮询升级进度
     */
    public String getTaskId() {
        // Reads the lowercase key taskid and returns null when the key is absent.
        return data.getString("taskid");
    }
}
