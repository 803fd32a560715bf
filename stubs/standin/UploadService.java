package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the document upload service of the scanner SDK (com.dalratix.idplus.upload):
 * POST {upload}/upload/v1/license and /upload/v1/passport take the multipart parts type,
 * documentFront, documentBack (licence) and selfPortrait, store the images and answer a new
 * referenceId and uuid; POST /upload/v1/{uuid}/selfie adds a selfie (parts selfPortrait and
 * documentType) to a stored upload. The key is "Authorization: Bearer {dalratix_public_key}"
 * (standin.properties): any other answers 401. Missing or non-JPEG parts answer 400 and an unknown
 * uuid 404, as {"msg": ..., "data": {"parameters": [...]}}. A part sent twice is taken once.
 */
final class UploadService implements HttpHandler {
    private static final String PREFIX = "/upload/v1/";
    private static final Pattern SELFIE = Pattern.compile("([^/]+)/selfie");

    private final StandInServer server;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    private static final class Upload {
        final String referenceId;
        final String type;
        final Map<String, byte[]> images = new ConcurrentHashMap<>();

        Upload(String referenceId, String type) {
            this.referenceId = referenceId;
            this.type = type;
        }
    }

    UploadService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, null, (byte[]) null);
            return;
        }
        if (!keyAccepted(exchange)) {
            StandInServer.readBody(exchange);
            error(exchange, 401, "Unauthorized", List.of("Authorization"));
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, byte[]> parts = multipart(exchange);
        if (parts == null) {
            error(exchange, 400, "Expected multipart/form-data", List.of());
            return;
        }
        Matcher selfie = SELFIE.matcher(path);
        if (path.equals("license") || path.equals("passport")) {
            upload(exchange, path, parts);
        } else if (selfie.matches()) {
            addSelfie(exchange, selfie.group(1), parts);
        } else {
            error(exchange, 404, "Not found", List.of());
        }
    }

    private boolean keyAccepted(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Bearer " + server.setting("dalratix_public_key");
        return header != null && MessageDigest.isEqual(
                header.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    private void upload(HttpExchange exchange, String type, Map<String, byte[]> parts) throws IOException {
        List<String> bad = new ArrayList<>();
        if (!type.equals(text(parts.get("type")))) {
            bad.add("type");
        }
        if (!jpeg(parts.get("documentFront"))) {
            bad.add("documentFront");
        }
        for (String optional : List.of("documentBack", "selfPortrait")) {
            boolean allowed = !(optional.equals("documentBack") && type.equals("passport"));
            if (parts.containsKey(optional) && (!allowed || !jpeg(parts.get(optional)))) {
                bad.add(optional);
            }
        }
        if (!bad.isEmpty()) {
            error(exchange, 400, "Missing or invalid parameters", bad);
            return;
        }
        String referenceId = "REF-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
                + "-" + String.format("%06d", sequence.incrementAndGet());
        String uuid = UUID.randomUUID().toString();
        Upload upload = new Upload(referenceId, type);
        for (String image : List.of("documentFront", "documentBack", "selfPortrait")) {
            if (parts.containsKey(image)) {
                upload.images.put(image, parts.get(image));
            }
        }
        uploads.put(uuid, upload);
        answer(exchange, referenceId, uuid);
    }

    private void addSelfie(HttpExchange exchange, String uuid, Map<String, byte[]> parts) throws IOException {
        Upload upload = uploads.get(uuid);
        if (upload == null) {
            error(exchange, 404, "Unknown uuid", List.of("uuid"));
            return;
        }
        List<String> bad = new ArrayList<>();
        if (!jpeg(parts.get("selfPortrait"))) {
            bad.add("selfPortrait");
        }
        if (!upload.type.equals(text(parts.get("documentType")))) {
            bad.add("documentType");
        }
        if (!bad.isEmpty()) {
            error(exchange, 400, "Missing or invalid parameters", bad);
            return;
        }
        upload.images.put("selfPortrait", parts.get("selfPortrait"));
        answer(exchange, upload.referenceId, uuid);
    }

    private static void answer(HttpExchange exchange, String referenceId, String uuid) throws IOException {
        JSONObject body = new JSONObject(Map.of("referenceId", referenceId, "uuid", uuid));
        StandInServer.send(exchange, 200, "application/json", body.toString());
    }

    private static void error(HttpExchange exchange, int code, String message, List<String> parameters) throws IOException {
        JSONObject body = new JSONObject(Map.of("msg", message, "data", Map.of("parameters", parameters)));
        StandInServer.send(exchange, code, "application/json", body.toString());
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8).trim();
    }

    private static boolean jpeg(byte[] part) {
        return part != null && part.length > 3
                && (part[0] & 0xff) == 0xff && (part[1] & 0xff) == 0xd8 && (part[2] & 0xff) == 0xff;
    }

    /** The form-data parts by name (the first of a repeated name), or null when not multipart. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
            return null;
        }
        byte[] body = StandInServer.readBody(exchange);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= data.length && data[at + delimiter.length] != '-') {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            Matcher partName = name.matcher(new String(data, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1));
            if (partName.find()) {
                parts.putIfAbsent(partName.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
