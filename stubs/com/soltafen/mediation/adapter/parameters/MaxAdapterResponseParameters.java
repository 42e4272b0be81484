/* Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */

package com.soltafen.mediation.adapter.parameters;

import com.soltafen.mediation.MaxReward;

public interface MaxAdapterResponseParameters extends MaxAdapterParameters {

    String getBidResponse();

    String getThirdPartyAdPlacementId();

    /**
     * The reward that the host's ad unit pays, and whether it pays it however the ad ends.
     */
    MaxReward getReward();

    boolean isAlwaysRewardUser();
}
