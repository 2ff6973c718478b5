/*
 * Calls the Yunzhijia open API to create a company and maps the reply into YzjCompany.
 * createYzjCompany posts data as JSON to the base URL plus the create path. It throws an Exception
 * with the raw body when the reply parses to null, or with the API's error field when success is
 * not true.
 */
package kd.bos.mc.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.mode.YzjCompany;
import kd.bos.util.StringUtils;

/**
 * 云之家开放接口
 */
public class YZJApiUtil {

    private static final String API_CREATE_COMPANY = "/openaccess/company/create";

    /**
     * 新建工作圈, data 含 account(管理员云之家账号)、name 与 companyname(工作圈名称); 返回工作圈 eid 与 key 文件内容
     */
    public static YzjCompany createYzjCompany(String yzjUrl, Map<String, Object> data) throws Exception {
        if (StringUtils.isEmpty(yzjUrl)) {
            throw new Exception("未配置云之家地址(yzj.url)");
        }
        // One trailing slash on the base is removed so the path's leading "/" is not doubled.
        String url = (yzjUrl.endsWith("/") ? yzjUrl.substring(0, yzjUrl.length() - 1) : yzjUrl) + API_CREATE_COMPANY;
        // Each call builds a new HttpClient; the request times out after 30 seconds.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(data), StandardCharsets.UTF_8)).build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        JSONObject resp = JSON.parseObject(body);
        if (resp == null || !resp.getBooleanValue("success")) {
            throw new Exception(resp == null ? body : resp.getString("error"));
        }
        JSONObject result = resp.getJSONObject("data");
        YzjCompany company = new YzjCompany();
        // Name and account come from the input map, and an absent key becomes the text "null"; eid
        // and key come from the reply's data object.
        company.setCompanyName(String.valueOf(data.get("companyname")));
        company.setYzjAccount(String.valueOf(data.get("account")));
        company.setEid(result.getString("eid"));
        company.setKeyFile(result.getString("key"));
        company.setYzjurl(yzjUrl);
        return company;
    }
}
