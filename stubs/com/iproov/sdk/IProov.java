package com.iproov.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.iproov.sdk.core.exception.IProovException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the third-party liveness SDK (not served; a biometric service with its own
 * server). Only what the app calls: options, listener registration and launch. A launch takes the
 * frame of the stand-in camera (StandInCamera), streams it as JPEG with the token to the streaming
 * endpoint the setup gave, and reports the server's verdict to the registered listeners on the
 * main thread: onConnecting, onConnected, onProcessing, then onSuccess, onFailure or onError.
 * No face capture UI, no face tracking, no liveness analysis: the server side decides.
 */
public final class IProov {
    public enum Filter { CLASSIC }

    public static class Options {
        public final UI ui = new UI();

        public static class UI {
            public Filter filter = Filter.CLASSIC;
            public String title = "";
            public boolean enableScreenshots = false;
        }
    }

    public static class SuccessResult {
        public final Bitmap frame;

        SuccessResult(Bitmap frame) {
            this.frame = frame;
        }
    }

    public static class FailureResult {
        public final String reason;
        public final String feedbackCode;

        FailureResult(String reason, String feedbackCode) {
            this.reason = reason;
            this.feedbackCode = feedbackCode;
        }
    }

    public interface Listener {
        void onConnecting();

        void onConnected();

        void onProcessing(double progress, String message);

        void onSuccess(SuccessResult result);

        void onFailure(FailureResult result);

        void onError(IProovException e);

        /**
         * Never called here, as there is no screen to cancel; the SDK calls it when the user
         * leaves the capture.
         */
        void onCancelled();
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private IProov() {
    }

    public static void registerListener(Listener listener) {
        LISTENERS.add(listener);
    }

    public static void unregisterListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    /** Starts a capture and returns at once; throws when the endpoint or token can't be used. */
    public static void launch(Context context, String streamingUrl, String token, Options options) throws IProovException {
        final URL url;
        try {
            url = new URL(streamingUrl);
        } catch (MalformedURLException e) {
            throw new IProovException("Invalid streaming URL: " + streamingUrl, e);
        }
        if (token == null || token.isEmpty()) {
            throw new IProovException("Missing token");
        }
        Thread capture = new Thread(() -> capture(url, token), "iproov-standin-capture");
        capture.setDaemon(true);
        capture.start();
    }

    private static void capture(URL url, String token) {
        Bitmap frame = StandInCamera.frame;
        if (frame == null) {
            post(l -> l.onError(new IProovException("No camera available")));
            return;
        }
        post(Listener::onConnecting);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject()
                    .put("token", token)
                    .put("frame", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                post(Listener::onConnected);
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Progress comes only as the fixed steps 0.5 and 1.0, whereas the SDK reports it as
            // its processing goes.
            post(l -> l.onProcessing(0.5, "Streaming"));
            int code = connection.getResponseCode();
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (code != HttpURLConnection.HTTP_OK) {
                String message = answer.optString("Message", "Streaming server answered " + code);
                post(l -> l.onError(new IProovException(message)));
                return;
            }
            post(l -> l.onProcessing(1.0, "Processing"));
            if (answer.optBoolean("Passed")) {
                post(l -> l.onSuccess(new SuccessResult(frame)));
            } else {
                String reason = answer.optString("Reason", null);
                String feedback = answer.optString("FeedbackCode", null);
                post(l -> l.onFailure(new FailureResult(reason, feedback)));
            }
        } catch (Exception e) {
            post(l -> l.onError(new IProovException("Streaming failed: " + e.getMessage(), e)));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private interface Event {
        void deliver(Listener listener);
    }

    private static void post(Event event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : LISTENERS) {
                event.deliver(listener);
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
