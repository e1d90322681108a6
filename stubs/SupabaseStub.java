/*
 * Stand-in for the Supabase backend, which can't be had here: POST /rest/v1/clips, the one endpoint the
 * app calls. Run: java stubs/SupabaseStub.java PORT ANON_KEY (on 127.0.0.1; port 0 picks a free one).
 * Prints its port, then each row it accepts.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SupabaseStub {
    public static void main(String[] args) throws IOException {
        String anonKey = args[1];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/rest/v1/clips", exchange -> {
            try (exchange) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (!anonKey.equals(exchange.getRequestHeaders().getFirst("apikey"))) {
                    answer(exchange, 401, "{\"message\":\"Invalid API key\"}");
                } else if (!"POST".equals(exchange.getRequestMethod()) || !body.startsWith("{") || !body.endsWith("}")) {
                    answer(exchange, 400, "{\"message\":\"expected a POST of one JSON object\"}");
                } else {
                    String fields = body.substring(1, body.length() - 1).trim();
                    // Fields are echoed back with only an id added and no check against table
                    // columns, whereas PostgREST rejects a column the table lacks.
                    String row = "{\"id\":\"" + UUID.randomUUID() + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}";
                    System.out.println(row);
                    String prefer = exchange.getRequestHeaders().getFirst("Prefer");
                    answer(exchange, 201, prefer != null && prefer.contains("return=representation") ? "[" + row + "]" : "");
                }
            }
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
