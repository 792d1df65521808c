// Stand-in for the Baserow REST API: a small JDK-only HTTP server on this machine's loopback that
// takes POST /api/database/rows/table/{id}/ with "Authorization: Token <token>", stores the JSON
// row with a new id, prints it and answers it. Start it with
//     java stubs/baserow/BaserowServer.java <port> <token>
package baserow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BaserowServer {
    private static final Pattern ROWS = Pattern.compile("/api/database/rows/table/(\\d+)/");

    /** The stored rows of each table, by table id, each as the JSON that was answered. */
    public final Map<String, List<String>> tables = new ConcurrentHashMap<>();
    private final String token;
    private final HttpServer http;

    /** Port 0 takes a free one. */
    public BaserowServer(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        BaserowServer server = new BaserowServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Baserow stand-in listening on " + server.url());
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = ROWS.matcher(exchange.getRequestURI().getPath());
        if (!path.matches() || !exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 404, "{\"error\":\"ERROR_URL_NOT_FOUND\"}");
        } else if (!("Token " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "{\"error\":\"ERROR_INVALID_ACCESS_TOKEN\","
                    + "\"detail\":\"The provided token is not valid.\"}");
        } else {
            String fields = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8).trim();
            List<String> rows = tables.computeIfAbsent(path.group(1), id -> new CopyOnWriteArrayList<>());
            // The server's one dispatcher thread takes the requests in turn, so ids don't clash.
            String row = "{\"id\":" + (rows.size() + 1)
                    + (fields.equals("{}") ? "}" : "," + fields.substring(1));
            rows.add(row);
            System.out.println("table " + path.group(1) + " row: " + row);
            answer(exchange, 200, row);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
