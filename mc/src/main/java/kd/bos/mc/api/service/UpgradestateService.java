/*
 * Reports the state of one datacenter upgrade task, found by taskid in mc_datacenter_update_log.
 * Without the log or cosmicOnly flag it returns the stored log text along with the script's bare
 * file name. With either flag it asks the remote service for the live status instead. It calls
 * that service directly for MC's own datacenter, and otherwise goes through getParamsByDcId, which
 * resolves tenant number, service URL and access token from the datacenter's tenant and cluster.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

@McApiAuth(type = 5)
public class UpgradestateService extends McApiService {

    @McApiParam(name = "taskid")
    public long taskId;

    @McApiParam(notNull = false)
    public boolean log = false;
    
    @McApiParam(notNull = false)
    public boolean cosmicOnly = false;
    
    private static final String LOG_PARAM_TENANT_NUMBER = "tenantNumber";
    private static final String LOG_PARAM_MSERVICEURL = "mserviceUrl";
    private static final String LOG_PARAM_ACCESSTOKEN = "accessToken";
    private static final String LOG_RETURN_LOGS = "logs";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradestateService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        DynamicObject logData = QueryServiceHelper.queryOne("mc_datacenter_update_log",
                "id,scriptname,userid,log,datacenterid,version", new QFilter[] { new QFilter("id", "=", taskId) });
        if (Objects.isNull(logData)) {
            // A missing record is answered with code 601 and a message asking the caller to wait
            // until the upgrade sends back its log.
            return error(601, "暂无日志记录，请等待升级回传输出日志");
        }
        JSONObject data = new JSONObject();
        String scriptName = logData.getString("scriptname");
        // Only the file name is kept, e.g. "scripts/v2/run.sql" becomes "run.sql".
        scriptName = FilenameUtils.getName(scriptName);
        data.put("scriptname", scriptName);
        if (log || cosmicOnly) {
            try {
                // The record's userid column is sent as the log id and its version column as the
                // remote task id; the request's taskid is used only to find the record.
                long logId = logData.getLong("userid");
                long dcId = logData.getLong("datacenterid");
                String taskId = Long.toString(logData.getLong("version"));

                // 获取升级状态
                if (Constants.MC_SELF_DATACENTER_ID.equals(dcId)) {
                    // On success the remote result replaces data, so the script name is not part
                    // of this response.
                    data = MserviceApiUtil.getUpgradeStatus("s", taskId, Long.toString(logId));
                } else {
                    Map<String, Object> logParams = getParamsByDcId(dcId);
                    String tenantNumber = (String)logParams.get(LOG_PARAM_TENANT_NUMBER);
                    String mserviceUrl = (String)logParams.get(LOG_PARAM_MSERVICEURL);
                    String accessToken = (String)logParams.get(LOG_PARAM_ACCESSTOKEN);
                    data = MserviceApiUtil.getUpgradeStatus("s", mserviceUrl, accessToken, taskId, Long.toString(logId), tenantNumber);
                }
                return success(data);
            } catch (Exception e) {
                String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
                LOGGER.error(msg);
                // If the remote call fails, data still holds the script name; the stack trace is
                // added under logs and the whole object is sent as a JSON string in the error
                // message.
                data.put(LOG_RETURN_LOGS, msg);
                return error(JSONObject.toJSONString(data));
            }
        }
        data.put(LOG_RETURN_LOGS, logData.getString("log"));
        return success(data);
    }

    /**
     * Follows the datacenter to its tenant id, the tenant to its billno and cluster, and the
     * cluster to an environment id and service URL, then requests a token. A zero id or a missing
     * datacenter or tenant returns an empty map, so the caller then passes null tenant number, URL
     * and token.
     */
    private static Map<String, Object> getParamsByDcId(long dcId) {
        Map<String, Object> params = new HashMap<>();
        if (0 == dcId) {
            return params;
        }
        DynamicObject dc = QueryServiceHelper.queryOne("mc_datacenter_entity", "tenantid", new QFilter[] { new QFilter("id", "=", dcId) }); // 查询数据中心
        if (Objects.isNull(dc)) {
            return params;
        }
        long tenantId = dc.getLong("tenantid"); // 租户id
        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "billno,cluster",
                new QFilter[] { new QFilter("id", "=", tenantId) });
        if (Objects.isNull(tenant)) {
            return params;
        }
        long envId = BGUtils.getClusterId4Update(tenant.getLong("cluster")); // 获取环境id
        String tenantNumber = tenant.getString("billno"); // 租户编码
        String mserviceUrl = UpgradeUtil.getMserviceUrl(envId);
        params.put(LOG_PARAM_TENANT_NUMBER, tenantNumber);
        params.put(LOG_PARAM_MSERVICEURL, mserviceUrl);
        String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantNumber, Long.toString(dcId), false);
        params.put(LOG_PARAM_ACCESSTOKEN, accessToken);
        return params;
    }
}
