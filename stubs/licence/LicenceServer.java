// Stand-in for the licence server behind the verify URL: a small HTTP server on loopback that
// answers /version4-verify and /version2-useKey by refusing every key with a reason text.
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServer {

    public static final String REFUSAL = "Key not valid for this device";

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Port 0 takes a free one.
     */
    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version4-verify", this::refuse);
        server.createContext("/version2-useKey", this::refuse);
        server.start();
    }

    private void refuse(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The request paths with their queries, oldest first.
     */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }
}
