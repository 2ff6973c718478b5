/*
 * Builds JSON arrays for cluster login: the tenants of a cluster by number, and the enabled data
 * centers of a tenant, with ids rendered as strings.
 */
package kd.bos.mc.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.service.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 集群登录所需的租户及数据中心信息
 */
public class WelkinLoginUtil {

    private WelkinLoginUtil() {
    }

    /**
     * 集群下的租户：[{tenantid, tenantnumber}]
     */
    public static JSONArray getTenantListByEnvrionmentNumber(String envNum) {
        // Matches on the cluster's number; no match gives an empty array, not an error.
        DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants", "id,billno",
                new QFilter[]{new QFilter("cluster.number", "=", envNum)});
        JSONArray res = new JSONArray();
        for (DynamicObject tenant : tenants) {
            JSONObject json = new JSONObject();
            json.put("tenantid", tenant.getString("id"));
            json.put("tenantnumber", tenant.getString("billno"));
            res.add(json);
        }
        return res;
    }

    /**
     * 租户下启用的数据中心：[{id, number, name}]，无可用数据中心时抛出612
     */
    public static JSONArray getAllDataCenter(String tenantNumber, String envNum) {
        // envNum is not used in the query, only in the error message.
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);
        JSONArray res = new JSONArray();
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", "id,number,name",
                new QFilter[]{new QFilter("tenantid", "=", tenantId), new QFilter("enable", "=", "1")});
        for (DynamicObject dc : dcs) {
            JSONObject json = new JSONObject();
            json.put("id", dc.getString("id"));
            json.put("number", dc.getString("number"));
            json.put("name", dc.getString("name"));
            res.add(json);
        }
        // An empty result is an error here, unlike the tenant list: a KDException with code 612
        // naming both the cluster and the tenant.
        if (res.isEmpty()) {
            throw new KDException(new ErrorCode(String.valueOf(612),
                    String.format("集群%s下租户%s无可用数据中心", envNum, tenantNumber)));
        }
        return res;
    }
}
