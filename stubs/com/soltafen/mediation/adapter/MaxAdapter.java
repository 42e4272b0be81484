/* Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */

package com.soltafen.mediation.adapter;

import android.app.Activity;

import com.soltafen.mediation.adapter.parameters.MaxAdapterInitializationParameters;

public interface MaxAdapter {

    void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener completionListener);

    String getAdapterVersion();

    String getSdkVersion();

    void onDestroy();

    enum InitializationStatus {
        INITIALIZING,
        INITIALIZED_SUCCESS,
        INITIALIZED_FAILURE
    }

    interface OnCompletionListener {

        void onCompletion(InitializationStatus status, String errorMessage);
    }
}
