/*
 * Routes requests by splitting the path that follows PATH. POST /Instance stores a new Instance
 * under a random UUID and returns the id as a JSON string, while other paths look the id up and
 * dispatch on action and method. Instances live in a ConcurrentHashMap shared with
 * HealthCardService through instance() and remove(). Each image map is guarded by locking on
 * itself, and the barcode is a volatile field replaced whole. Classification and result parse the
 * stored barcode afresh through AamvaText on every GET, so data may be uploaded before or after
 * images. Served MIME types are sniffed from JPEG or PNG magic bytes, and a side that is not an
 * integer gets 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN document service: {assureid}/AssureIDService/Document/... Keeps each instance it
 * creates in memory with the images and barcode text sent to it, and answers from those: the
 * classification and the data come from the uploaded licence barcode (AAMVA text), the images
 * are served back as sent. What the real service computes from the images (authenticity and
 * tamper checks, reading a document without a barcode, cropping, the portrait) is not done here:
 * results say "NotPerformed" with an alert telling why, and carry no such values.
 * Type.Class is this stand-in's own numbering: 0 not classified, 1 driver licence, 2 ID card.
 */
final class DocumentService implements HttpHandler {
    static final String PATH = "/AssureIDService/Document";
    private static final String NOT_PERFORMED = "NotPerformed";

    /** Field name, barcode element ids (the first present one counts), type. */
    private static final String[][] FIELDS = {
            {"Surname", "DCS DAB", "string"}, {"Given Name", "DAC DCT", "string"},
            {"Middle Name", "DAD", "string"}, {"Name Suffix", "DCU DAE", "string"},
            {"Full Name", "DAA", "string"}, {"Document Number", "DAQ", "string"},
            {"Birth Date", "DBB", "datetime"}, {"Issue Date", "DBD", "datetime"},
            {"Expiration Date", "DBA", "datetime"}, {"Sex", "DBC", "string"},
            {"Address", "DAG", "string"}, {"City", "DAI", "string"}, {"State", "DAJ", "string"},
            {"Postal Code", "DAK", "string"}, {"Country", "DCG", "string"},
            {"Height", "DAU", "string"}, {"Eye Color", "DAY", "string"},
            {"Class", "DCA", "string"}, {"Restrictions", "DCB", "string"},
            {"Endorsements", "DCD", "string"}, {"Document Discriminator", "DCF", "string"},
    };

    static final class Instance {
        final String id = UUID.randomUUID().toString();
        final JSONObject options;
        /** Image bytes by side (0 front, 1 back). */
        final Map<Integer, byte[]> images = new TreeMap<>();
        volatile String barcode;

        Instance(JSONObject options) {
            this.options = options;
        }
    }

    private final StandInServer server;
    private final Map<String, Instance> instances = new ConcurrentHashMap<>();

    DocumentService(StandInServer server) {
        this.server = server;
    }

    Instance instance(String id) {
        return id == null ? null : instances.get(id);
    }

    Instance remove(String id) {
        return id == null ? null : instances.remove(id);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!server.requireAuthorized(exchange)) {
            return;
        }
        String method = exchange.getRequestMethod();
        String[] parts = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
        // parts[0] is empty: "/Instance" or "/{id}" or "/{id}/Image|Data|Classification"
        if (parts.length == 2 && parts[1].equals("Instance")) {
            if (!method.equals("POST")) {
                StandInServer.send(exchange, 405, null, (byte[]) null);
                return;
            }
            JSONObject options;
            try {
                options = new JSONObject(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                StandInServer.send(exchange, 400, "application/json", "{\"Message\":\"Bad instance options\"}");
                return;
            }
            Instance created = new Instance(options);
            instances.put(created.id, created);
            StandInServer.send(exchange, 201, "application/json", JSONObject.quote(created.id));
            return;
        }
        Instance instance = parts.length >= 2 ? instances.get(parts[1]) : null;
        if (instance == null) {
            StandInServer.send(exchange, 404, "application/json", "{\"Message\":\"No such document instance\"}");
            return;
        }
        String action = parts.length == 3 ? parts[2] : "";
        Map<String, String> query = StandInServer.query(exchange);
        try {
            if (action.equals("Image")) {
                int side = Integer.parseInt(query.getOrDefault("side", "0"));
                if (method.equals("GET")) {
                    byte[] image;
                    synchronized (instance.images) {
                        image = instance.images.get(side);
                    }
                    if (image == null) {
                        StandInServer.send(exchange, 404, "application/json", "{\"Message\":\"No image on this side\"}");
                    } else {
                        StandInServer.send(exchange, 200, mimeType(image), image);
                    }
                    return;
                }
                byte[] image = StandInServer.readBody(exchange);
                if (image.length == 0 || !(method.equals("POST") || method.equals("PUT"))) {
                    StandInServer.send(exchange, 400, "application/json", "{\"Message\":\"No image sent\"}");
                    return;
                }
                synchronized (instance.images) {
                    instance.images.put(side, image);
                }
                StandInServer.send(exchange, 201, null, (byte[]) null);
            } else if (action.equals("Data") && method.equals("POST")) {
                instance.barcode = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
                StandInServer.send(exchange, 201, null, (byte[]) null);
            } else if (action.equals("Classification") && method.equals("GET")) {
                StandInServer.send(exchange, 200, "application/json", classification(instance).toString());
            } else if (action.isEmpty() && method.equals("GET")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + "/" + instance.id;
                StandInServer.send(exchange, 200, "application/json", result(instance, base).toString());
            } else if (action.isEmpty() && method.equals("DELETE")) {
                instances.remove(instance.id);
                StandInServer.send(exchange, 204, null, (byte[]) null);
            } else {
                StandInServer.send(exchange, 405, null, (byte[]) null);
            }
        } catch (NumberFormatException e) {
            StandInServer.send(exchange, 400, "application/json", "{\"Message\":\"Bad side\"}");
        }
    }

    private static JSONObject classification(Instance instance) throws IOException {
        AamvaText barcode = AamvaText.parse(instance.barcode);
        try {
            JSONObject type = new JSONObject().put("Class", 0);
            if (barcode != null) {
                boolean licence = barcode.subfileType.equals("DL");
                type.put("Class", licence ? 1 : 2)
                        .put("ClassName", licence ? "Drivers License" : "Identification Card")
                        .put("CountryCode", barcode.get("DCG"))
                        .put("IssuerCode", barcode.get("DAJ"))
                        .put("Name", (barcode.get("DAJ") == null ? "" : barcode.get("DAJ") + " ")
                                + (licence ? "Drivers License" : "Identification Card"));
            }
            // The barcode is on the back; the front is not read here.
            JSONObject details = new JSONObject().put("Front", JSONObject.NULL)
                    .put("Back", barcode != null ? type : JSONObject.NULL);
            return new JSONObject().put("Mode", instance.options.optInt("ClassificationMode"))
                    .put("Type", type).put("ClassificationDetails", details);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject result(Instance instance, String base) throws IOException {
        AamvaText barcode = AamvaText.parse(instance.barcode);
        try {
            JSONObject result = new JSONObject()
                    .put("InstanceId", instance.id)
                    .put("AuthenticationSensitivity", instance.options.opt("AuthenticationSensitivity"))
                    .put("TamperSensitivity", instance.options.opt("TamperSensitivity"))
                    .put("ProcessMode", instance.options.opt("ProcessMode"))
                    .put("Device", instance.options.opt("Device"))
                    .put("Classification", classification(instance))
                    .put("Result", NOT_PERFORMED)
                    .put("TamperResult", NOT_PERFORMED);
            JSONArray alerts = new JSONArray().put(alert("Authentication", "Authenticity and tamper checks were not performed"));
            if (barcode == null) {
                alerts.put(alert("Data", "No document data: no licence barcode was uploaded and images are not read"));
            } else {
                JSONArray dataFields = new JSONArray();
                for (Map.Entry<String, String> element : barcode.elements.entrySet()) {
                    dataFields.put(new JSONObject().put("Id", element.getKey()).put("Key", element.getKey())
                            .put("Description", fieldName(element.getKey())).put("Type", "string")
                            .put("IsImage", false).put("Value", element.getValue()));
                }
                JSONArray fields = new JSONArray();
                for (String[] field : FIELDS) {
                    for (String id : field[1].split(" ")) {
                        String value = barcode.get(id);
                        if (value == null) {
                            continue;
                        }
                        if (field[2].equals("datetime")) {
                            LocalDate date = barcode.date(id);
                            if (date == null) {
                                break;
                            }
                            value = AamvaText.dateField(date);
                        }
                        fields.put(new JSONObject().put("Id", UUID.randomUUID().toString()).put("Key", field[0])
                                .put("Name", field[0]).put("Type", field[2]).put("IsImage", false).put("Value", value)
                                .put("DataFieldReferences", new JSONArray().put(id)));
                        break;
                    }
                }
                result.put("DataFields", dataFields).put("Fields", fields).put("Biographic", biographic(barcode));
            }
            JSONArray images = new JSONArray();
            synchronized (instance.images) {
                for (Map.Entry<Integer, byte[]> image : instance.images.entrySet()) {
                    int side = image.getKey();
                    images.put(new JSONObject().put("Id", instance.id + "-" + side).put("Side", side).put("Light", 0)
                            .put("IsCropped", false).put("MimeType", mimeType(image.getValue()))
                            .put("Uri", base + "/Image?side=" + side + "&light=0"));
                }
            }
            return result.put("Alerts", alerts).put("Images", images);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject biographic(AamvaText barcode) throws JSONException {
        JSONObject biographic = new JSONObject();
        String fullName = barcode.get("DAA");
        if (fullName == null) {
            StringBuilder name = new StringBuilder();
            for (String part : new String[]{barcode.get("DAC", "DCT"), barcode.get("DAD"), barcode.get("DCS", "DAB")}) {
                if (part != null && !part.equalsIgnoreCase("NONE")) {
                    name.append(name.length() > 0 ? " " : "").append(part);
                }
            }
            fullName = name.toString();
        }
        biographic.put("FullName", fullName.replace(',', ' ').trim());
        LocalDate birth = barcode.date("DBB");
        if (birth != null) {
            biographic.put("BirthDate", AamvaText.dateField(birth)).put("Age", AamvaText.age(birth));
        }
        LocalDate expiry = barcode.date("DBA");
        if (expiry != null) {
            biographic.put("ExpirationDate", AamvaText.dateField(expiry));
        }
        String sex = barcode.get("DBC");
        if (sex != null && sex.matches("\\d")) {
            // The barcode's own code: 1 male, 2 female, 9 not specified.
            biographic.put("Gender", Integer.parseInt(sex));
        }
        return biographic;
    }

    private static JSONObject alert(String key, String description) throws JSONException {
        return new JSONObject().put("Id", UUID.randomUUID().toString()).put("Key", key).put("Name", key)
                .put("Result", NOT_PERFORMED).put("Disposition", NOT_PERFORMED).put("Description", description)
                .put("Information", "This stand-in service does not do this.");
    }

    private static String fieldName(String elementId) {
        for (String[] field : FIELDS) {
            if (field[1].contains(elementId)) {
                return field[0];
            }
        }
        return elementId;
    }

    static String mimeType(byte[] image) {
        if (image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (image.length > 8 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') {
            return "image/png";
        }
        return "application/octet-stream";
    }
}
