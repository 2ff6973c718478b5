/*
 * Checks whether an OLAP service answers an authenticated request, and reads mc_olap_entity
 * records and the data center references to them.
 */
package kd.bos.mc.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 多维数据库(mc_olap_entity)服务
 */
public class OlapService {

    private static final String ENTITY = "mc_olap_entity";
    /**
     * Connect and read timeouts, in milliseconds.
     */
    private static final int TIMEOUT = 5000;

    /**
     * 以用户名、密码访问多维数据库服务的在线检查接口
     *
     * @return 服务在线且认证通过为true
     */
    public static boolean checkIsOnline(String ip, String port, String username, String password) throws IOException {
        // The URL is built from ip and port using http and the fixed path /olap/online.
        HttpURLConnection conn = (HttpURLConnection) new URL(String.format("http://%s:%s/olap/online", ip, port)).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        // Basic authentication: "user:pass" is encoded as UTF-8 bytes and then as Base64.
        String auth = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        conn.setRequestProperty("Authorization", "Basic " + auth);
        try {
            // Only status 200 counts as online. Connection errors propagate as IOException, and
            // disconnect runs in both cases.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * @return 已保存的（加密）密码，无记录时为null
     */
    public static String getPassword(Long id) {
        DynamicObject olap = QueryServiceHelper.queryOne(ENTITY, "password", new QFilter[]{new QFilter("id", "=", id)});
        return Objects.isNull(olap) ? null : olap.getString("password");
    }

    /**
     * 是否被数据中心使用（olapids以逗号分隔）
     */
    public static boolean isUsed(Long id) {
        // Scans the olapids of every data center, since the filter is null.
        for (DynamicObject dc : QueryServiceHelper.query("mc_datacenter_entity", "olapids", null)) {
            String ids = dc.getString("olapids");
            // Both sides are padded with commas so only whole ids match. With olapids "3,12", id
            // 12 finds ",12,", while id 1 does not match ",3,12,".
            if (ids != null && ("," + ids + ",").contains("," + id + ",")) {
                return true;
            }
        }
        return false;
    }
}
