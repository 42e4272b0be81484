/* Stand-in for the ad network SDK, an ad service that is not rebuilt: only what the adapter uses. */

package io.voodoo.adn.sdk.open;

public class AdnAdRequest {

    final String placementId;
    final String bidResponse;

    private AdnAdRequest(String placementId, String bidResponse) {
        this.placementId = placementId;
        this.bidResponse = bidResponse;
    }

    public static AdnAdRequest bidRequest(String placementId, String bidResponse) {
        return new AdnAdRequest(placementId, bidResponse);
    }
}
