// Stand-in for the host platform's deploy service "MQDeployService" (method deployMC), which deploys a DM package
// on the management centre's own data centre. Request {type, params}: type "u" takes {dmurl, ver, productNumber,
// isv, md5, ...} as a task and answers {taskid}; any other type polls {taskid} and answers {status, logs}, status
// "2" running, "1" done, "0" failed. A task fetches the package from dmurl, checks its md5 when one is given and
// records the product version of data centre 0 in T_MC_DATACENTERVERSIONS. A cluster's mservice replacement runs
// its data centres' deploy tasks here too (start/state).
package kd.bos.web;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MQDeployService {

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    private static final Map<String, Task> TASKS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public Map<String, Object> deployMC(Map<String, Object> request) {
        Map<String, Object> params = (Map<String, Object>) request.get("params");
        if ("u".equals(request.get("type"))) {
            Map<String, Object> data = new HashMap<>();
            data.put("taskid", start(params, MQDeployService::recordVersion));
            return result(true, data, null);
        }
        Map<String, Object> state = state(String.valueOf(params.get("taskid")));
        return state == null ? result(false, null, "task not found: " + params.get("taskid")) : result(true, state, null);
    }

    /** Starts a deploy task: fetch the DM from dmurl, check its md5 when one is given, then onDeployed. Gives its id. */
    public static String start(Map<String, Object> params, Consumer<Map<String, Object>> onDeployed) {
        Task task = new Task(String.valueOf(IDS.incrementAndGet()), params, onDeployed);
        TASKS.put(task.id, task);
        new Thread(task, "MQDeployService-" + task.id).start();
        return task.id;
    }

    /** {status, logs} of a task, or null when there is no such task. */
    public static Map<String, Object> state(String taskId) {
        Task task = TASKS.get(taskId);
        if (task == null) {
            return null;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("status", task.status);
        data.put("logs", task.logs.toString());
        return data;
    }

    private static void recordVersion(Map<String, Object> params) {
        String product = String.valueOf(params.get("productNumber"));
        DB.execute(DBRoute.base, "DELETE FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = ? AND FPRODUCTNUMBER = ?",
                new Object[] {0L, product});
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DATACENTERVERSIONS (FDATACENTERID, FPRODUCTNUMBER, FVERSION, FISV, FEXECUTETIME) "
                + "VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)", new Object[] {0L, product, params.get("ver"), params.get("isv")});
    }

    private static Map<String, Object> result(boolean success, Object data, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("data", data);
        result.put("message", message);
        return result;
    }

    private static final class Task implements Runnable {
        private final String id;
        private final Map<String, Object> params;
        private final Consumer<Map<String, Object>> onDeployed;
        private final StringBuffer logs = new StringBuffer();
        private volatile String status = "2";

        Task(String id, Map<String, Object> params, Consumer<Map<String, Object>> onDeployed) {
            this.id = id;
            this.params = params;
            this.onDeployed = onDeployed;
        }

        @Override
        public void run() {
            String url = String.valueOf(params.get("dmurl"));
            try (InputStream in = new URL(url).openStream()) {
                logs.append("download ").append(url).append('\n');
                String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(in.readAllBytes()));
                Object expected = params.get("md5");
                if (expected != null && !expected.toString().isEmpty() && !expected.toString().equalsIgnoreCase(md5)) {
                    throw new IllegalStateException("md5 mismatch: " + md5 + " != " + expected);
                }
                onDeployed.accept(params);
                logs.append("deployed ").append(params.get("productNumber")).append(' ').append(params.get("ver")).append('\n');
                status = "1";
            } catch (Exception e) {
                logs.append("deploy failed: ").append(e.getMessage()).append('\n');
                status = "0";
            }
        }
    }
}
