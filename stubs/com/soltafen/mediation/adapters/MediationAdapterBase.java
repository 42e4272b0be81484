/* Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */

package com.soltafen.mediation.adapters;

import android.content.Context;
import android.util.Log;

import com.soltafen.mediation.MaxReward;
import com.soltafen.mediation.adapter.MaxAdapter;
import com.soltafen.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.soltafen.sdk.soltafenSdk;

/**
 * Holds the host SDK, logs to Android Log under the subclass name, and keeps the reward settings
 * that configureReward copies; until it runs, the getters give null and false.
 */
public abstract class MediationAdapterBase implements MaxAdapter {

    private final soltafenSdk wrappingSdk;
    private MaxReward reward;
    private boolean alwaysRewardUser;

    public MediationAdapterBase(soltafenSdk wrappingSdk) {
        this.wrappingSdk = wrappingSdk;
    }

    protected void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    protected Context getApplicationContext() {
        return wrappingSdk.getApplicationContext();
    }

    protected soltafenSdk getWrappingSdk() {
        return wrappingSdk;
    }

    protected void configureReward(MaxAdapterResponseParameters parameters) {
        reward = parameters.getReward();
        alwaysRewardUser = parameters.isAlwaysRewardUser();
    }

    protected MaxReward getReward() {
        return reward;
    }

    protected boolean shouldAlwaysRewardUser() {
        return alwaysRewardUser;
    }
}
