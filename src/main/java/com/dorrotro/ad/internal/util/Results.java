/*
 * Shorthands over Result: ok() succeeds with a null value, and error(e) fails with e.
 */
package com.dorrotro.ad.internal.util;

import com.dorrotro.ad.internal.ErrorInfo;

public final class Results {

    private Results() {
    }

    public static Result ok() {
        return Result.ofValue(null);
    }

    public static Result error(ErrorInfo error) {
        return Result.ofError(error);
    }
}
