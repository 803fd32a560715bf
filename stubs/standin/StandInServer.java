package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN, not the real thing: one small HTTP server on this machine that takes the place of the
 * remote services the app calls (routes() lists them). It answers from its own settings
 * (standin.properties beside this file) and from what it is sent.
 *
 * The app's approved host names (…norrilin-dev.net) reach it through the JVM's HTTP proxy setting:
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, with -Dstandin.port=PORT, as the build and
 * the start command set them. State changes only through HTTP, so a copy of this class loaded by
 * another class loader in the same JVM finds the port taken and leaves the running server serving.
 */
public final class StandInServer {
    public static final int DEFAULT_PORT = 18765;

    private static StandInServer running;

    private final Properties settings;
    private final int port;

    private StandInServer(Properties settings, int port) {
        this.settings = settings;
        this.port = port;
    }

    /** Starts the server once; later calls give the running one. */
    public static synchronized StandInServer start() throws IOException {
        if (running != null) {
            return running;
        }
        Properties settings = new Properties();
        try (InputStream in = StandInServer.class.getResourceAsStream("standin.properties")) {
            settings.load(in);
        }
        int port = Integer.getInteger("standin.port", DEFAULT_PORT);
        StandInServer server = new StandInServer(settings, port);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.routes(http);
            http.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "standin-server");
                thread.setDaemon(true);
                return thread;
            }));
            http.start();
        } catch (BindException alreadyServing) {
            // Another class loader of this JVM started it.
        }
        running = server;
        return server;
    }

    private void routes(HttpServer http) {
        // Each service the app calls registers its path here.
        http.createContext("/v1/authorize", guarded(new AuthorizeService(this)));
        DocumentService documents = new DocumentService(this);
        http.createContext(DocumentService.PATH, guarded(documents));
        http.createContext(HealthCardService.PATH, guarded(new HealthCardService(this, documents)));
        http.createContext("/api/v1/facematch", guarded(new FaceMatchService(this)));
        http.createContext("/api/v1/liveness", guarded(new PassiveLivenessService(this)));
        http.createContext("/api/v1/Liveness", guarded(new IPLivenessService(this)));
        http.createContext("/mrtd/authenticate", guarded(new OzoneService(this)));
        http.createContext("/upload/v1/", guarded(new UploadService(this)));
    }

    public int port() {
        return port;
    }

    public String setting(String key) {
        return settings.getProperty(key);
    }

    // ----- credentials -----

    /**
     * True for Basic "subscription;username:password" (or "username:password") matching the
     * settings, or for a Bearer token this stand-in issued that has not expired.
     */
    boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return false;
        }
        if (header.startsWith("Basic ")) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return false;
            }
            String account = setting("username") + ":" + setting("password");
            return decoded.equals(setting("subscription") + ";" + account) || decoded.equals(account);
        }
        if (header.startsWith("Bearer ")) {
            return verifiedClaims(header.substring(7).trim()) != null;
        }
        return false;
    }

    /** Sends 401 and gives false when the request's credentials are refused. */
    boolean requireAuthorized(HttpExchange exchange) throws IOException {
        if (authorized(exchange)) {
            return true;
        }
        readBody(exchange);
        send(exchange, 401, "application/json", "{\"Message\":\"Unauthorized\"}");
        return false;
    }

    /**
     * Issues a token for the settings' subscription as the authorisation service would hand one to
     * the app: a JWT signed with HMAC-SHA256 under the settings' token_secret. A null services
     * string leaves the services claim out, so the app asks the authorisation service.
     */
    public String issueToken(String services, long lifetimeSeconds) {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder payload = new StringBuilder("{\"sub\":\"Subscription:").append(setting("subscription"))
                .append("\",\"iss\":\"").append(setting("issuer"))
                .append("\",\"iat\":").append(now)
                .append(",\"exp\":").append(now + lifetimeSeconds)
                .append(",\"jti\":\"").append(UUID.randomUUID()).append('"');
        if (services != null) {
            payload.append(",\"mobile.norrilin.net/services\":\"").append(services).append('"');
        }
        payload.append('}');
        String head = base64Url("{\"alg\":\"HS256\",\"kid\":\"standin\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + base64Url(hmac(head));
    }

    /** The token's claims as JSON text, or null when its signature or expiry fails. */
    String verifiedClaims(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        byte[] expected = hmac(parts[0] + "." + parts[1]);
        byte[] given;
        try {
            given = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(expected, given)) {
            return null;
        }
        String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        java.util.regex.Matcher exp = java.util.regex.Pattern.compile("\"exp\"\\s*:\\s*(\\d+)").matcher(claims);
        if (!exp.find() || Long.parseLong(exp.group(1)) <= System.currentTimeMillis() / 1000) {
            return null;
        }
        return claims;
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(setting("token_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ----- HTTP helpers for the services -----

    static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Wraps a handler so that anything it throws answers 500 instead of hanging the client. */
    static HttpHandler guarded(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        };
    }
}
