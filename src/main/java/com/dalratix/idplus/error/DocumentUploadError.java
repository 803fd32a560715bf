/*
 * Passes the message, and optionally the underlying cause, to DalratixSdkError. The two-argument
 * form keeps the original exception in the chain for the upload callback.
 */
package com.dalratix.idplus.error;

/**
 * Error of a document upload, handed to the upload callback.
 */
public class DocumentUploadError extends DalratixSdkError {
    /**
     * Creates an instance with the specified message
     * @param message the detail message
     */
    public DocumentUploadError(String message) {
        super(message);
    }

    /**
     * Creates an instance with the specified message and cause
     * @param message the message
     * @param cause the cause
     */
    public DocumentUploadError(String message, Throwable cause) {
        super(message, cause);
    }
}
