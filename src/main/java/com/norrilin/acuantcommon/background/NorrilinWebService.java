/*
 * Subclasses set the method, body, authorization and accepted status codes through the protected
 * setters. execute then runs doInBackground on a worker thread, so setters called after execute
 * may not be seen. doInBackground writes any body, reads the whole answer and closes the
 * connection before deciding the outcome. An accepted status goes to onSuccess with the body text.
 * An unreachable service becomes error -4, and any other status becomes an error whose code is
 * that status, so negative codes mark local failures and positive codes mark HTTP answers.
 */
package com.norrilin.acuantcommon.background;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrilin.acuantcommon.helper.CredentialHelper;
import com.norrilin.acuantcommon.model.Credential;
import com.norrilin.acuantcommon.model.NorrilinError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One HTTP call to a Norrilin service. The request carries the credential's auth header unless
 * setAuth gives another; an answer with one of the success codes (200 unless set) goes to
 * onSuccess, any other answer or failure to the listener's onError.
 */
public abstract class NorrilinWebService extends NorrilinAsync {
    private static final int TIMEOUT_MS = 30000;

    private final URL url;
    /**
     * The superclass's listener field is private, so the service keeps its own reference for
     * reporting errors.
     */
    private final NorrilinListener webServiceListener;
    /**
     * HttpURLConnection throws ProtocolException for a method it does not know; since that is an
     * IOException, it becomes error -4.
     */
    private String requestMethod = "POST";
    private byte[] payload = null;
    private String contentType = null;
    private String auth = null;
    /**
     * With this default, a 201 or 204 answer is reported as an error.
     */
    private List<Integer> successCodes = Collections.singletonList(HttpURLConnection.HTTP_OK);

    public NorrilinWebService(@NonNull URL url, @NonNull NorrilinListener listener) {
        super(listener);
        this.url = url;
        this.webServiceListener = listener;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    protected void setPayload(JSONObject json) {
        setPayload(json.toString());
    }

    protected void setPayload(String body) {
        setPayload(body, "application/json");
    }

    protected void setPayload(String body, String contentType) {
        this.payload = body.getBytes(StandardCharsets.UTF_8);
        this.contentType = contentType;
    }

    protected void setPayload(byte[] body) {
        // The array is kept, not copied, so changing it before the request goes out changes the
        // body.
        this.payload = body;
        this.contentType = "application/octet-stream";
    }

    protected void setAuth(String auth) {
        this.auth = auth;
    }

    protected void setSuccessCodes(int... codes) {
        // Passing no codes at all gives an empty list, so every answer then goes to onError.
        List<Integer> list = new ArrayList<>();
        for (int code : codes) {
            list.add(code);
        }
        this.successCodes = list;
    }

    protected void setSuccessCodes(List<Integer> codes) {
        this.successCodes = new ArrayList<>(codes);
    }

    /**
     * Gives the text as JSON, or reports -5 to the listener and gives null.
     */
    @Nullable
    protected JSONObject parseToJSONOrCallOnError(String text) {
        // JSON that is an array rather than an object also fails here. Callers must stop on null,
        // because the error has already been reported.
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            webServiceListener.onError(new NorrilinError(-5, "Invalid Json response", text));
            return null;
        }
    }

    /**
     * Runs on the worker thread after the connection is closed, with the whole body as text.
     */
    protected abstract void onSuccess(int responseCode, String responseText);

    @Override
    protected void doInBackground() throws Exception {
        HttpURLConnection connection = null;
        int responseCode;
        String responseText;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(requestMethod);
            // Built at send time: a token-only credential has no user name for Basic auth.
            String authorization = auth != null ? auth
                    : CredentialHelper.getNorrilinAuthHeader(Credential.get());
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Accept", "application/json");
            if (payload != null) {
                // Output is switched on only when there is a body, so a request without a payload
                // sends none.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
            responseCode = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for 400 and above, so the error stream
            // is read instead. That stream may be null, which readAll turns into empty text.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            responseText = readAll(in);
        } catch (IOException e) {
            webServiceListener.onError(new NorrilinError(-4, "Could not reach the service", String.valueOf(e.getMessage())));
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The outcome is decided after disconnecting, so onSuccess never runs with the connection
        // open. Example: with the default list, a 204 goes to onError with code 204 and empty
        // text.
        if (successCodes.contains(responseCode)) {
            onSuccess(responseCode, responseText);
        } else {
            webServiceListener.onError(new NorrilinError(responseCode, "Service answered " + responseCode, responseText));
        }
    }

    private static String readAll(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding the whole byte buffer at once keeps intact a multibyte character that was
            // split across two reads.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
