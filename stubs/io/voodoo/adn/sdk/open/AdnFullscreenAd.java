/* Stand-in for the ad network SDK, an ad service that is not rebuilt: only what the adapter uses. */

package io.voodoo.adn.sdk.open;

import android.os.SystemClock;

public class AdnFullscreenAd implements AdnAd {

    private static final long LIFETIME_MS = 60 * 60 * 1000L;

    private final boolean rewarded;
    private AdnFullscreenAdListener listener;
    private boolean loaded;
    private boolean shown;
    private long loadedAtMs;

    AdnFullscreenAd(AdnFullscreenAdListener listener, boolean rewarded) {
        this.listener = listener;
        this.rewarded = rewarded;
    }

    /**
     * Only a request that carries a bid response is filled.
     */
    public void load(AdnAdRequest request) {
        if (request.bidResponse == null || request.bidResponse.isEmpty()) {
            listener.onAdLoadFailed(this, AdnAdError.NO_FILL);
            return;
        }
        loaded = true;
        loadedAtMs = SystemClock.elapsedRealtime();
        listener.onAdLoaded(this);
    }

    public boolean isExpired() {
        return loaded && SystemClock.elapsedRealtime() - loadedAtMs >= LIFETIME_MS;
    }

    public boolean canShow() {
        return loaded && !shown && !isExpired();
    }

    /**
     * Plays the ad through at once: shown, impression, the reward for a rewarded ad, closed.
     */
    public void show() {
        shown = true;
        listener.onAdShown(this);
        listener.onAdImpression(this);
        if (rewarded) {
            listener.onAdRewarded(this);
        }
        listener.onAdClosed(this);
    }

    public void setListener(AdnFullscreenAdListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        loaded = false;
    }
}
