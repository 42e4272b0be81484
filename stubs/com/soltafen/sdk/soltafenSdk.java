/* Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */

package com.soltafen.sdk;

import android.content.Context;

public class soltafenSdk {

    private final Context context;
    private final soltafenSdkConfiguration configuration = new soltafenSdkConfiguration();

    public soltafenSdk(Context context) {
        this.context = context;
    }

    public Context getApplicationContext() {
        return context;
    }

    public soltafenSdkConfiguration getConfiguration() {
        return configuration;
    }
}
