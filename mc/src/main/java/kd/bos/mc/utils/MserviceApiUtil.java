/*
 * Wraps calls to a cluster's mservice HTTP API for data center tokens, OLAP updates, upgrade
 * deployment and status, and the rebuild after upgrade. All remote calls go through post. It sends
 * JSON with a tenantid header and, when a token is given, an access_token header. It returns the
 * reply only when the reply's success flag is true and otherwise throws a KDException with code
 * 609. A token is normally fetched with getAccessToken and then passed to the other calls;
 * getDCUpgradeConfigs bundles the URL, tenant number and token for that purpose. One
 * getUpgradeStatus overload instead asks the local MQDeployService about the management center's
 * own upgrade.
 */
package kd.bos.mc.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.util.StringUtils;
import kd.bos.web.DispatchServiceHelper;

import org.slf4j.Logger;

/**
 * 集群 mservice 接口调用: 获取数据中心访问令牌, 推送 OLAP 配置
 */
public class MserviceApiUtil {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(MserviceApiUtil.class);

    private static final String API_TOKEN = "mservice/token";
    private static final String API_UPDATE_OLAP = "mservice/olap/update";
    private static final String API_UPDATE_OLAP_BUDGET = "mservice/olap/budget/update";
    private static final String API_UPGRADE_STATUS = "mservice/upgrade/status";
    private static final String API_UPGRADE_DEPLOY = "mservice/upgrade/deploy";
    private static final String API_AFTER_DC_UPGRADE = "mservice/upgrade/rebuild";
    private static final String API_AFTER_DC_UPGRADE_LOG = "mservice/upgrade/rebuild/log";

    /**
     * One client is shared by all calls and has a 10-second connect timeout; each request also
     * sets its own 30-second timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * 以数据中心身份登录集群, 返回 access_token; throwable 为 false 时失败只记录日志并返回 null
     */
    public static String getAccessToken(String mserviceUrl, String tenantAlias, String dcId, boolean throwable) {
        JSONObject body = new JSONObject();
        body.put("accountId", dcId);
        try {
            // The token request is sent without an access_token header.
            JSONObject resp = post(mserviceUrl + API_TOKEN, tenantAlias, null, body.toJSONString());
            String token = resp.getJSONObject("data").getString("access_token");
            // A successful reply without a token is still treated as a failure, so it goes through
            // the same throwable handling.
            if (StringUtils.isEmpty(token)) {
                throw new KDException(new ErrorCode("609", "获取访问令牌失败：" + resp.toJSONString()));
            }
            return token;
        } catch (KDException e) {
            if (throwable) {
                throw e;
            }
            LOGGER.error(e.getMessage());
            return null;
        }
    }

    /**
     * 集群服务是否可用: 以各租户(编码)的每个数据中心登录集群。服务地址未配置634, 无法访问903, 登录失败904
     */
    public static void checkCosmicIsAlive(String mserviceUrl, Map<String, Set<Long>> tenantDcIds) {
        // Checked before the loop, so an unset address gives code 634 even when the map is empty.
        if (StringUtils.isEmpty(mserviceUrl)) {
            throw new KDException(new ErrorCode("634", "集群服务地址未配置。"));
        }
        // Stops at the first data center that fails to log in, so later ones are not tried.
        for (Map.Entry<String, Set<Long>> entry : tenantDcIds.entrySet()) {
            for (Long dcId : entry.getValue()) {
                try {
                    getAccessToken(mserviceUrl, entry.getKey(), String.valueOf(dcId), true);
                } catch (KDException e) {
                    // 请求未发出或无应答时带有原因异常
                    if (e.getCause() != null) {
                        // Code 903 reports the message of the underlying transport error rather
                        // than the wrapper's text.
                        throw new KDException(new ErrorCode("903", "集群服务[%s]无法访问：%s"), mserviceUrl, e.getCause().getMessage());
                    }
                    // Without a cause, the server did answer, but the reply was unsuccessful or
                    // carried no token.
                    throw new KDException(new ErrorCode("904", "租户[%s]数据中心[%s]登录集群失败：%s"), entry.getKey(), dcId, e.getMessage());
                }
            }
        }
    }

    public static String updateOlap(String mserviceUrl, String tenantAlias, String accessToken, String json) {
        // Returns the whole successful reply as a JSON string.
        return post(mserviceUrl + API_UPDATE_OLAP, tenantAlias, accessToken, json).toJSONString();
    }

    public static String updateOlapBudget(String mserviceUrl, String tenantAlias, String accessToken, String json) {
        return post(mserviceUrl + API_UPDATE_OLAP_BUDGET, tenantAlias, accessToken, json).toJSONString();
    }

    /**
     * MC自身数据中心的升级状态, 由本机部署服务(MQDeployService)按任务id及日志id返回 {status, logs}
     */
    public static JSONObject getUpgradeStatus(String type, String taskId, String logId) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskid", taskId);
        params.put("logid", logId);
        Map<String, Object> request = new HashMap<>();
        request.put("type", type);
        request.put("params", params);
        // Calls the local deploy service in-process rather than over HTTP, and wraps the returned
        // map so that its success flag and data can be read.
        JSONObject resp = new JSONObject((Map<String, Object>) DispatchServiceHelper.invokeBOSService("MQDeployService", "deployMC", request));
        // A missing success flag counts as failure.
        if (!Boolean.TRUE.equals(resp.getBoolean("success"))) {
            throw new KDException(new ErrorCode("609", "获取升级状态失败：%s"), resp.toJSONString());
        }
        return resp.getJSONObject("data");
    }

    /**
     * 集群数据中心的升级状态 {status, logs}
     */
    public static JSONObject getUpgradeStatus(String type, String mserviceUrl, String accessToken, String taskId, String logId, String tenantNumber) {
        JSONObject body = new JSONObject();
        body.put("type", type);
        body.put("taskid", taskId);
        body.put("logid", logId);
        // Only the data part of the reply is returned.
        return post(mserviceUrl + API_UPGRADE_STATUS, tenantNumber, accessToken, body.toJSONString()).getJSONObject("data");
    }

    /**
     * 集群服务是否可用: 集群的服务地址, 逗号分隔的数据中心按租户分组后逐个登录
     */
    public static void checkCosmicIsAlive(long envId, String dcIds) {
        // The cluster's mservice URL is looked up from the environment id before the per-tenant
        // check runs.
        checkCosmicIsAlive(UpgradeUtil.getMserviceUrl(envId), DataCenterService.sortDCIds(dcIds));
    }

    /**
     * 数据中心升级所需的 {mserviceUrl, accessToken, tenantNumber}
     */
    public static JSONObject getDCUpgradeConfigs(Long tenantId, Long dcId) {
        String tenantNumber = TenantService.getTenantNumByTenantId(tenantId);
        // The tenant's cluster id is mapped through BGUtils.getClusterId4Update before the
        // mservice URL is looked up.
        String mserviceUrl = UpgradeUtil.getMserviceUrl(BGUtils.getClusterId4Update(TenantService.getClusterId(tenantId)));
        JSONObject conf = new JSONObject();
        conf.put("mserviceUrl", mserviceUrl);
        conf.put("tenantNumber", tenantNumber);
        // Uses token retrieval that does not throw, so accessToken is null in the result when
        // login fails.
        conf.put("accessToken", getAccessToken(mserviceUrl, tenantNumber, String.valueOf(dcId), false));
        return conf;
    }

    /**
     * 在数据中心部署dm(参数同管理中心自身部署: dmurl, ver, productName, isv, md5, unzip, productNumber, category), 返回部署任务id
     */
    public static String deployDm(String mserviceUrl, String accessToken, String tenantNumber, Map<String, String> args) {
        // Sends the args map as a flat JSON object and returns data.taskid from the reply.
        return post(mserviceUrl + API_UPGRADE_DEPLOY, tenantNumber, accessToken, JSON.toJSONString(args))
                .getJSONObject("data").getString("taskid");
    }

    /**
     * 数据中心全部升级后提交重建任务, 返回应答 {success, data:{taskId}}
     */
    public static String afterDCUpgrade(String tenantAlias, String mserviceUrl, String accessToken, String updateId, String ver,
                                        String isv, String appGroup, boolean allAppGray) {
        JSONObject body = new JSONObject();
        body.put("updateId", updateId);
        body.put("ver", ver);
        body.put("isv", isv);
        body.put("appGroup", appGroup);
        body.put("allAppGray", allAppGray);
        return post(mserviceUrl + API_AFTER_DC_UPGRADE, tenantAlias, accessToken, body.toJSONString()).toJSONString();
    }

    /**
     * 重建任务的日志, 应答 {success, data:{status, logs}}, status 2 执行中
     */
    public static String getAfterDcUpgradeLog(String tenantAlias, String mserviceUrl, String accessToken, String taskId, long start) {
        JSONObject body = new JSONObject();
        body.put("taskId", taskId);
        body.put("start", start);
        return post(mserviceUrl + API_AFTER_DC_UPGRADE_LOG, tenantAlias, accessToken, body.toJSONString()).toJSONString();
    }

    public static JSONObject getJsonObject(String json) {
        return JSON.parseObject(json);
    }

    /**
     * 返回 success 为 true 的应答, 否则抛出 KDException
     */
    static JSONObject post(String url, String tenantAlias, String accessToken, String json) {
        // Every request carries the tenant alias as the tenantid header and has a 30-second
        // timeout.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json;charset=UTF-8").header("tenantid", tenantAlias)
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        // Leaving out an empty token lets the token request itself go out without authentication.
        if (StringUtils.isNotEmpty(accessToken)) {
            request.header("access_token", accessToken);
        }
        JSONObject resp;
        try {
            // The HTTP status is not checked; the success flag in the body decides the outcome, so
            // a reply body that is not JSON fails while parsing.
            resp = JSONObject.parseObject(CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("609", "请求mservice接口[%s]失败：%s"), url, e.getMessage());
        }
        // A body that parses to null is reported as a failure with a null detail.
        if (resp == null || !Boolean.TRUE.equals(resp.getBoolean("success"))) {
            throw new KDException(new ErrorCode("609", "mservice接口[%s]返回失败：%s"), url,
                    resp == null ? null : resp.toJSONString());
        }
        return resp;
    }
}
