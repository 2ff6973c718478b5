// Small replacement for an OLAP (multidimensional database) server: it answers the online check the management
// centre sends (GET /olap/online with Basic authentication) on 127.0.0.1 and a free port. Users are added with
// their passwords; the check passes (200) only for a known user with the right password, otherwise 401.
package olap.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OlapServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> users = new ConcurrentHashMap<>();

    private OlapServer(HttpServer server) {
        this.server = server;
    }

    public static OlapServer start() throws IOException {
        OlapServer olap = new OlapServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        olap.server.createContext("/olap/online", olap::online);
        olap.server.start();
        return olap;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void addUser(String user, String password) {
        users.put(user, password);
    }

    private void online(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 401;
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (pair.length == 2 && pair[1].equals(users.get(pair[0]))) {
                status = 200;
            }
        }
        byte[] body = (status == 200 ? "online" : "unauthorized").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
