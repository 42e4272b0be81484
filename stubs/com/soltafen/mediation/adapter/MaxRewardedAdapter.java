/* Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */

package com.soltafen.mediation.adapter;

import android.app.Activity;

import com.soltafen.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.soltafen.mediation.adapter.parameters.MaxAdapterResponseParameters;

public interface MaxRewardedAdapter {

    void loadRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener);

    void showRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener);
}
