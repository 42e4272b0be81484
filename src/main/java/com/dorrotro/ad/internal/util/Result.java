package com.dorrotro.ad.internal.util;

import com.dorrotro.ad.internal.ErrorInfo;

/**
 * Either a value or the error that kept it from being made.
 */
public class Result {

    public final boolean ok;
    public final ErrorInfo error;
    public final Object value;

    private Result(boolean ok, ErrorInfo error, Object value) {
        this.ok = ok;
        this.error = error;
        this.value = value;
    }

    public static Result ofValue(Object value) {
        return new Result(true, null, value);
    }

    public static Result ofError(ErrorInfo error) {
        return new Result(false, error, null);
    }
}
