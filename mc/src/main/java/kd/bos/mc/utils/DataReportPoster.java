/*
 * Builds a JSON body of a cluster's event data at construction and posts it to the configured
 * report URL when run. Callers check isAvailable before scheduling, because run reads the URL
 * again at send time.
 */
package kd.bos.mc.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCProperties;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 数据上报：将集群的事件(升级、许可激活等)发送到上报地址(mc.datareport.url)
 */
public class DataReportPoster implements Runnable {

    static final String URL_KEY = "mc.datareport.url";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(DataReportPoster.class);

    private final JSONObject data = new JSONObject();

    public DataReportPoster(List<String> events, Long envId, Long[] dcIds, List<Long> tenantIds, JSONObject status,
                            PatchInfo patchInfo, List<License> licenses) {
        data.put("events", events);
        data.put("envId", envId);
        data.put("dcIds", dcIds);
        data.put("tenantIds", tenantIds);
        data.put("status", status);
        // Only the product keys are reported, not their details, and null patch info becomes a
        // null field.
        data.put("products", patchInfo == null ? null : patchInfo.getProductInfo().keySet());
        // Licenses are reduced to their count.
        data.put("licenses", licenses == null ? null : licenses.size());
    }

    public boolean isAvailable() {
        return StringUtils.isNotEmpty(MCProperties.get(URL_KEY));
    }

    @Override
    public void run() {
        try {
            // Uses a 30-second request timeout. The URL is read at send time, so a change after
            // construction takes effect.
            HttpRequest request = HttpRequest.newBuilder(URI.create(MCProperties.get(URL_KEY))).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(data.toJSONString(), StandardCharsets.UTF_8)).build();
            // The response body and status are ignored. Only exceptions, such as connection
            // failures, are logged.
            HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            LOGGER.error("data report error.", e);
        }
    }
}
