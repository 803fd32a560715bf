/*
 * Checks the method, credentials and Settings.SubscriptionId, then decodes both images through
 * Pixels. The correlation of their 48-by-48 grey grids becomes the score: negatives clamp to 0,
 * 0.85 gives 85, and 80 or more is a match. Missing Settings or Data objects raise JSONException,
 * which is answered with 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * STAND-IN face-match service: POST {frm}/api/v1/facematch. Not a face-recognition engine: it
 * compares the two images it is sent by plain pixel statistics, the normalised correlation of
 * their luminance on a 48 by 48 grid, so two copies of one picture score near 100 and different
 * pictures low. Refuses unknown credentials with 401 and a request it can't use with 400.
 */
final class FaceMatchService implements HttpHandler {
    private static final int GRID = 48;
    private static final int MATCH_SCORE = 80;

    private final StandInServer server;

    FaceMatchService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException e) {
            StandInServer.send(exchange, 400, "application/json", "{\"Message\":\"Bad request\"}");
        }
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, null, (byte[]) null);
            return;
        }
        if (!server.requireAuthorized(exchange)) {
            return;
        }
        JSONObject request = new JSONObject(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
        JSONObject settings = request.getJSONObject("Settings");
        if (!server.setting("subscription").equals(settings.optString("SubscriptionId"))) {
            StandInServer.send(exchange, 400, "application/json", "{\"Message\":\"Unknown subscription\"}");
            return;
        }
        JSONObject data = request.getJSONObject("Data");
        BufferedImage one = Pixels.decode(data.optString("ImageOne"));
        BufferedImage two = Pixels.decode(data.optString("ImageTwo"));
        if (one == null || two == null) {
            StandInServer.send(exchange, 400, "application/json", "{\"Message\":\"Image could not be read\"}");
            return;
        }
        int score = (int) Math.round(Math.max(0, correlation(Pixels.grey(one, GRID, GRID), Pixels.grey(two, GRID, GRID))) * 100);
        JSONObject answer = new JSONObject()
                .put("Score", score)
                .put("IsMatch", score >= MATCH_SCORE)
                .put("TransactionId", UUID.randomUUID().toString());
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    private static double correlation(double[] a, double[] b) {
        double meanA = Pixels.mean(a);
        double meanB = Pixels.mean(b);
        double ab = 0;
        double aa = 0;
        double bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - meanA) * (b[i] - meanB);
            aa += (a[i] - meanA) * (a[i] - meanA);
            bb += (b[i] - meanB) * (b[i] - meanB);
        }
        return aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
    }
}
