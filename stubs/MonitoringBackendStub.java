// A stand-in for the monitoring back end (service-domain list, engagement, SDE, window configuration), which
// can't be had here. Run from the project root: java stubs/MonitoringBackendStub.java [port]; the port defaults
// to the one that src/test/res gives csds_url. It serves HTTPS with stubs/stub.p12, which it makes with keytool
// on first start, and answers from what it remembers and from the brands of stubs/backend-data.json.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MonitoringBackendStub {

    static final String KEY_STORE = "stubs/stub.p12", PASSWORD = "stubpass";
    static Map<?, ?> brands;
    static String self;
    static final Set<String> loadedAccounts = ConcurrentHashMap.newKeySet();
    static final Set<String> visitors = ConcurrentHashMap.newKeySet();
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static final Map<String, List<Object>> sdesByVisitor = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        self = "localhost:" + port;
        brands = (Map<?, ?>) new Json(Files.readString(Path.of("stubs/backend-data.json"))).value();
        if (!Files.exists(Path.of(KEY_STORE))) {
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-validity", "365", "-storetype", "PKCS12", "-keystore", KEY_STORE, "-storepass", PASSWORD)
                    .inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/account/", MonitoringBackendStub::handle);
        server.start();
        System.out.println("Monitoring back end stand-in on https://" + self);
    }

    // /api/account/{brand}/service/baseURI.json, /api/account/{brand}/app/{appInstallId}/engagement|sde,
    // /api/account/{brand}/configuration/engagement-window/window-confs/{windowId}
    static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<?, ?> brand = path.length > 4 ? (Map<?, ?>) brands.get(path[3]) : null;
        int code = 200;
        Object answer;
        if (brand == null) {
            code = 404;
            answer = Map.of("message", "unknown account");
        } else if (path[4].equals("service")) {
            answer = Map.of("baseURIs", List.of(service("shark"), service("idp"), service("acCdn")));
        } else if (path[4].equals("configuration")) {
            Object window = ((Map<?, ?>) brand.get("windows")).get(path[path.length - 1]);
            code = window == null ? 404 : 200;
            answer = window == null ? Map.of("message", "unknown window") : Map.of("json", window);
        } else {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            String visitorId = query.getOrDefault("vid", "");
            String sessionId = query.getOrDefault("sid", "");
            if (!visitors.contains(visitorId)) {
                visitorId = UUID.randomUUID().toString();
                visitors.add(visitorId);
                if (loadedAccounts.add(path[3])) {
                    send(exchange, 400, Map.of("internalCode", 20, "message", "Account is not loaded yet, vid: " + visitorId));
                    return;
                }
            }
            if (!sessions.contains(sessionId)) {
                sessionId = UUID.randomUUID().toString();
                sessions.add(sessionId);
            }
            Map<?, ?> request = (Map<?, ?>) new Json(body).value();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("sessionId", sessionId);
            result.put("visitorId", visitorId);
            if (path[path.length - 1].equals("sde")) {
                List<Object> sdes = sdesByVisitor.computeIfAbsent(visitorId, v -> new ArrayList<>());
                sdes.addAll((List<?>) Objects.requireNonNullElse(request.get("engagementAttributes"), List.of()));
                System.out.println("SDEs of visitor " + visitorId + ": " + Json.write(sdes));
            } else {
                List<?> entryPoints = (List<?>) Objects.requireNonNullElse(request.get("entryPoints"), List.of());
                List<?> engagements = ((List<?>) brand.get("engagements")).stream()
                        .filter(engagement -> entryPoints.contains(((Map<?, ?>) engagement).get("entryPoint")))
                        .collect(Collectors.toList());
                if (!engagements.isEmpty()) result.put("engagementDetails", engagements);
            }
            answer = result;
        }
        send(exchange, code, answer);
    }

    static Map<String, String> service(String name) {
        return Map.of("service", name, "baseURI", self);
    }

    static void send(HttpExchange exchange, int code, Object answer) throws IOException {
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small JSON reader and writer: objects are Maps, arrays Lists, numbers BigDecimals. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            char c = next();
            if (c == '"') return string();
            if (c != '{' && c != '[') {
                int start = at - 1;
                while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) at++;
                String word = text.substring(start, at);
                if (word.equals("null")) return null;
                return word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : new BigDecimal(word);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            for (char d; (d = next()) != '}' && d != ']'; ) {
                if (d == ',') continue;
                if (c == '[') {
                    at--;
                    list.add(value());
                } else {
                    String key = string();
                    next(); // ':'
                    map.put(key, value());
                }
            }
            return c == '{' ? map : list;
        }

        /** The next character that is not white space. */
        private char next() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at++);
        }

        /** The rest of a string whose opening quote is read. */
        private String string() {
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        static String write(Object value) {
            if (value instanceof Map<?, ?> map) {
                return map.entrySet().stream().map(e -> write(e.getKey()) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            }
            if (value instanceof List<?> list) {
                return list.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            }
            if (value instanceof String string) {
                return '"' + string.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
            }
            return String.valueOf(value);
        }
    }
}
