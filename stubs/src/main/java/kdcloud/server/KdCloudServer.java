// Small replacement for the cloud-operations (PaaS) API that the management centre calls for clusters run on the cloud
// platform: getEnvApps, getConfigMap (GET), serviceRestart, lockCluster, unlockCLuster (POST, JSON body).
// It serves on 127.0.0.1 and a free port under /api/<operation>; the base URL goes into the system property
// gpaas.url. Each request must carry the console key, client id and secret given at start. The cluster's apps (pods)
// are given at start, each {"name", "env": {APPSTORE_URL, clusterName, BOSLIBS, BIZLIBS, TRDLIBS, CUSLIBS, isMC...},
// "group", "config": {...}}: env holds the pod's own variables, config those of its config map (named group), which
// an empty pod variable falls back to. A restarted app gets its restart time and is reported starting once, then
// running. A cluster (pid + cname) is locked until unlocked. Replies are {errcode, description, data}.
package kdcloud.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KdCloudServer implements AutoCloseable {

    private final HttpServer server;
    private final String ukey;
    private final String clientId;
    private final String secret;
    // app name -> {name, status, restartTime, envs}
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    // config map name -> [{name, value}]
    private final Map<String, JSONArray> configMaps = new ConcurrentHashMap<>();
    private final Set<String> locked = ConcurrentHashMap.newKeySet();
    private final List<String> restarted = new CopyOnWriteArrayList<>();
    private final List<String> operations = new CopyOnWriteArrayList<>();

    private KdCloudServer(HttpServer server, String ukey, String clientId, String secret) {
        this.server = server;
        this.ukey = ukey;
        this.clientId = clientId;
        this.secret = secret;
    }

    public static KdCloudServer start(String ukey, String clientId, String secret, JSONArray apps) throws IOException {
        KdCloudServer cloud = new KdCloudServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), ukey, clientId, secret);
        for (Object o : apps) {
            cloud.addApp((JSONObject) o);
        }
        cloud.server.createContext("/api/", cloud::handle);
        cloud.server.start();
        return cloud;
    }

    /** The base URL to set as system property gpaas.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    private void addApp(JSONObject given) {
        JSONArray vars = new JSONArray();
        given.getJSONObject("env").forEach((k, v) -> vars.add(new JSONObject(Map.of("k", k, "v", v))));
        JSONArray groups = new JSONArray();
        if (given.getString("group") != null) {
            groups.add(new JSONObject(Map.of("group", given.getString("group"))));
            JSONArray config = new JSONArray();
            given.getJSONObject("config").forEach((k, v) -> config.add(new JSONObject(Map.of("name", k, "value", v))));
            configMaps.put(given.getString("group"), config);
        }
        JSONObject app = new JSONObject(new ConcurrentHashMap<>());
        app.put("name", given.getString("name"));
        app.put("status", "2");
        app.put("envs", new JSONObject(Map.of("env", vars, "env_map", groups)).toJSONString());
        apps.put(given.getString("name"), app);
    }

    public boolean isLocked(String pid, String cname) {
        return locked.contains(pid + "/" + cname);
    }

    /** The apps restarted, in order. */
    public List<String> getRestarted() {
        return restarted;
    }

    /** The operations called, in order. */
    public List<String> getOperations() {
        return operations;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        String op = exchange.getRequestURI().getPath().substring("/api/".length());
        try {
            if (!ukey.equals(exchange.getRequestHeaders().getFirst("X-Console-Ukey"))
                    || !clientId.equals(exchange.getRequestHeaders().getFirst("X-Api-ClientID"))
                    || !secret.equals(exchange.getRequestHeaders().getFirst("X-Api-ClientSecret"))) {
                throw new IllegalArgumentException("unauthorized");
            }
            JSONObject params = "POST".equals(exchange.getRequestMethod())
                    ? JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : query(exchange.getRequestURI().getRawQuery());
            operations.add(op);
            String cluster = params.getString("pid") + "/" + params.getString("cname");
            switch (op) {
                case "getEnvApps":
                    JSONArray data = new JSONArray();
                    for (JSONObject app : apps.values()) {
                        data.add(app.clone());
                        app.put("status", "2");
                    }
                    reply.put("data", data);
                    break;
                case "getConfigMap":
                    reply.put("data", configMaps.getOrDefault(params.getString("name"), new JSONArray()));
                    break;
                case "serviceRestart":
                    JSONObject app = apps.get(params.getString("sname"));
                    if (app == null) {
                        throw new IllegalArgumentException("no such service: " + params.getString("sname"));
                    }
                    app.put("status", "3");
                    app.put("restartTime", System.currentTimeMillis());
                    restarted.add(params.getString("sname"));
                    break;
                case "lockCluster":
                    locked.add(cluster);
                    break;
                case "unlockCLuster":
                    if (!locked.remove(cluster)) {
                        throw new IllegalStateException("cluster not locked: " + cluster);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("no such operation: " + op);
            }
            reply.put("errcode", 0);
            reply.put("description", "success");
        } catch (Exception e) {
            reply.put("errcode", 1);
            reply.put("description", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject query(String raw) {
        JSONObject params = new JSONObject();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }
}
