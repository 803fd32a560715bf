package com.iproov.sdk.core.exception;

/**
 * STAND-IN for the liveness SDK's exception (the SDK is not served): a capture that could not run.
 */
public class IProovException extends Exception {
    public IProovException(String message) {
        super(message);
    }

    public IProovException(String message, Throwable cause) {
        super(message, cause);
    }
}
