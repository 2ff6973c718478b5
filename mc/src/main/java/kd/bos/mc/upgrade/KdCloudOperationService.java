/*
 * Builds per-environment descriptors for a fixed set of cloud-console API operations, then sends
 * them as HTTP requests to list running service pods, restart services, and lock or unlock a
 * cluster. A caller gets the singleton and calls loadKdCloudOperationsInfo with an Environment to
 * get a map keyed by operation name. It then passes that map to fetchEnvApps, restartApps,
 * lockCluster or unlockCluster. Each of these goes through sendRequest2Kdcloud, which sends a POST
 * body or a GET query, parses the JSON reply and logs only its errcode and description; success is
 * judged by errcode 0.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.MCProperties;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.util.StringUtils;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;

/**
 * 通过金蝶云平台接口获取应用、重启应用、锁定/解锁集群
 */
public class KdCloudOperationService {



    /**
     * Must be volatile for the double-checked locking below: without it, another thread could see
     * a non-null reference before the constructor's writes are visible.
     */
    private static volatile KdCloudOperationService kdCloudOperationService;

    /**
     * Operations sent as POST. Each name is both the key in the map built by
     * loadKdCloudOperationsInfo and the key used to look up its URL in MCProperties, and
     * unlockCluster reads the entry under this exact spelling, so the three must stay in step.
     */
    private static final String[] POST_API_LIST = new String[]{"serviceRestart", "envRestart", "lockCluster", "unlockCLuster"};

    /**
     * Operations sent as GET, with their parameters appended to the URL as a query string.
     */
    private static final String[] GET_API_LIST = new String[]{"getEnvApps", "getServiceInfo", "getConfigMap"};

    /**
     * The outer null check avoids locking once the instance exists; the inner one stops two
     * threads that both saw null from each creating an instance.
     */
    public static KdCloudOperationService getKdCloudOperationService() {
        if (kdCloudOperationService == null) {
            synchronized (KdCloudOperationService.class) {
                if (kdCloudOperationService == null) {
                    kdCloudOperationService = new KdCloudOperationService();
                }
            }
        }
        return kdCloudOperationService;
    }

    /**
     * System log; used when no upgrade log helper is given, and always for retry waits and
     * getConfigMap failures.
     */
    private static Logger LOGGER = LoggerBuilder.gotLogger(KdCloudOperationService.class);


    /**
     * Numeric service status codes returned by the API, with display labels. fetchEnvApps compares
     * them as strings, so a pod whose status is "1", "5" or "6" is skipped.
     */
    public enum ServiceStatus {
        STOPPED("已停止", 1),

        RUNNING("运行中", 2),

        STARTING("正在启动", 3),

        FAILED("启动失败", 4),

        STOPPING("正在停止", 5),

        DISABLE("禁用", 6);

        private int code;
        private String status;

        ServiceStatus(String status, int code) {
            this.code = code;
            this.status = status;
        }

        /**
         * Linear scan over the constants; a code with no constant, such as 0 or 7, yields null.
         */
        public static String getStatus(int code) {
            for (ServiceStatus status : ServiceStatus.values()) {
                if (status.getCode() == code) {
                    return status.status;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Returns seven entries, one per name in the two arrays, all built from the same environment's
     * cname, pid, region and headers. It throws KDException with code 619 for a null env and 626
     * when any of the six cloud settings is empty, so a caller gets either a full map or an
     * exception.
     */
    public HashMap<String, KdCloudOperationInfo> loadKdCloudOperationsInfo(Environment env) throws KDException {

        if(env == null){
            ErrorCode error = new ErrorCode(String.valueOf(619), "无法获取环境信息");
            throw new KDException(error, new Object[0]);
        }

        String region = env.getKdcloud_region();
        String pid = env.getKdcloud_pid();
        String cname = env.getKdcloud_cname();
        String X_Console_Ukey = env.getKdcloud_xconsoleukey();
        String X_Api_ClientID = env.getKdcloud_xapiclientid();
        String X_Api_ClientSecret = env.getKdcloud_xapiclientsecret();

        // 完整性校验
        if(StringUtil.isEmpty(region) || StringUtil.isEmpty(pid) || StringUtil.isEmpty(cname)
                || StringUtil.isEmpty(X_Console_Ukey) || StringUtil.isEmpty(X_Api_ClientID)
                || StringUtil.isEmpty(X_Api_ClientSecret)){
            // The message carries envNumber so the operator can tell which environment's cloud
            // settings to fill in.
            ErrorCode error = new ErrorCode(String.valueOf(626), String.format("请完善环境(envNumber=%s)相关的金蝶云平台信息",env.getEnvNumber()));
            throw new KDException(error, new Object[0]);
        }

        // 获取金蝶云请求公共header
        Header[] headers = new BasicHeader[3];
        // These credential headers are attached to every operation built below, since the same
        // array is handed to each one.
        headers[0] = new BasicHeader("X-Console-Ukey", X_Console_Ukey);
        headers[1] = new BasicHeader("X-Api-ClientID", X_Api_ClientID);
        headers[2] = new BasicHeader("X-Api-ClientSecret", X_Api_ClientSecret);

        HashMap<String, KdCloudOperationInfo> result = new HashMap<>();

        for(String operation: POST_API_LIST){
            // The boolean marks the operation as POST, which is what sendRequest2Kdcloud uses to
            // choose between a body and a query string.
            KdCloudOperationInfo kdCloudOperationInfo = new KdCloudOperationInfo(MCProperties.get4GPaas(operation),true, headers, cname ,pid ,region,operation, env.getEnvNumber());
            result.put(operation, kdCloudOperationInfo);
        }

        for(String operation: GET_API_LIST){
            KdCloudOperationInfo kdCloudOperationInfo = new KdCloudOperationInfo(MCProperties.get4GPaas(operation),false, headers, cname ,pid ,region,operation, env.getEnvNumber());
            result.put(operation, kdCloudOperationInfo);
        }
        return result;

    }

    /**
     * Sends once and retries only when the first reply's errcode is 5003; once retrying, any
     * non-zero errcode keeps it going. With retryCount 5 it makes up to six more requests,
     * sleeping 1, 4, 9, 16, 25 and 36 seconds after each failure (91 s in all). It returns the
     * last reply even if that still failed, so callers must check errcode.
     */
    private JSONObject sendRequest2Kdcloud(KdCloudOperationInfo operationInfo, String params, UpgradeLoggerHelper loggerHelper, int retryCount) throws Exception {
        JSONObject response = sendRequest2Kdcloud(operationInfo,params,loggerHelper);
        // getInteger yields null when errcode is absent; Objects.equals then treats that reply as
        // not needing a retry.
        Integer errCode = response.getInteger("errcode");
        // errcode为5003时重试
        if(Objects.equals(errCode, 5003)){
            int retryCurrentCount = 0;
            while(retryCurrentCount<=retryCount){
                retryCurrentCount++;
                response = sendRequest2Kdcloud(operationInfo,params,loggerHelper);
                if(Objects.equals(response.getInteger("errcode"), 0)){
                    return response;
                }
                // 失败后等待（重试次数）^2秒进行重试
                long retryInterval = (long) Math.pow(retryCurrentCount,2);
                LOGGER.info(String.format("当前已重试%s次，等待%s秒后重试", retryCurrentCount, retryInterval));
                Thread.sleep(retryInterval*1000);
            }
            return response;
        }
        return response;
    }

    /**
     * 记录到升级日志；不在升级中调用(如集群列表的强制解锁)时无升级日志，只记录到系统日志
     */
    private static void log(UpgradeLoggerHelper loggerHelper, String msg) {
        if (loggerHelper == null) {
            LOGGER.info(msg);
        } else {
            loggerHelper.info(msg);
        }
    }

    /**
     * Single attempt with no errcode-based retry. Any retrying inside HttpsHelper.post uses its
     * default retry count.
     */
    private JSONObject sendRequest2Kdcloud(KdCloudOperationInfo operationInfo, String params, UpgradeLoggerHelper loggerHelper) throws Exception {
        // 发起请求
        String url = operationInfo.getUrl();
        String api_response;
        if(operationInfo.isPost()){
            log(loggerHelper, String.format("POST:url->%s, params->%s", url, params));
            // Builds the POST body from "k=v&k=v" text. A piece whose split is not exactly two
            // parts is dropped, e.g. "timeout=" or "a=b=c". Values are stored as raw strings.
            String[] param = params.split("&");
            Map<String, Object> body = new HashMap<>();
            for(String string: param){
                String[] pair = string.split("=");
                if(pair.length==2){
                    body.put(pair[0],pair[1]);
                }
            }
            api_response = HttpsHelper.post(url, operationInfo.getHeaders(),body, HttpsHelper.getTimeoutDefault(),HttpsHelper.getRetryTimeDefault());
        }else{
            // Parameters are appended after "?" exactly as given; nothing here URL-encodes them.
            String url_get = String.format("%s?%s", url, params);
            log(loggerHelper, String.format("GET:url->%s", url_get));
            api_response = HttpsHelper.get(url_get, operationInfo.getHeaders());
        }
        JSONObject result = JSONObject.parseObject(api_response);

        // 记录日志
        JSONObject response_log = new JSONObject();
        response_log.put("errcode",result.get("errcode"));
        response_log.put("description",result.get("description"));
        log(loggerHelper, String.format("response->%s",response_log.toJSONString()));

        return result;
    }

    /**
     * 根据环境、集群名称、pid获取应用列表
     */
    public ArrayList<HashMap<String, String>> fetchEnvApps(Map<String, KdCloudOperationInfo> operations,
                                                                  UpgradeLoggerHelper loggerHelper) throws Exception {
        // Queries pods for the cluster with up to 5 retries. Returns null when errcode is not "0"
        // or data is missing or empty. Otherwise it returns a list, which is empty if every pod is
        // filtered out.
        KdCloudOperationInfo operation = operations.get("getEnvApps");
        String params = "region=" + operation.getRegion() + "&cname=" + operation.getCname() + "&pid=" + operation.getPid();
        JSONObject response = sendRequest2Kdcloud(operation,params,loggerHelper, 5);

        String errCode = response.getString("errcode");
        if (!"0".equals(errCode)) {
            return null;
        }

        JSONArray apps = response.getJSONArray("data");
        if (Objects.isNull(apps) || apps.isEmpty()) {
            return null;
        }

        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        for (Object o : apps) {
            JSONObject json = (JSONObject) o;
            String status = json.getString("status");
            // Status values arrive as strings, so each enum code is turned into text before
            // comparing.
            boolean isDisable = String.valueOf(ServiceStatus.DISABLE.getCode()).equals(status);
            boolean isStop = String.valueOf(ServiceStatus.STOPPED.getCode()).equals(status);
            boolean isStopping = String.valueOf(ServiceStatus.STOPPING.getCode()).equals(status);
            if (isDisable || isStop || isStopping) {
                continue;
            }

            // 从envs和env_map提取元数据
            JSONArray envs = JSON.parseObject(json.getString("envs")).getJSONArray("env");
            JSONArray envMap = JSON.parseObject(json.getString("envs")).getJSONArray("env_map");
            JSONArray configData = new JSONArray();
            if (envMap != null && !envMap.isEmpty()) {
                for (Object _envMap : envMap) {
                    JSONObject jsonObject = (JSONObject) _envMap;
                    String group = jsonObject.getString("group");
                    if (StringUtils.isNotEmpty(group)) {
                        // From here on, operation stays the getConfigMap entry for the rest of the
                        // method, including the clusterName comparison below and all later pods.
                        operation = operations.get("getConfigMap");
                        String _params = "region=" + operation.getRegion() + "&name=" + group + "&pid=" + operation.getPid();
                        JSONObject configRes = sendRequest2Kdcloud(operation, _params, loggerHelper,5);

                        String _errCode = configRes.getString("errcode");
                        if ("0".equals(_errCode)) {
                            // Each successful group replaces configData, so with several groups
                            // the last successful one is searched. A failed group keeps the
                            // previous data, which starts empty for each pod.
                            configData = configRes.getJSONArray("data");
                        } else {
                            LOGGER.info(String.format("getConfigMap Api response: %s", configRes.toJSONString()));
                        }
                    }
                }
            }

            // These are reset for every pod, so values never carry over from one pod to the next.
            boolean isSetClusterName = false;
            boolean isMc = false;
            String bosLibs = null;
            String bizLibs = null;
            String trdLibs = null;
            String cusLibs = null;
            String appstoreUrl = null;
            if (Objects.nonNull(envs) && !envs.isEmpty()) {
                for (Object _env : envs) {
                    JSONObject env = (JSONObject) _env;
                    String key = env.getString("k");
                    String value = env.getString("v");
                    // Only APPSTORE_URL and clusterName fall back to the config map when their env
                    // value is empty; the lib settings are taken as they are.
                    switch (key) {
                        case "APPSTORE_URL":
                            if (StringUtils.isNotEmpty(value)) {
                                appstoreUrl = value;
                            } else {
                                appstoreUrl = getConfigMapValue(configData, "APPSTORE_URL");
                            }
                            break;
                        case "clusterName":
                            if (StringUtils.isEmpty(value)) {
                                value = getConfigMapValue(configData, "clusterName");
                            }
                            // A pod counts as part of this cluster only if its clusterName, from
                            // env or config map, equals the cluster name held by operation.
                            if (StringUtils.isNotEmpty(value) && value.equals(operation.getClusterName())) {
                                isSetClusterName = true;
                            }
                            break;
                        case "isMC":
                            if("true".equals(value))
                                isMc = true;
                            break;
                        case "BOSLIBS":
                            bosLibs = value;
                            break;
                        case "BIZLIBS":
                            bizLibs = value;
                            break;
                        case "TRDLIBS":
                            trdLibs = value;
                            break;
                        case "CUSLIBS":
                            cusLibs = value;
                            break;
                        default:
                            break;
                    }
                }
            }

            // A pod is kept only with a non-empty store URL, a matching cluster name, and isMC not
            // "true". Otherwise it is logged as not belonging to this cluster and skipped.
            if (StringUtils.isEmpty(appstoreUrl) || !isSetClusterName || isMc) {
                loggerHelper.info(String.format("忽略pod(name=%s),因其不属于此集群的苍穹pod", json.getString("name")));
                continue;
            }

            // bosLibs and trdLibs get default file names, while bizLibs and cusLibs may be put
            // into the map as null.
            if(StringUtils.isEmpty(bosLibs)){
                bosLibs = "bos.xml";
            }
            if(StringUtils.isEmpty(trdLibs)){
                trdLibs = "trd.xml";
            }

            HashMap<String, String> app = new HashMap<>();
            app.put("name", json.getString("name"));
            app.put("status", status);
            app.put("bosLibs", bosLibs);
            app.put("bizLibs", bizLibs);
            app.put("trdLibs", trdLibs);
            app.put("cusLibs", cusLibs);
            app.put("appstoreUrl", appstoreUrl);
            result.add(app);
        }
        return result;
    }

    /**
     * 从configMap中获取指定key的值
     */
    private String getConfigMapValue(JSONArray confMap, String key) {
        // The first entry whose name matches wins. When none matches, StringUtils.getEmpty() is
        // returned, and callers test that with isEmpty/isNotEmpty.
        for (Object o : confMap) {
            JSONObject object = (JSONObject) o;
            if (key.equals(object.getString("name"))) {
                return object.getString("value");
            }
        }
        return StringUtils.getEmpty();
    }


    /**
     * 重启应用
     */
    public boolean restartApps(Map<String, KdCloudOperationInfo> operations, List<String> apps, UpgradeLoggerHelper loggerHelper) throws Exception {
        // Restarts each app by service name, with up to 5 retries per app. A failure is logged and
        // the loop carries on, so every app is attempted. Returns false if any restart failed, and
        // true for an empty list.
        KdCloudOperationInfo operation = operations.get("serviceRestart");
        boolean isAllSuccess = true;
        for(String appName: apps){
            String params = "region=" + operation.getRegion() + "&sname=" + appName + "&pid=" + operation.getPid();
            JSONObject response = sendRequest2Kdcloud(operation,params,loggerHelper,5);
            Integer errCode = response.getInteger("errcode");
            if(!Objects.equals(errCode, 0)){
                loggerHelper.error(String.format("The service restart failed. [name=%s,cluster=%s]",appName, operation.getCname()));
                isAllSuccess = false;
            }
        }
        return isAllSuccess;
    }


    public boolean lockCluster(Map<String, KdCloudOperationInfo> operations, int maxLockSeconds, UpgradeLoggerHelper loggerHelper) throws Exception {
        KdCloudOperationInfo operation = operations.get("lockCluster");
        // timeout tells the API how many seconds the lock may be held. Locking is tried once with
        // no errcode-based retry, and the result is true only for errcode 0.
        String params = "region=" + operation.getRegion() + "&cname=" + operation.getCname() + "&pid=" + operation.getPid() + "&timeout=" + maxLockSeconds;
        JSONObject response = sendRequest2Kdcloud(operation,params,loggerHelper);
        Integer status = response.getInteger("errcode");
        return Objects.equals(status, 0);
    }

    public boolean unlockCluster(Map<String, KdCloudOperationInfo> operations,UpgradeLoggerHelper loggerHelper) throws Exception {
        // Looked up under the key spelled as in POST_API_LIST; a single attempt whose result is
        // true only for errcode 0.
        KdCloudOperationInfo operation = operations.get("unlockCLuster");
        String params = "region=" + operation.getRegion() + "&cname=" + operation.getCname() + "&pid=" + operation.getPid();
        JSONObject response = sendRequest2Kdcloud(operation,params,loggerHelper);
        Integer status = response.getInteger("errcode");
        return Objects.equals(status, 0);
    }

}
