/*
 * Shares document instances with DocumentService, so a card is created and uploaded there and only
 * read or dropped here. A wrong subscriptionId gets 401 after the body is drained. GET copies the
 * images in side order under the map's lock, then runs recognition on the copies outside that
 * lock. The LABEL pattern puts each label in its own capturing group, so readFields maps the first
 * non-null group back to its LABELS row. Because the alternation tries rows in order, longer
 * labels are listed first.
 */
package standin;

import com.google.mlkit.vision.text.TextRecognition;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN health insurance card service: {med}/api/v1/MedicalCard?subscriptionId=&instanceId=.
 * The card instances and their images live in the document stand-in, where the app creates them
 * and uploads to. GET answers the front and back images as sent and the card fields read from
 * their text: the text-recognition stand-in's Tesseract run reads both images, and each value is
 * the text after its printed label (LABELS, any case, spaces optional) up to the next label on
 * that line or the line's end, stripped of leading ':', '#', '-' and spaces. The first value of a
 * key counts; a key whose label is not on the card, or has no value, is left out. FirstName and
 * LastName are the first and last words of MemberName. DELETE drops the instance.
 */
final class HealthCardService implements HttpHandler {
    static final String PATH = "/api/v1/MedicalCard";

    /** Labels as printed (longer ones first, as they are tried in this order) and their keys. */
    private static final String[][] LABELS = {
            {"Member\\s*ID", "MemberId"}, {"Payer\\s*ID", "PayerId"}, {"Rx\\s*BIN", "RxBin"},
            {"Rx\\s*PCN", "RxPcn"}, {"Rx\\s*GRP", "RxGroup"}, {"Group\\s*(?:No|Number)", "GroupNumber"},
            {"Effective(?:\\s*Date)?", "EffectiveDate"}, {"Office(?:\\s*Visit)?", "CopayOv"},
            {"Urgent(?:\\s*Care)?", "CopayUc"}, {"Member", "MemberName"}, {"Name", "MemberName"},
            {"Group", "GroupNumber"}, {"Plan", "PlanType"}, {"PCP", "CopayOv"}, {"SPEC", "CopaySp"},
            {"ER", "CopayEr"}, {"ID", "MemberId"},
    };
    private static final Pattern LABEL;

    static {
        StringBuilder alternation = new StringBuilder();
        for (String[] label : LABELS) {
            alternation.append(alternation.length() == 0 ? "" : "|").append('(').append(label[0]).append(')');
        }
        LABEL = Pattern.compile("\\b(?:" + alternation + ")\\b", Pattern.CASE_INSENSITIVE);
    }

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
            StandInServer.readBody(exchange);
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
                List<byte[]> images = new ArrayList<>();
                synchronized (instance.images) {
                    for (Map.Entry<Integer, byte[]> image : instance.images.entrySet()) {
                        card.put(image.getKey() == 0 ? "FrontImage" : "BackImage",
                                Base64.getEncoder().encodeToString(image.getValue()));
                        images.add(image.getValue());
                    }
                }
                StringBuilder text = new StringBuilder();
                for (byte[] image : images) {
                    text.append(TextRecognition.recognize(image)).append('\n');
                }
                readFields(text.toString(), card);
            } catch (JSONException | InterruptedException e) {
                throw new IOException(e);
            }
            StandInServer.send(exchange, 200, "application/json", card.toString());
        } else {
            StandInServer.send(exchange, 405, null, (byte[]) null);
        }
    }

    /** Puts the value of each label found in the card's text under its key (see the class comment). */
    private static void readFields(String text, JSONObject card) throws JSONException {
        for (String line : text.split("\n")) {
            Matcher label = LABEL.matcher(line);
            boolean found = label.find();
            while (found) {
                String key = null;
                for (int g = 1; key == null; g++) {
                    key = label.group(g) != null ? LABELS[g - 1][1] : null;
                }
                int end = label.end();
                found = label.find();
                String value = line.substring(end, found ? label.start() : line.length())
                        .replaceFirst("^[:#\\-\\s]+", "").trim();
                if (!value.isEmpty() && !card.has(key)) {
                    card.put(key, value);
                }
            }
        }
        String[] name = card.optString("MemberName").split("\\s+");
        if (name.length > 1) {
            card.put("FirstName", name[0]);
            card.put("LastName", name[name.length - 1]);
        }
    }
}
