/*
 * Setup issues a random 24-byte URL-safe token and a UUID userId, stores a Capture under the
 * token, and points ApiEndpoint at the same path plus /stream. The stream call needs no
 * credentials, only a known token, and each call overwrites that capture's frame and verdict. A
 * frame passes when it decodes and its mean 32-by-32 grey level is at least 40. Result reports a
 * capture only when both token and userId match it and a readable frame has arrived.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN active-liveness service, {ip}/api/v1/Liveness, together with the streaming server of
 * the third-party liveness SDK (whose stand-in in stubs/com/iproov/sdk streams its capture here).
 * Not a liveness engine: a capture passes when a token the setup issued streamed a readable frame
 * that is not too dark to see a face in.
 * - POST ?subscriptionId=: a fresh token and userId, and the streaming endpoint (credentials checked).
 * - POST /stream {"token","frame"}: records the capture for the token; 404 for an unknown token.
 * - GET ?token=&userId=&subscriptionId=: IsLive and the captured frame for a capture that ran
 *   under that token and userId; IsLive false and no Image otherwise (credentials checked).
 */
final class IPLivenessService implements HttpHandler {
    private static final String STREAM = "/stream";
    private static final double DARK = 40;

    private static final class Capture {
        final String userId;
        volatile String frame;
        volatile boolean passed;

        Capture(String userId) {
            this.userId = userId;
        }
    }

    private final StandInServer server;
    private final Map<String, Capture> captures = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    IPLivenessService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            boolean stream = exchange.getRequestURI().getPath().endsWith(STREAM);
            if (stream && "POST".equals(method)) {
                stream(exchange);
            } else if (!stream && ("POST".equals(method) || "GET".equals(method))) {
                if (!server.requireAuthorized(exchange)) {
                    return;
                }
                Map<String, String> query = StandInServer.query(exchange);
                if (!server.setting("subscription").equals(query.get("subscriptionId"))) {
                    StandInServer.send(exchange, 400, "application/json", "{\"Message\":\"Unknown subscription\"}");
                } else if ("POST".equals(method)) {
                    setup(exchange);
                } else {
                    result(exchange, query.get("token"), query.get("userId"));
                }
            } else {
                StandInServer.send(exchange, 405, null, (byte[]) null);
            }
        } catch (JSONException e) {
            StandInServer.send(exchange, 400, "application/json", "{\"Message\":\"Bad request\"}");
        }
    }

    private void setup(HttpExchange exchange) throws IOException, JSONException {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        String userId = UUID.randomUUID().toString();
        captures.put(token, new Capture(userId));
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject()
                .put("Token", token)
                .put("UserId", userId)
                .put("ApiEndpoint", "http://" + host + base + STREAM);
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    private void stream(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
        Capture capture = captures.get(request.optString("token"));
        if (capture == null) {
            StandInServer.send(exchange, 404, "application/json", "{\"Message\":\"Unknown token\"}");
            return;
        }
        String frame = request.optString("frame");
        BufferedImage image = Pixels.decode(frame);
        JSONObject answer = new JSONObject();
        if (image == null) {
            answer.put("Passed", false).put("Reason", "Frame could not be read").put("FeedbackCode", "unreadable_frame");
        } else if (Pixels.mean(Pixels.grey(image, 32, 32)) < DARK) {
            answer.put("Passed", false).put("Reason", "Face too dark").put("FeedbackCode", "lighting_face_too_dark");
        } else {
            answer.put("Passed", true);
        }
        capture.passed = answer.getBoolean("Passed");
        capture.frame = image == null ? null : frame;
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    private void result(HttpExchange exchange, String token, String userId) throws IOException, JSONException {
        Capture capture = token == null ? null : captures.get(token);
        JSONObject answer = new JSONObject().put("IsLive", false).put("Image", JSONObject.NULL);
        if (capture != null && capture.userId.equals(userId) && capture.frame != null) {
            answer.put("IsLive", capture.passed).put("Image", capture.frame);
        }
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }
}
