// Small replacement for the web server (nginx) in front of a warehouse folder: JDK HttpServer on
// 127.0.0.1 and a free port, GET /<path> answers the file <root>/<path>, or 404; repeated slashes count as one.
package mc.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class HttpFileServer implements AutoCloseable {

    private final HttpServer server;

    private HttpFileServer(HttpServer server) {
        this.server = server;
    }

    public static HttpFileServer start(Path root) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // the request target as sent: "//a/b" is a path here (as nginx reads it), not an authority
            String path = URLDecoder.decode(exchange.getRequestURI().toString().split("\\?")[0], StandardCharsets.UTF_8);
            Path file = base.resolve(path.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        });
        server.start();
        return new HttpFileServer(server);
    }

    /**
     * @return http://127.0.0.1:port/
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
