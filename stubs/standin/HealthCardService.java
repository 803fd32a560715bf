package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

/**
 * STAND-IN health insurance card service: {med}/api/v1/MedicalCard?subscriptionId=&instanceId=.
 * The card instances and their images live in the document stand-in, where the app creates them
 * and uploads to. GET answers the front and back images as sent; reading the card's text from
 * the images is not done here, so no card field is given and "Message" says so. DELETE drops the
 * instance.
 */
final class HealthCardService implements HttpHandler {
    static final String PATH = "/api/v1/MedicalCard";

    private final StandInServer server;
    private final DocumentService documents;

    HealthCardService(StandInServer server, DocumentService documents) {
        this.server = server;
        this.documents = documents;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!server.requireAuthorized(exchange)) {
            return;
        }
        Map<String, String> query = StandInServer.query(exchange);
        if (!server.setting("subscription").equals(query.get("subscriptionId"))) {
            StandInServer.send(exchange, 401, "application/json", "{\"Message\":\"Unknown subscription\"}");
            return;
        }
        String method = exchange.getRequestMethod();
        DocumentService.Instance instance = method.equals("DELETE")
                ? documents.remove(query.get("instanceId")) : documents.instance(query.get("instanceId"));
        if (instance == null) {
            StandInServer.send(exchange, 404, "application/json", "{\"Message\":\"No such card instance\"}");
        } else if (method.equals("DELETE")) {
            StandInServer.send(exchange, 204, null, (byte[]) null);
        } else if (method.equals("GET")) {
            JSONObject card = new JSONObject();
            try {
                card.put("Message", "Card text not read: this stand-in service does not read text from card images");
                synchronized (instance.images) {
                    for (Map.Entry<Integer, byte[]> image : instance.images.entrySet()) {
                        card.put(image.getKey() == 0 ? "FrontImage" : "BackImage",
                                Base64.getEncoder().encodeToString(image.getValue()));
                    }
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            StandInServer.send(exchange, 200, "application/json", card.toString());
        } else {
            StandInServer.send(exchange, 405, null, (byte[]) null);
        }
    }
}
