// Stand-in for the online licence service (public/ISV licence source and the licence API). It always refuses:
// every request is answered 403 with a JSON refusal; no licence content is ever handed out.
// It serves on 127.0.0.1 and a free port and counts the requests it refused.
package license.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LicenseServer implements AutoCloseable {

    private final HttpServer server;
    private final AtomicInteger refused = new AtomicInteger();

    private LicenseServer(HttpServer server) {
        this.server = server;
    }

    public static LicenseServer start() throws IOException {
        LicenseServer lic = new LicenseServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        lic.server.createContext("/", lic::refuse);
        lic.server.start();
        return lic;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getRefused() {
        return refused.get();
    }

    private void refuse(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        refused.incrementAndGet();
        byte[] body = "{\"success\":false,\"message\":\"licence service refused the request\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
