/* Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */

package com.soltafen.mediation.adapter;

import android.app.Activity;

import com.soltafen.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.soltafen.mediation.adapter.parameters.MaxAdapterResponseParameters;

public interface MaxInterstitialAdapter {

    void loadInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener);

    void showInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener);
}
