/*
 * Thin wrappers over HttpURLConnection for downloading a file, posting JSON with retries, plain
 * GETs and reachability checks. Every request goes through open, which sets the method, equal
 * connect and read timeouts, and any optional headers. Every reply except the one in connect
 * passes through checkStatus, so a non-2xx status surfaces as an IOException. Each connection is
 * disconnected in a finally block whether or not the call succeeds.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import kd.bos.log.LoggerBuilder;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.slf4j.Logger;

import com.alibaba.fastjson.JSON;

/**
 * http(s)请求及文件下载
 */
public class HttpsHelper {

    private static final Logger LOGGER = LoggerBuilder.gotLogger(HttpsHelper.class);

    private static final int TIMEOUT_DEFAULT = 30000;

    private static final int RETRY_TIME_DEFAULT = 3;

    private final String url;

    public HttpsHelper(String url) {
        this.url = url;
    }

    /**
     * 下载文件到本地
     *
     * @param localPath 本地文件路径
     * @return 本地文件
     * @throws IOException 下载异常
     */
    public File download(String localPath) throws IOException {
        // Uses the 30-second default for both connecting and reading.
        HttpURLConnection conn = open(url, "GET", null, TIMEOUT_DEFAULT);
        try {
            checkStatus(conn);
            File file = new File(localPath);
            try (InputStream in = conn.getInputStream()) {
                // Overwrites any existing file at localPath; parent directories are not created
                // here.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        } finally {
            conn.disconnect();
        }
    }

    public static String post(String url, Header[] headers, Map<String, Object> body, int timeout, int retries) throws IOException {
        IOException last = null;
        // retries counts extra attempts: a value of 3 means up to 4 requests. Each attempt reopens
        // the connection and resends the body.
        for (int i = 0; i <= retries; i++) {
            HttpURLConnection conn = open(url, "POST", headers, timeout);
            try {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
                }
                checkStatus(conn);
                return IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                LOGGER.error(String.format("post %s failed, retry %s", url, i), e);
                last = e;
            } finally {
                conn.disconnect();
            }
        }
        throw last;
    }

    public static String get(String url, Header[] headers) throws IOException {
        HttpURLConnection conn = open(url, "GET", headers, TIMEOUT_DEFAULT);
        try {
            checkStatus(conn);
            return IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 地址是否可以连通
     */
    public static boolean connect(String url) {
        try {
            HttpURLConnection conn = open(url, "GET", null, 3000);
            try {
                // Any HTTP status, even 404 or 500, counts as reachable. Only a failure to connect
                // or read within 3 seconds makes this return false.
                return conn.getResponseCode() > 0;
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            LOGGER.error(String.format("connect %s failed: %s", url, e.getMessage()));
            return false;
        }
    }

    public static int getTimeoutDefault() {
        return TIMEOUT_DEFAULT;
    }

    public static int getRetryTimeDefault() {
        return RETRY_TIME_DEFAULT;
    }

    private static HttpURLConnection open(String url, String method, Header[] headers, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        if (headers != null) {
            for (Header header : headers) {
                conn.setRequestProperty(header.getName(), header.getValue());
            }
        }
        return conn;
    }

    private static void checkStatus(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Integer division groups codes by hundreds, so 200 to 299 pass while, for example, 302 or
        // 404 throw.
        if (code / 100 != 2) {
            throw new IOException(String.format("请求%s失败，状态码%s", conn.getURL(), code));
        }
    }
}
