/*
 * Rejects non-POST requests with 405 and leaves credential checks to
 * StandInServer.requireAuthorized. It answers the services claim only when "q" lists it, and
 * answers malformed JSON with 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN authorisation service: POST {acas}/v1/authorize. Refuses unknown credentials with 401;
 * otherwise answers the claims asked for in "q", the mobile services being the comma-separated
 * list granted in the settings ("services").
 */
final class AuthorizeService implements HttpHandler {
    private static final String SERVICES_CLAIM = "mobile.norrilin.net/services";

    private final StandInServer server;

    AuthorizeService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, null, (byte[]) null);
            return;
        }
        if (!server.requireAuthorized(exchange)) {
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
            JSONArray asked = request.optJSONArray("q");
            for (int i = 0; asked != null && i < asked.length(); i++) {
                if (SERVICES_CLAIM.equals(asked.optString(i))) {
                    answer.put(SERVICES_CLAIM, server.setting("services"));
                }
            }
        } catch (org.json.JSONException e) {
            StandInServer.send(exchange, 400, "application/json", "{\"Message\":\"Bad request\"}");
            return;
        }
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }
}
