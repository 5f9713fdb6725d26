/*
 * Stand-in for the app's web service (for running/testing here): the calls of
 * rest/request/WebService.java and NetworkSupport's image upload, served over HTTP on 127.0.0.1,
 * with users, tokens and images kept in memory, the trainer catalogue of stubs/data/trainers.json
 * and its files from stubs/data/files. The production environment is served at baseUrl(), the
 * test environment (its own users, tokens and events) at baseUrl() + "test/".
 */
package stubs.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceStub {

    /** Error code the app reads (LoginSignUpActivity) for an e-mail that is already registered. */
    private static final int CODE_EMAIL_REGISTERED = 15;
    private static final File DATA_DIR = new File("stubs/data");
    private static final Pattern FIRMWARE_EVENT = Pattern.compile("trainers/([^/]+)/firmware/event");

    /** The test environment, served under "test/" of this one; null in the test environment itself. */
    public final WebServiceStub test;

    private final WebServiceStub parent;
    private final String path;
    private final int port;
    private HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final List<JsonObject> firmwareEvents = new CopyOnWriteArrayList<>();
    private JsonArray catalogue;

    /**
     * @param port the port to listen on, 0 for a free one
     */
    public WebServiceStub(int port) {
        this.port = port;
        this.parent = null;
        this.path = "/";
        this.test = new WebServiceStub(this);
    }

    private WebServiceStub(WebServiceStub parent) {
        this.port = parent.port;
        this.parent = parent;
        this.path = "/test/";
        this.test = null;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, this::handle);
        server.createContext(test.path, test::handle);
        server.start();
        loadCatalogue();
        test.loadCatalogue();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the app's Constants take, ending with "/", e.g. "http://127.0.0.1:40123/". */
    public String baseUrl() {
        WebServiceStub root = parent == null ? this : parent;
        return "http://127.0.0.1:" + root.server.getAddress().getPort() + path;
    }

    /**
     * Stores a user as POST /users does and opens a session for it as GET /access does.
     *
     * @return the new token
     */
    public String addUser(String email, String password, String firstName, String lastName) {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("firstName", firstName);
        user.addProperty("lastName", lastName);
        insertUser(user);
        return newToken(email);
    }

    /** The firmware events posted so far, each the body sent plus "trainer" (the id) and "user" (the e-mail). */
    public List<JsonObject> firmwareEvents() {
        return firmwareEvents;
    }

    private void loadCatalogue() throws IOException {
        String text = FileUtils.readFileToString(new File(DATA_DIR, "trainers.json"), StandardCharsets.UTF_8);
        catalogue = JsonParser.parseString(text.replace("${BASE}", baseUrl())).getAsJsonArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath().substring(path.length());
            String method = ex.getRequestMethod();
            byte[] body = IOUtils.toByteArray(ex.getRequestBody());
            Matcher event = FIRMWARE_EVENT.matcher(route);
            if (method.equals("POST") && route.equals("users")) {
                signUp(ex, json(body));
            } else if (method.equals("GET") && route.equals("access")) {
                login(ex);
            } else if (method.equals("POST") && route.equals("users/recover")) {
                recover(ex, json(body));
            } else if (method.equals("GET") && route.startsWith("files/")) {
                // Firmware files are served without their extension, which the app adds to its copy
                String name = new File(route).getName();
                File[] found = new File(DATA_DIR, "files").listFiles(
                        (dir, file) -> file.equals(name) || file.startsWith(name + "."));
                File file = found == null || found.length == 0 ? null : found[0];
                if (file != null) {
                    send(ex, 200, URLConnection.guessContentTypeFromName(file.getName()), FileUtils.readFileToByteArray(file));
                } else {
                    error(ex, 404, 404, "No file " + route);
                }
            } else {
                String token = token(ex);
                JsonObject user = token == null ? null : users.get(tokens.getOrDefault(token, ""));
                if (user == null) {
                    error(ex, 401, 401, "Invalid or missing token");
                } else if (method.equals("GET") && route.equals("users/me")) {
                    JsonObject me = withoutPassword(user);
                    me.addProperty("token", token);
                    send(ex, 200, me);
                } else if (method.equals("PUT") && route.equals("users/me")) {
                    JsonObject info = json(body);
                    for (String key : new String[]{"firstName", "lastName"}) {
                        if (info.has(key)) {
                            user.add(key, info.get(key));
                        }
                    }
                    send(ex, 204, null, null);
                } else if (method.equals("PUT") && route.equals("users/me/password")) {
                    changePassword(ex, user, json(body));
                } else if (method.equals("POST") && route.equals("users/me/image")) {
                    uploadImage(ex, user, body);
                } else if (method.equals("GET") && route.equals("users/me/image")) {
                    byte[] image = images.get(user.get("email").getAsString());
                    if (image == null) {
                        error(ex, 404, 404, "No image");
                    } else {
                        send(ex, 200, "application/octet-stream", image);
                    }
                } else if (method.equals("GET") && route.equals("trainers")) {
                    trainers(ex);
                } else if (method.equals("POST") && event.matches()) {
                    firmwareEvent(ex, user, event.group(1), json(body));
                } else {
                    error(ex, 404, 404, "No such call: " + method + " " + route);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(ex, 400, 400, "Bad request: " + e);
        } finally {
            ex.close();
        }
    }

    private void signUp(HttpExchange ex, JsonObject user) throws IOException {
        if (!user.has("email") || !user.has("password")) {
            error(ex, 400, 400, "E-mail and password are required");
        } else if (users.containsKey(user.get("email").getAsString())) {
            error(ex, 409, CODE_EMAIL_REGISTERED, "E-mail already registered");
        } else {
            send(ex, 200, withoutPassword(insertUser(user)));
        }
    }

    private synchronized JsonObject insertUser(JsonObject user) {
        user.remove("token");
        user.addProperty("id", users.size() + 1);
        user.addProperty("uid", random.nextInt(Integer.MAX_VALUE));
        if (!user.has("contractsAcceptDate")) {
            // Signing up means accepting the terms (SignUpFragment's consent boxes).
            user.addProperty("contractsAcceptDate", Instant.now().toString());
        }
        users.put(user.get("email").getAsString(), user);
        return user;
    }

    private void login(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject user = null;
        String[] credentials = {"", ""};
        if (auth != null && auth.startsWith("Basic ")) {
            // okhttp3 Credentials.basic encodes "email:password" in ISO-8859-1.
            credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.ISO_8859_1).split(":", 2);
            user = credentials.length == 2 ? users.get(credentials[0]) : null;
        }
        if (user == null || !user.get("password").getAsString().equals(credentials[1])) {
            error(ex, 401, 401, "Wrong e-mail or password");
            return;
        }
        JsonObject login = new JsonObject();
        login.addProperty("token", newToken(credentials[0]));
        login.add("termDate", user.get("contractsAcceptDate"));
        send(ex, 200, login);
    }

    private void recover(HttpExchange ex, JsonObject reset) throws IOException {
        if (reset.has("email") && users.containsKey(reset.get("email").getAsString())) {
            send(ex, 204, null, null);
        } else {
            error(ex, 404, 404, "No user with this e-mail");
        }
    }

    private void changePassword(HttpExchange ex, JsonObject user, JsonObject change) throws IOException {
        if (!change.has("oldPassword") || !change.has("password")
                || !user.get("password").getAsString().equals(change.get("oldPassword").getAsString())) {
            error(ex, 400, 400, "Wrong old password");
        } else {
            user.add("password", change.get("password"));
            send(ex, 204, null, null);
        }
    }

    /**
     * Takes the first part of a multipart/form-data body: the bytes between the blank line after
     * the part's headers and the delimiter that follows.
     */
    private void uploadImage(HttpExchange ex, JsonObject user, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int boundaryAt = type == null ? -1 : type.indexOf("boundary=");
        int start = text.indexOf("\r\n\r\n");
        int end = boundaryAt < 0 ? -1 : text.indexOf("\r\n--" + type.substring(boundaryAt + 9).replace("\"", ""), start);
        if (start < 0 || end < 0) {
            error(ex, 400, 400, "Not a multipart image");
            return;
        }
        byte[] image = new byte[end - start - 4];
        System.arraycopy(body, start + 4, image, 0, image.length);
        images.put(user.get("email").getAsString(), image);
        send(ex, 204, null, null);
    }

    private void trainers(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String country = query.get("country");
        List<JsonElement> offered = new ArrayList<>();
        for (JsonElement element : catalogue) {
            JsonObject trainer = element.getAsJsonObject().deepCopy();
            JsonElement countries = trainer.remove("countries");
            boolean offeredHere = countries == null || country == null || countries.getAsJsonArray().contains(new JsonPrimitive(country));
            if (offeredHere && (trainer.get("available").getAsBoolean() || !"true".equals(query.get("available")))) {
                offered.add(trainer);
            }
        }
        long page = Long.parseLong(query.getOrDefault("page", "0"));
        int perPage = Integer.parseInt(query.getOrDefault("elementsPerPage", String.valueOf(Integer.MAX_VALUE)));
        JsonArray records = new JsonArray();
        for (long i = page * perPage; i < Math.min(offered.size(), (page + 1) * perPage); i++) {
            records.add(offered.get((int) i));
        }
        JsonObject result = new JsonObject();
        result.addProperty("currentPage", page);
        result.addProperty("elementsPerPage", perPage);
        result.add("records", records);
        result.addProperty("totalElements", offered.size());
        result.addProperty("totalPages", (offered.size() + (long) perPage - 1) / perPage);
        send(ex, 200, result);
    }

    private void firmwareEvent(HttpExchange ex, JsonObject user, String trainerId, JsonObject event) throws IOException {
        for (JsonElement trainer : catalogue) {
            if (trainer.getAsJsonObject().get("id").getAsString().equals(trainerId)) {
                event.addProperty("trainer", trainerId);
                event.add("user", user.get("email"));
                firmwareEvents.add(event);
                send(ex, 204, null, null);
                return;
            }
        }
        error(ex, 404, 404, "No trainer " + trainerId);
    }

    private String newToken(String email) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), email);
        return token.toString();
    }

    /** The token of an "Authorization: Token <token>" header, as the app's requests and Picasso send it. */
    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Token ") ? auth.substring(6) : null;
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject withoutPassword(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        send(ex, status, error);
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
