/* Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */

package com.soltafen.mediation.adapter;

/**
 * Keeps a code and message shown only through toString, unlike the host SDK's class, which exposes
 * both through getters.
 */
public class MaxAdapterError {

    public static final MaxAdapterError UNSPECIFIED = new MaxAdapterError(-4200, "Unspecified Error");
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(-4201, "No Fill");
    public static final MaxAdapterError NO_CONNECTION = new MaxAdapterError(-4202, "No Connection");
    public static final MaxAdapterError TIMEOUT = new MaxAdapterError(-4203, "Timeout");
    public static final MaxAdapterError BAD_REQUEST = new MaxAdapterError(-4204, "Bad Request");
    public static final MaxAdapterError SERVER_ERROR = new MaxAdapterError(-4206, "Server Error");
    public static final MaxAdapterError AD_EXPIRED = new MaxAdapterError(-4207, "Ad Expired");
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError(-4208, "Internal Error");

    private final int code;
    private final String message;

    public MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "MaxAdapterError{code=" + code + ", message=" + message + "}";
    }
}
