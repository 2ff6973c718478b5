/*
 * Sends JSON requests to a remote HTTP service and returns its raw response text. Each public post
 * overload turns the parameter object into JSON and encrypts it into a body holding eid, a random
 * nonce and data. It then hands that body to a private post overload, which tries the request up
 * to three times. Before a response is returned, a missing or blank "data" field is rewritten as
 * an empty list. The SyncParam variant also records the outcome and a message on the SyncParam it
 * was given, while generateResultMsg builds a small error JSON string.
 */
package kd.bas.tenant.utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bas.tenant.model.SyncParam;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * @description 工具类
 */
public class Utils {

    /**
     * 日志实例
     */
    private static final Logger LOGGER = Logger.getLogger(Utils.class);

    public static final String END_DATE = "{ts'2999-12-31 00:00:00'}";

    /**
     * 默认重试次数
     */
    private static final int DEFAULT_RETRY_COUNT = 3;

    /**
     * 默认 连接超时时间为 180 秒
     */
    private static final int DEFAULT_CONNECTIONTIMEOUT = 180000;

    /**
     * 默认 读取结果超时时间为 600 秒
     */
    private static final int DEFAULT_READTIMEOUT = 600000;

    /**
     * @param errorCode 错误码
     * @param msg       消息
     * @return string json
     */
    public static String generateResultMsg(int errorCode, String msg) {
        // A null message becomes empty, so the output reads "description":"" rather than
        // "description":"null".
        if (msg == null) {
            msg = "";
        }
        // 转义消息中的反斜杠和引号，保证生成合法的JSON
        msg = msg.replace("\\", "\\\\").replace("\"", "\\\"");
        // The code is inserted as a bare number; for example generateResultMsg(1, "a\"b") yields
        // {"errorcode":1,"description":"a\"b"}.
        return String.format("{\"errorcode\":%s,\"description\":\"%s\"}", errorCode, msg);
    }

    /**
     * @param host     HostName
     * @param api      服务接口地址
     * @param paramMap 发送数据
     * @return String
     */
    public static String post(String eid, Key key, String host, String api, Object paramMap) {
        Map<String, Object> body;
        // A null parameter is sent as an empty JSON object "{}" instead of "null".
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        // If serialization or encryption fails, "" is returned and no HTTP call is made, so
        // callers see the same result as an empty response.
        try {
            String paramJson = JSONUtils.toString(paramMap);
            LOGGER.info(String.format("调用云之家接口[%s]，参数：%s", api, paramJson));
            body = getHttpRequestBody(eid, key, paramJson);
        } catch (Exception e) {
            LOGGER.error(String.format("加密发送消息到云之家的参数失败(%s)：%s", api, e.getMessage()));
            return "";
        }
        return post(host, api, body);
    }

    /**
     * @param host HostName
     * @param api  服务接口地址
     * @param body 发送数据
     * @return String
     */
    private static String post(String host, String api, Map<String, Object> body) {
        String response = "";
        Map<String, String> header = getHttpRequestHeader();
        // Host and api are joined as they are, so any separating slash must come from the caller.
        String url = host + api;
        // 默认共计尝试3次
        for (int i = 1; i <= DEFAULT_RETRY_COUNT; i++) {
            try {
                // The body is built once before the loop, so every retry resends the same nonce
                // and encrypted data.
                response = HttpClientUtils.post(url, header, body, DEFAULT_CONNECTIONTIMEOUT, DEFAULT_READTIMEOUT);
                response = nullDataToEmptyList(response);
                // The first non-blank response is returned at once. A blank response or an
                // exception moves on to the next attempt with no delay, so after three failures
                // the returned value is blank.
                if (StringUtils.isNotBlank(response)) {
                    return response;
                }
            } catch (Exception e) {
                LOGGER.error(String.format("第%s次尝试发送消息到云之家失败(%s)：%s",i,api,e.getMessage()));
                LOGGER.error(String.format("发送header：%s，body：%s",header,body));
            }
        }
        return response;
    }

    /**
     * @param syncParam 同步参数
     * @param api       服务接口地址
     * @param paramMap  发送数据
     * @return String
     */
    public static String post(SyncParam syncParam, String api, Object paramMap) {
        Map<String, Object> body;
        // Without a SyncParam there is nowhere to record the failure or the URL, so the method
        // returns early.
        if (syncParam == null) {
            return "";
        } else if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        try {
            String paramJson = JSONUtils.toString(paramMap);
            LOGGER.info(String.format("调用云之家接口[%s]，参数：%s", api, paramJson));
            body = getHttpRequestBody(syncParam, paramJson);
        } catch (Exception e) {
            // The failure is written into syncParam before returning, so callers can tell it apart
            // from an empty reply.
            syncParam.setSuccess(false);
            syncParam.setMsg("加密发送消息到云之家的参数失败");
            LOGGER.error("加密发送消息到云之家的参数失败：" + api + " 异常：" + e.getMessage());
            return "";
        }
        return post(syncParam, api, body);
    }

    /**
     * @param syncParam 同步参数
     * @param api       服务接口地址
     * @param body      发送数据
     * @return String
     */
    private static String post(SyncParam syncParam, String api, Map<String, Object> body) {
        String response = "";
        boolean isSuccess = false;
        Map<String, String> header = getHttpRequestHeader();
        // The base URL comes from syncParam, unlike the other overload, which takes the host
        // directly.
        String url = syncParam.getYzjUrl() + api;
        // 默认共计尝试3次
        for (int i = 1; i <= DEFAULT_RETRY_COUNT; i++) {
            try {
                response = HttpClientUtils.post(url, header, body, DEFAULT_CONNECTIONTIMEOUT, DEFAULT_READTIMEOUT);
                LOGGER.info("与云之家工作圈通信结果：" + response);
                response = nullDataToEmptyList(response);
                // Success means only a non-blank body; the response content itself is not checked.
                if (StringUtils.isNotBlank(response)) {
                    // 返回数据不为空
                    isSuccess = true;
                    break;
                }
            } catch (Exception e) {
                LOGGER.error(new StringBuilder().append("第").append(i)
                        .append("次尝试发送消息到云之家失败：").append(api).append(" 参数header：").append(header)
                        .append(" 参数body：").append(body).append(" 异常：").append(e.getMessage()).toString());
            }
        }
        // The message is set only on failure, so after a success any earlier message on syncParam
        // is left as it was.
        syncParam.setSuccess(isSuccess);
        if (!isSuccess) {
            syncParam.setMsg("与云之家通信失败，请稍后重试");
        }
        return response;
    }

    /**
     * 获取HTTP请求Header
     *
     * @return header
     */
    private static Map<String, String> getHttpRequestHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
        return header;
    }

    /**
     * 获取HTTP请求Body
     *
     * @param syncParam 同步参数
     * @param paramJson 发送数据
     * @return map
     * @throws Exception 异常
     */
    private static Map<String, Object> getHttpRequestBody(SyncParam syncParam, String paramJson) throws Exception {
        return getHttpRequestBody(syncParam.getEid(), syncParam.getPrivateKey(), paramJson);
    }

    /**
     * 根据公司id和密钥获取请求body
     * @param eid 公司id
     * @param key 密钥
     * @param paramJson json字符串
     * @return body
     * @throws Exception
     */
    private static Map<String, Object> getHttpRequestBody(String eid, Key key, String paramJson) throws Exception {
        Map<String, Object> mpBody = new HashMap<>();
        mpBody.put("eid", eid);
        // A fresh UUID nonce is made on each call to this method, not on each HTTP attempt.
        mpBody.put("nonce", UUID.randomUUID().toString());
        String data;
        try {
            // 通过反射调用加密方法
            Class encryptUtils = Class.forName("kd.bos.util.EncryptUtils");
            Method method = encryptUtils.getDeclaredMethod("encryptWithEncodeBase64UTF8", String.class, Key.class);
            // The class object is passed as the receiver, which works only because a static method
            // ignores its receiver.
            data = (String) method.invoke(encryptUtils, paramJson, key);
        } catch (Exception e) {
            LOGGER.info("Invoke encryptWithEncodeBase64UTF8 error: " + e.getMessage());
            throw e;
        }
        mpBody.put("data", data);
        return mpBody;
    }

    /**
     * 检查返回值，若返回数据为空，则将其设置为 []
     *
     * @param sHttpResponse 需要检查的字符串
     * @return String
     */
    private static String nullDataToEmptyList(String sHttpResponse) {
        // A blank input is returned unchanged, so the retry loops still count it as a failed
        // attempt.
        if (StringUtils.isBlank(sHttpResponse)) {
            return sHttpResponse;
        }
        try {
            Map<String, Object> resMap = (Map) JSONUtils.cast(sHttpResponse, HashMap.class, true);
            // The text is returned unchanged when parsing gives null or when "data" is present and
            // non-blank. For example, {"success":true,"data":""} becomes
            // {"success":true,"data":[]}, and key order may change because the map is
            // re-serialized.
            if (resMap == null || resMap.get("data") != null && !StringUtils.isBlank(resMap.get("data").toString())) {
                return sHttpResponse;
            }
            resMap.put("data", new ArrayList<>());
            return JSONUtils.toString(resMap);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            return sHttpResponse;
        }
    }

}
