/*
 * A DalratixSdkError subtype that only passes its message up, so it differs from the other errors
 * by type alone.
 */
package com.dalratix.idplus.error;

/**
 * Error of a document scan (passport or licence), put into the scanner's result intent as JSON under "error".
 */
public class DocumentScanError extends DalratixSdkError {
    /**
     * Creates an instance with the specified message
     * @param message the detail message
     */
    public DocumentScanError(String message) {
        super(message);
    }
}
