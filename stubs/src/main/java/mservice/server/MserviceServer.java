// Small replacement for a cluster's mservice API (the parts the management centre calls when it pushes OLAP
// settings to a data centre and when it upgrades one). It serves on 127.0.0.1 and a free port. Data centres are
// registered with the tenant they belong to; a token is handed out for a registered tenant and data centre, and each
// update must carry a token issued for that tenant. The OLAP settings received are kept per data centre and kind
// ("cm", "budget"). An upgrade deploys DMs (upgrade/deploy runs as a deploy task of the deploy stand-in
// MQDeployService, which fetches dmurl and checks its md5; upgrade/status answers its state), hot-swaps jars
// (hotswap/deploy fetches each jar url; hotswap/init loads the jars deployed since the last init, and fails when there
// are none) and rebuilds after the data centres (upgrade/rebuild, refused for a data centre that received no DM and no
// jar; upgrade/rebuild/log gives its task, whose log lists what the data centre received). What each data centre
// received is kept: getDeployed(dcId), getHotSwapped(dcId), getRebuilds(dcId).
package mservice.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;


import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.web.MQDeployService;

public class MserviceServer implements AutoCloseable {

    private final HttpServer server;
    // data centre id -> tenant
    private final Map<String, String> dataCenters = new ConcurrentHashMap<>();
    // token -> data centre id
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    // data centre id + "/" + kind -> OLAP settings
    private final Map<String, JSONObject> olaps = new ConcurrentHashMap<>();
    private final AtomicLong taskIds = new AtomicLong(System.currentTimeMillis());
    // rebuild task id -> {status, logs}
    private final Map<String, JSONObject> tasks = new ConcurrentHashMap<>();
    // data centre id -> DMs deployed (their request), jars hot-swapped, rebuild requests
    private final Map<String, List<JSONObject>> deployed = new ConcurrentHashMap<>();
    private final Map<String, List<String>> hotSwapped = new ConcurrentHashMap<>();
    // data centre id -> jars deployed, not yet loaded by hotswap/init
    private final Map<String, List<String>> swapping = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> rebuilds = new ConcurrentHashMap<>();

    private MserviceServer(HttpServer server) {
        this.server = server;
    }

    public static MserviceServer start() throws IOException {
        MserviceServer ms = new MserviceServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        ms.server.createContext("/ierp/mservice/", ms::handle);
        ms.server.start();
        return ms;
    }

    /** The address to set as the cluster's service url. */
    public String getServiceUrl() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void addDataCenter(String tenant, long dcId) {
        dataCenters.put(String.valueOf(dcId), tenant);
    }

    /** The OLAP settings last pushed for a data centre, kind "cm" or "budget"; null when none. */
    public JSONObject getOlap(long dcId, String kind) {
        return olaps.get(dcId + "/" + kind);
    }

    /** The DM requests a data centre has deployed successfully, in order. */
    public List<JSONObject> getDeployed(long dcId) {
        return deployed.getOrDefault(String.valueOf(dcId), List.of());
    }

    public List<String> getHotSwapped(long dcId) {
        return hotSwapped.getOrDefault(String.valueOf(dcId), List.of());
    }

    public List<JSONObject> getRebuilds(long dcId) {
        return rebuilds.getOrDefault(String.valueOf(dcId), List.of());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            String api = exchange.getRequestURI().getPath().substring("/ierp/mservice/".length());
            JSONObject body = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String tenant = exchange.getRequestHeaders().getFirst("tenantid");
            if (!"POST".equals(exchange.getRequestMethod()) || body == null) {
                throw new IllegalArgumentException("bad request: " + api);
            }
            if ("token".equals(api)) {
                String dcId = body.getString("accountId");
                if (tenant == null || !tenant.equals(dataCenters.get(dcId))) {
                    throw new IllegalArgumentException(String.format("unknown data centre %s of tenant %s", dcId, tenant));
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, dcId);
                JSONObject data = new JSONObject();
                data.put("access_token", token);
                reply.put("data", data);
            } else if ("olap/update".equals(api) || "olap/budget/update".equals(api)) {
                String dcId = dataCenter(exchange, tenant);
                for (String key : new String[] {"serveraddress", "port", "username", "password"}) {
                    if (body.getString(key) == null) {
                        throw new IllegalArgumentException("missing " + key);
                    }
                }
                olaps.put(dcId + "/" + (api.startsWith("olap/budget") ? "budget" : "cm"), body);
            } else if ("upgrade/deploy".equals(api) || "upgrade/status".equals(api)) {
                String dcId = dataCenter(exchange, tenant);
                JSONObject data = new JSONObject();
                if ("upgrade/deploy".equals(api)) {
                    data.put("taskid", MQDeployService.start(body,
                            params -> deployed.computeIfAbsent(dcId, k -> new CopyOnWriteArrayList<>()).add(body)));
                } else if (MQDeployService.state(body.getString("taskid")) != null) {
                    data.putAll(MQDeployService.state(body.getString("taskid")));
                } else {
                    throw new IllegalArgumentException("no such task: " + body.getString("taskid"));
                }
                reply.put("data", data);
            } else if ("hotswap/deploy".equals(api)) {
                String dcId = dataCenter(exchange, tenant);
                for (Object jar : body.getJSONArray("jars")) {
                    String url = ((JSONObject) jar).getString("url");
                    try (InputStream in = new URL(url).openStream()) {
                        in.readAllBytes();
                    }
                    swapping.computeIfAbsent(dcId, k -> new CopyOnWriteArrayList<>()).add(url);
                }
            } else if ("hotswap/init".equals(api)) {
                String dcId = dataCenter(exchange, tenant);
                List<String> jars = swapping.remove(dcId);
                if (jars == null) {
                    throw new IllegalStateException("no jar deployed to data centre " + dcId);
                }
                hotSwapped.computeIfAbsent(dcId, k -> new CopyOnWriteArrayList<>()).addAll(jars);
                reply.put("data", new JSONObject(Map.of("jars", jars)));
            } else if ("upgrade/rebuild".equals(api)) {
                String dcId = dataCenter(exchange, tenant);
                StringBuilder logs = new StringBuilder();
                getDeployed(Long.parseLong(dcId)).forEach(dm -> logs.append(String.format("rebuild %s %s%n",
                        dm.getString("productNumber"), dm.getString("ver"))));
                getHotSwapped(Long.parseLong(dcId)).forEach(jar -> logs.append(String.format("rebuild %s%n", jar)));
                if (logs.length() == 0) {
                    throw new IllegalStateException("nothing deployed to data centre " + dcId);
                }
                rebuilds.computeIfAbsent(dcId, k -> new CopyOnWriteArrayList<>()).add(body);
                String taskId = String.valueOf(taskIds.incrementAndGet());
                tasks.put(taskId, task("1", logs.toString()));
                reply.put("data", new JSONObject(Map.of("taskId", taskId)));
            } else if ("upgrade/rebuild/log".equals(api)) {
                dataCenter(exchange, tenant);
                JSONObject task = tasks.get(body.getString("taskId"));
                if (task == null) {
                    throw new IllegalArgumentException("task not found: " + body.getString("taskId"));
                }
                reply.put("data", task);
            } else {
                throw new IllegalArgumentException("no such api: " + api);
            }
            reply.put("success", true);
        } catch (Exception e) {
            reply.put("success", false);
            reply.put("message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The data centre the request's access token was issued for, which must belong to the tenant. */
    private String dataCenter(HttpExchange exchange, String tenant) {
        String dcId = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("access_token")));
        if (dcId == null || !dataCenters.get(dcId).equals(tenant)) {
            throw new IllegalArgumentException("invalid access token");
        }
        return dcId;
    }

    private static JSONObject task(String status, String logs) {
        JSONObject task = new JSONObject(new ConcurrentHashMap<>());
        task.put("status", status);
        task.put("logs", logs);
        return task;
    }
}
