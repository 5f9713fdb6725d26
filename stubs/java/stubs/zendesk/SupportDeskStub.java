/*
 * Stand-in for the support desk (Zendesk's anonymous request API) that ZendeskFragment calls, for
 * running/testing here, served over HTTP on 127.0.0.1: POST uploads.json?filename= stores the bytes
 * under a new token; POST requests.json checks the requester's e-mail and that each upload token
 * exists, stores the request and answers its new id.
 */
package stubs.zendesk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SupportDeskStub {

    /** A file that a request may name by its token. */
    public static class Upload {
        public final String filename;
        public final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    private final int port;
    private HttpServer server;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final List<JsonObject> requests = new CopyOnWriteArrayList<>();

    /**
     * @param port the port to listen on, 0 for a free one
     */
    public SupportDeskStub(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v2/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/";
    }

    /** The stored requests, oldest first; a request's id is its place in this list plus one. */
    public List<JsonObject> requests() {
        return requests;
    }

    public Upload upload(String token) {
        return uploads.get(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String call = exchange.getRequestURI().getPath().substring("/api/v2/".length());
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, error("method not allowed"));
            } else if (call.equals("uploads.json")) {
                String query = exchange.getRequestURI().getRawQuery();
                if (query == null || !query.startsWith("filename=")) {
                    answer(exchange, 400, error("filename missing"));
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                uploads.put(token, new Upload(URLDecoder.decode(query.substring(9), "UTF-8"), body));
                JsonObject upload = new JsonObject();
                upload.addProperty("token", token);
                // The answer holds only the token, where Zendesk's upload answer also carries the
                // attachment's details and an expiry time.
                answer(exchange, 201, wrap("upload", upload));
            } else if (call.equals("requests.json")) {
                createRequest(exchange, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            } else {
                answer(exchange, 404, error("unknown call"));
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, error("malformed request: " + e.getMessage()));
        }
    }

    private void createRequest(HttpExchange exchange, JsonObject body) throws IOException {
        JsonObject request = body.getAsJsonObject("request");
        String email = request.getAsJsonObject("requester").get("email").getAsString();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            answer(exchange, 422, error("requester e-mail is invalid"));
            return;
        }
        JsonObject comment = request.getAsJsonObject("comment");
        if (comment.has("uploads")) {
            for (JsonElement token : comment.getAsJsonArray("uploads")) {
                if (!uploads.containsKey(token.getAsString())) {
                    answer(exchange, 422, error("unknown upload token " + token.getAsString()));
                    return;
                }
            }
        }
        int id;
        synchronized (requests) {
            requests.add(request);
            id = requests.size();
        }
        request.addProperty("id", id);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        // Only the new id is answered here, where Zendesk answers a created request with the whole
        // request record, including its status, subject and description.
        answer(exchange, 201, wrap("request", answer));
    }

    private static JsonObject wrap(String name, JsonObject value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    private static JsonObject error(String description) {
        JsonObject object = new JsonObject();
        object.addProperty("error", description);
        return object;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
