/* Stand-in for the ad network SDK, an ad service that is not rebuilt: only what the adapter uses. */

package io.voodoo.adn.sdk.open;

public interface AdnFullscreenAdListener {

    void onAdLoaded(AdnAd ad);

    void onAdLoadFailed(AdnAd ad, AdnAdError error);

    void onAdShown(AdnAd ad);

    void onAdShowFailed(AdnAd ad, AdnAdError error);

    void onAdImpression(AdnAd ad);

    void onAdClicked(AdnAd ad);

    void onAdRewarded(AdnAd ad);

    void onAdClosed(AdnAd ad);

    void onAdExpired(AdnAd ad);
}
