/*
 * Reads settings from JVM system properties and JSON files from the class path.
 */
package kd.bos.mc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;

/**
 * 管理中心配置：取系统属性；随程序发布的数据文件
 */
public class MCProperties {

    public static String get(String key) {
        return System.getProperty(key);
    }

    /**
     * 金蝶云平台运维接口地址: 系统属性 gpaas.url 下的操作名, 如 http://host/api/unlockCLuster
     */
    public static String get4GPaas(String operation) {
        String base = get("gpaas.url");
        // Null when gpaas.url is unset or empty.
        if (base == null || base.isEmpty()) {
            return null;
        }
        // A slash is added only when the base lacks one: base a/api with unlock gives
        // a/api/unlock, and a/api/ gives the same.
        return (base.endsWith("/") ? base : base + "/") + operation;
    }

    /**
     * 读取类路径下的json数据文件
     */
    public static JSONObject getResource(Class<?> clazz, String name) throws IOException {
        try (InputStream in = clazz.getClassLoader().getResourceAsStream(name)) {
            // A missing resource surfaces as IOException instead of null; try-with-resources
            // closes the stream.
            if (in == null) {
                throw new IOException("resource not found: " + name);
            }
            return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
