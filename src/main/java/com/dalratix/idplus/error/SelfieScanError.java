/*
 * A DalratixSdkError subtype that only passes its message up, so it is told apart by type alone.
 */
package com.dalratix.idplus.error;

/**
 * Error of a selfie scan, put into the selfie screen's result intent as JSON under "error".
 */
public class SelfieScanError extends DalratixSdkError {
    /**
     * Creates an instance with the specified message
     * @param message the detail message
     */
    public SelfieScanError(String message) {
        super(message);
    }
}
