package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push backend (its server cannot be had here): keeps devices in memory.
 * POST /api/v1/devices registers one and answers {"id": next id}; POST /api/v1/updatedevice
 * updates a known id and refuses an unknown one. Both refuse a request without api_secret.
 */
public class PushBackend extends StubServer {
    private final Map<Integer, Map<String, String>> devices = new ConcurrentHashMap<Integer, Map<String, String>>();
    private int lastId = 0;

    public PushBackend() throws IOException {
        server.createContext("/api/v1/devices", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> fields = fields(exchange);
                if (fields == null) {
                    return;
                }
                int id;
                synchronized (PushBackend.this) {
                    id = ++lastId;
                }
                devices.put(id, fields);
                answer(exchange, 200, "application/json", "{\"id\": " + id + "}");
            }
        });
        server.createContext("/api/v1/updatedevice", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> fields = fields(exchange);
                if (fields == null) {
                    return;
                }
                Map<String, String> device = devices.get(Integer.valueOf(fields.getOrDefault("id", "0")));
                if (device == null) {
                    answer(exchange, 404, "application/json", "{\"error\": \"unknown device\"}");
                    return;
                }
                device.putAll(fields);
                answer(exchange, 200, "application/json", "{\"id\": " + fields.get("id") + "}");
            }
        });
        server.start();
    }

    /** The fields that the device was registered and updated with, or null. */
    public Map<String, String> device(int id) {
        return devices.get(id);
    }

    /** The posted fields; null, after a refusal, when api_secret is missing. */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = form(new String(body(exchange), StandardCharsets.UTF_8));
        if (!"POST".equals(exchange.getRequestMethod()) || fields.get("api_secret") == null) {
            answer(exchange, 403, "application/json", "{\"error\": \"api_secret required\"}");
            return null;
        }
        return fields;
    }
}
