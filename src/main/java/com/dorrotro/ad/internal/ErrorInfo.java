package com.dorrotro.ad.internal;

/**
 * An internal failure: its code and a message that tells where it happened.
 */
public class ErrorInfo {

    public final InternalErrorCode code;
    public final String message;

    public ErrorInfo(InternalErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }
}
