/*
 * The score is 100·d/(d+150) for Laplacian variance d, so a variance of 150 scores exactly 50, the
 * Live threshold, and 450 scores 75. The grid is at least 3 rows high, so the Laplacian has an
 * inner row. Unusable JSON or a missing field gives 400 InvalidRequest, and a wrong SubscriptionId
 * gives 400 InvalidRequestSettings.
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
 * STAND-IN passive-liveness service: POST {pl}/api/v1/liveness. Not a liveness engine: it
 * measures the one image it is sent. A dark, glaring or flat image is PoorQuality; otherwise the
 * score grows with the image's fine detail (the variance of its Laplacian at 256 pixels wide),
 * which a blurred recapture lacks, and 50 or more is Live. An image that can't be decoded gets
 * ErrorCode FailedToReadImage. Unknown credentials get 401, a request it can't use 400.
 */
final class PassiveLivenessService implements HttpHandler {
    private static final int WIDTH = 256;
    private static final double DETAIL_HALF_SCORE = 150;
    private static final String BAD_REQUEST = "{\"ErrorCode\":\"InvalidRequest\",\"Error\":\"Bad request\"}";

    private final StandInServer server;

    PassiveLivenessService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException e) {
            StandInServer.send(exchange, 400, "application/json", BAD_REQUEST);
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
        if (!server.setting("subscription").equals(request.getJSONObject("Settings").optString("SubscriptionId"))) {
            StandInServer.send(exchange, 400, "application/json", error("InvalidRequestSettings", "Unknown subscription"));
            return;
        }
        String image = request.getString("Image");
        BufferedImage decoded = Pixels.decode(image);
        if (decoded == null) {
            StandInServer.send(exchange, 200, "application/json", error("FailedToReadImage", "Image could not be read"));
            return;
        }
        int height = Math.max(3, Math.round((float) WIDTH * decoded.getHeight() / decoded.getWidth()));
        double[] grey = Pixels.grey(decoded, WIDTH, height);
        double mean = Pixels.mean(grey);
        double detail = laplacianVariance(grey, WIDTH, height);
        int score = (int) Math.round(100 * detail / (detail + DETAIL_HALF_SCORE));
        String assessment;
        if (mean < 40 || mean > 215 || Pixels.deviation(grey) < 10) {
            assessment = "PoorQuality";
        } else {
            assessment = score >= 50 ? "Live" : "NotLive";
        }
        JSONObject answer = new JSONObject()
                .put("LivenessResult", new JSONObject().put("Score", score).put("LivenessAssessment", assessment))
                .put("TransactionId", UUID.randomUUID().toString());
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    private static double laplacianVariance(double[] grey, int w, int h) {
        double[] lap = new double[(w - 2) * (h - 2)];
        int i = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int p = y * w + x;
                lap[i++] = grey[p - 1] + grey[p + 1] + grey[p - w] + grey[p + w] - 4 * grey[p];
            }
        }
        double deviation = Pixels.deviation(lap);
        return deviation * deviation;
    }

    private static String error(String code, String description) throws JSONException {
        return new JSONObject()
                .put("LivenessResult", new JSONObject().put("Score", 0).put("LivenessAssessment", "Error"))
                .put("ErrorCode", code)
                .put("Error", description)
                .put("TransactionId", UUID.randomUUID().toString())
                .toString();
    }
}
