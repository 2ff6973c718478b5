// Small replacement for the Yunzhijia open API (the /openaccess/input endpoints that the tenant import calls, and
// /openaccess/company/create that the management centre calls to open a new workgroup: it registers a company
// with a new key pair, one top department and its administrator account, and answers the eid and the private key).
// It serves on 127.0.0.1 and a free port. Companies are registered with their public key and their
// departments, persons, department admins, part-time jobs and superior relations; each request must carry
// a registered eid and a data field that the company's key decrypts (RSA, Base64, as the client sends it).
package yzj.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Routes every request except /openaccess/company/create to handle(), which reads a form body,
 * looks up the company by eid, accepts only POST with the /openaccess/input/ prefix anywhere in
 * the path, decrypts the data field and passes the rest of the path to Company.answer. An unknown
 * eid is reported before a wrong method or path. The data field is split into blocks the size of
 * the key modulus (128 bytes for the 1024-bit keys that create() makes), and each block is
 * decrypted on its own with the company's public key. create() registers a company with a new key
 * pair, and its eid is 10,000,000 plus the number of companies already registered, so the first is
 * "10000000". Every reply is HTTP 200, and failure is shown only by success false, with errorCode
 * 1 on the input endpoints. Paged answers return items from begin up to begin plus count, and an
 * empty list when that range is empty.
 */
public class YzjServer implements AutoCloseable {

    private static final String PREFIX = "/openaccess/input/";

    private final HttpServer server;
    private final Map<String, Company> companies = new ConcurrentHashMap<>();

    private YzjServer(HttpServer server) {
        this.server = server;
    }

    public static YzjServer start() throws IOException {
        YzjServer yzj = new YzjServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        yzj.server.createContext("/", yzj::handle);
        yzj.server.createContext("/openaccess/company/create", yzj::create);
        yzj.server.start();
        return yzj;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Registers a company. data holds the arrays depts (id, name, parentId, number), persons (openId, uid,
     * jobNo, name, phone, email, gender, birthday, photoUrl, orgId, jobTitle), orgAdmins (openId, orgId),
     * partTimeJobs (openId, orgId, jobTitle) and relations (openId, leaderOpenId, relationType).
     */
    public void addCompany(String eid, PublicKey key, JSONObject data) {
        companies.put(eid, new Company(key, data));
    }

    public boolean hasCompany(String eid) {
        return companies.containsKey(eid);
    }

    private void create(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject params = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = params == null ? null : params.getString("name");
            String account = params == null ? null : params.getString("account");
            if (name == null || name.isBlank() || account == null || account.isBlank()) {
                throw new IllegalArgumentException("name and account are required");
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair keys = generator.generateKeyPair();
            String eid = String.valueOf(10_000_000 + companies.size());
            JSONObject dept = new JSONObject();
            dept.put("id", "1");
            dept.put("name", name);
            dept.put("parentId", "");
            dept.put("number", "1");
            JSONObject admin = new JSONObject();
            admin.put("openId", account);
            admin.put("name", account);
            admin.put("phone", account);
            admin.put("orgId", "1");
            JSONObject data = new JSONObject();
            data.put("depts", new JSONArray(List.of(dept)));
            data.put("persons", new JSONArray(List.of(admin)));
            data.put("orgAdmins", new JSONArray(List.of(admin)));
            addCompany(eid, keys.getPublic(), data);
            JSONObject company = new JSONObject();
            company.put("eid", eid);
            company.put("key", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
            reply.put("data", company);
            reply.put("success", true);
        } catch (Exception e) {
            reply.put("success", false);
            reply.put("error", String.valueOf(e.getMessage()));
        }
        reply(exchange, reply);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Company company = companies.get(form.get("eid"));
            String path = exchange.getRequestURI().getPath();
            int at = path.indexOf(PREFIX);
            if (company == null) {
                throw new IllegalArgumentException("unknown eid: " + form.get("eid"));
            } else if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
                throw new IllegalArgumentException("no such api: " + path);
            }
            JSONObject params = JSONObject.parseObject(company.decrypt(form.get("data")));
            reply.put("data", company.answer(path.substring(at + PREFIX.length()), params));
            reply.put("success", true);
            reply.put("errorCode", 0);
        } catch (Exception e) {
            reply.put("success", false);
            reply.put("errorCode", 1);
            reply.put("error", String.valueOf(e.getMessage()));
        }
        reply(exchange, reply);
    }

    private static void reply(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static final class Company {
        private final PublicKey key;
        private final JSONObject data;
        private final Map<String, JSONObject> depts = new HashMap<>();

        Company(PublicKey key, JSONObject data) {
            this.key = key;
            this.data = data;
            for (JSONObject dept : list("depts")) {
                depts.put(dept.getString("id"), dept);
            }
        }

        String decrypt(String data) throws Exception {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] bytes = Base64.getDecoder().decode(data);
            int block = ((RSAKey) key).getModulus().bitLength() / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < bytes.length; i += block) {
                out.write(cipher.doFinal(bytes, i, Math.min(block, bytes.length - i)));
            }
            return out.toString(StandardCharsets.UTF_8);
        }

        List<JSONObject> answer(String api, JSONObject params) {
            switch (api) {
                case "dept/getall":
                    List<JSONObject> result = new ArrayList<>();
                    for (JSONObject dept : list("depts")) {
                        JSONObject item = new JSONObject(dept);
                        item.put("department", fullName(dept));
                        result.add(item);
                    }
                    return result;
                case "person/getall":
                    return page(list("persons"), params);
                case "company/queryOrgAdmins":
                    return page(withDepartment(list("orgAdmins")), params);
                case "company/queryRelations":
                    return page(list("relations"), params);
                case "company/queryPartTimeJobs":
                    return list("partTimeJobs");
                case "person/getallcasvir":
                    // private cloud: part-time jobs carry the department's full name instead of its id
                    List<JSONObject> jobs = withDepartment(list("partTimeJobs"));
                    jobs.forEach(job -> job.remove("orgId"));
                    return jobs;
                default:
                    throw new IllegalArgumentException("no such api: " + api);
            }
        }

        private List<JSONObject> list(String name) {
            JSONArray array = data.getJSONArray(name);
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; array != null && i < array.size(); i++) {
                list.add(array.getJSONObject(i));
            }
            return list;
        }

        private List<JSONObject> withDepartment(List<JSONObject> items) {
            List<JSONObject> result = new ArrayList<>();
            for (JSONObject item : items) {
                JSONObject copy = new JSONObject(item);
                JSONObject dept = depts.get(item.getString("orgId"));
                copy.put("department", dept == null ? null : fullName(dept));
                result.add(copy);
            }
            return result;
        }

        /** The full name is the path of names below the top department, joined with '\'; the top one keeps its own name. */
        private String fullName(JSONObject dept) {
            JSONObject parent = depts.get(dept.getString("parentId"));
            if (parent == null || depts.get(parent.getString("parentId")) == null) {
                return dept.getString("name");
            }
            return fullName(parent) + "\\" + dept.getString("name");
        }

        private static List<JSONObject> page(List<JSONObject> items, JSONObject params) {
            int begin = Math.max(0, params.getIntValue("begin"));
            int end = Math.min(items.size(), begin + params.getIntValue("count"));
            return begin >= end ? new ArrayList<>() : items.subList(begin, end);
        }
    }
}
