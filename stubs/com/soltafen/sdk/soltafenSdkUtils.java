/* Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */

package com.soltafen.sdk;

public final class soltafenSdkUtils {

    private soltafenSdkUtils() {
    }

    public static boolean isValidString(String value) {
        return value != null && !value.isEmpty();
    }
}
