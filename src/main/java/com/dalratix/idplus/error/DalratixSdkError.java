package com.dalratix.idplus.error;

import com.dalratix.idplus.TextBuilder;
import org.json.JSONObject;

/**
 * Default SDK error.
 */
public class DalratixSdkError extends Exception {
    /**
     * Creates a new instance without detail message
     */
    public DalratixSdkError() {
    }

    /**
     * Creates an instance with the specified message
     * @param message the detail message
     */
    public DalratixSdkError(String message) {
        super(message);
    }

    /**
     * Creates an instance with the specified message and cause
     * @param message the message
     * @param cause the cause
     */
    public DalratixSdkError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates an instance with the specified cause
     * @param cause the cause
     */
    public DalratixSdkError(Throwable cause) {
        // Throwable sets the message to cause.toString() when the cause is non-null, and toJSON
        // reports that text.
        super(cause);
    }

    /**
     * Creates an instance with the specified message, cause, suppression enable state and writable stack trace
     * @param message the detailed message
     * @param cause the cause
     * @param enableSuppression suppression state
     * @param writableStackTrace writable stack trace state
     */
    public DalratixSdkError(String message, Throwable cause,
                          boolean enableSuppression,
                          boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Provides this error in JSON form given its type and message
     * @return the error as JSON text
     */
    public String toJSON() {
        // The type is the runtime class, so subclasses report their own name. For example, new
        // DalratixSdkError("x") gives
        // {"type":"com.dalratix.idplus.error.DalratixSdkError","message":"x"}. Without a message it
        // writes "null". The message is quoted as a JSON string, so quotes and newlines in it are escaped.
        return TextBuilder.newBuilder("{\"type\":\"")
                .append(getClass().getName())
                .append("\",\"message\":")
                .append(JSONObject.quote(String.valueOf(getLocalizedMessage())))
                .append("}").toString();
    }
}
