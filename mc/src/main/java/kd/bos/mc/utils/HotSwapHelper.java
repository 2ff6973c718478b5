/*
 * Drives hot deployment of patch jars on one data center through the cluster's mservice API.
 * setArgs must run before deploy, because deploy sends whatever jar list args holds, which is an
 * empty array by default. init posts only the data center id. Both calls authenticate with the
 * tenant number and access token given at construction, and the endpoint paths are appended
 * directly to mserviceUrl, so that URL must end with a slash.
 */
package kd.bos.mc.utils;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.mode.Jar;

/**
 * jar热部署：通过集群 mservice 接口让数据中心从应用仓库地址加载补丁jar(deploy)，再初始化热部署环境(init)
 */
public class HotSwapHelper {

    private static final String API_DEPLOY = "mservice/hotswap/deploy";
    private static final String API_INIT = "mservice/hotswap/init";

    private final Long dcId;
    private final String tenantNumber;
    private final String mserviceUrl;
    private final String accessToken;
    private JSONArray args = new JSONArray();

    public HotSwapHelper(Long dcId, String tenantNumber, String mserviceUrl, String accessToken) {
        this.dcId = dcId;
        this.tenantNumber = tenantNumber;
        this.mserviceUrl = mserviceUrl;
        this.accessToken = accessToken;
    }

    public String getApi() {
        return mserviceUrl + API_DEPLOY;
    }

    /**
     * 热部署参数：每个jar在应用仓库中的地址 [{name, url}]
     */
    public JSONArray setArgs(String appStoreUrl, List<Jar> jars) {
        String baseUrl = appStoreUrl.endsWith("/") ? appStoreUrl : appStoreUrl + "/";
        // Replaces any earlier list, so repeated calls do not accumulate jars.
        args = new JSONArray();
        for (Jar jar : jars) {
            JSONObject arg = new JSONObject();
            arg.put("name", jar.getName());
            arg.put("url", baseUrl + jar.getOutPath() + "/" + jar.getName());
            args.add(arg);
        }
        return args;
    }

    public void deploy() {
        JSONObject body = new JSONObject();
        body.put("dcId", dcId);
        body.put("jars", args);
        // The reply body is discarded; a failed reply surfaces only as the KDException thrown by
        // post.
        MserviceApiUtil.post(getApi(), tenantNumber, accessToken, body.toJSONString());
    }

    public void init() {
        JSONObject body = new JSONObject();
        body.put("dcId", dcId);
        MserviceApiUtil.post(mserviceUrl + API_INIT, tenantNumber, accessToken, body.toJSONString());
    }
}
