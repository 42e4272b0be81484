/*
 * Connects a mediation layer's interstitial, rewarded and bid-signal requests to the Adn SDK. A
 * static flag makes the SDK start only on the first initialize call, and later calls get the
 * stored status back. Each load makes a new Adn fullscreen ad, keeps it in a field for the
 * matching show method, and attaches a listener object that turns Adn callbacks into mediation
 * listener calls. Privacy settings are pushed to Adn before initialization, before each signal
 * request and before each load. For rewarded ads, whether to grant the reward is decided when the
 * ad closes.
 */
package com.soltafen.mediation.adapters;

import android.app.Activity;

import com.soltafen.mediation.MaxReward;
import com.soltafen.mediation.adapter.MaxAdapter;
import com.soltafen.mediation.adapter.MaxAdapterError;
import com.soltafen.mediation.adapter.MaxInterstitialAdapter;
import com.soltafen.mediation.adapter.MaxRewardedAdapter;
import com.soltafen.mediation.adapter.MaxSignalProvider;
import com.soltafen.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.soltafen.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.soltafen.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.soltafen.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.soltafen.mediation.adapter.parameters.MaxAdapterParameters;
import com.soltafen.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.soltafen.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;
import com.soltafen.sdk.soltafenSdk;
import com.soltafen.sdk.soltafenSdkConfiguration;
import com.soltafen.sdk.soltafenSdkUtils;

import io.voodoo.adn.sdk.open.AdnAd;
import io.voodoo.adn.sdk.open.AdnAdError;
import io.voodoo.adn.sdk.open.AdnAdRequest;
import io.voodoo.adn.sdk.open.AdnBidTokenCallback;
import io.voodoo.adn.sdk.open.AdnFullscreenAd;
import io.voodoo.adn.sdk.open.AdnFullscreenAdListener;
import io.voodoo.adn.sdk.open.AdnInitializationCallback;
import io.voodoo.adn.sdk.open.AdnMediationType;
import io.voodoo.adn.sdk.open.AdnSdk;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds at most one interstitial and one rewarded ad at a time; a new load of a format overwrites
 * that format's field.
 */
public class AdnMediationAdapter extends MediationAdapterBase implements MaxSignalProvider, MaxInterstitialAdapter, MaxRewardedAdapter {

    /**
     * Static, so it is shared by every adapter instance in the process; it goes from false to true
     * on the first initialize call and nothing here sets it back.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Last known SDK status, reported to every later initialize caller; it stays INITIALIZING from
     * the first call until Adn's callback arrives.
     */
    private static MaxAdapter.InitializationStatus initStatus;

    /**
     * Set by each load and read by the show methods; onDestroy clears it.
     */
    private AdnFullscreenAd interstitialAd;
    private AdnFullscreenAd rewardedAd;

    public AdnMediationAdapter(soltafenSdk sdk) {
        super(sdk);
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, MaxAdapter.OnCompletionListener completionListener) {
        // compareAndSet lets exactly one caller start the SDK, even with concurrent calls; every
        // other caller takes the else branch.
        if (INITIALIZED.compareAndSet(false, true)) {
            // Set before the asynchronous start, so a caller that arrives while Adn is still
            // starting is told INITIALIZING rather than a final result.
            initStatus = MaxAdapter.InitializationStatus.INITIALIZING;

            log("Initializing Adn SDK");

            // The single testing flag turns on both verbose logging and test mode.
            AdnSdk.setVerbose(parameters.isTesting());
            AdnSdk.setTestMode(parameters.isTesting());

            // Done before AdnSdk.initialize so the SDK starts with the current age and consent
            // values.
            updatePrivacySettings(parameters);

            AdnSdk.initialize(getApplicationContext(), AdnMediationType.MAX_ADS, new AdnInitializationCallback() {
                @Override
                public void onInitializationComplete(boolean success) {
                    log("Adn SDK finished initialization finished with status: " + (success ? "success" : "failure"));

                    initStatus = success ? MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS : MaxAdapter.InitializationStatus.INITIALIZED_FAILURE;
                    // Success and failure both complete the listener, always with a null message.
                    completionListener.onCompletion(initStatus, null);
                }
            });
        } else {
            log("Adn SDK already initialized");

            // For example, if the first start failed, a later call gets INITIALIZED_FAILURE here,
            // and the flag stays true so no new start is tried.
            completionListener.onCompletion(initStatus, null);
        }
    }

    @Override
    public String getAdapterVersion() {
        return "1.0.2.1";
    }

    @Override
    public String getSdkVersion() {
        return AdnSdk.getVersion();
    }

    @Override
    public void onDestroy() {
        // The listener is detached before destroy so no more callbacks reach the mediation
        // listener; nulling the field makes a later show fail with the "ad is null" path.
        if (interstitialAd != null) {
            interstitialAd.setListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }

        if (rewardedAd != null) {
            rewardedAd.setListener(null);
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }

    /* Signal Collection */

    @Override
    public void collectSignal(final MaxAdapterSignalCollectionParameters parameters, final Activity activity, final MaxSignalCollectionListener signalListener) {
        log("Collecting signal...");

        // Privacy is refreshed on every signal request, not only at startup, so the token reflects
        // the current consent.
        updatePrivacySettings(parameters);

        AdnSdk.getBidToken(new AdnBidTokenCallback() {
            @Override
            public void onAcquired(String token) {
                log("Signal collection successful");
                // The token from Adn is passed on unchanged.
                signalListener.onSignalCollected(token);
            }

            @Override
            public void onFailed(AdnAdError e) {
                // The failure text is the Adn error's string form; it does not go through
                // toMaxError.
                String errorMessage = e.toString();
                log("Signal collection failed: " + errorMessage);
                signalListener.onSignalCollectionFailed(errorMessage);
            }
        });
    }

    /* Interstitial Ads */

    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener listener) {
        String adm = parameters.getBidResponse();
        String adPlacementId = parameters.getThirdPartyAdPlacementId();
        // Changes only the log text; the request below is built with AdnAdRequest.bidRequest
        // whether or not adm is a valid string.
        String biddingAdUnit = soltafenSdkUtils.isValidString(adm) ? "bidding " : "";

        log("Loading " + biddingAdUnit + "interstitial ad for placement: " + adPlacementId + "...");

        updatePrivacySettings(parameters);

        // A new instance is made on every load, and its listener captures this load's placement ID
        // and mediation listener; the old instance in the field is replaced.
        interstitialAd = AdnSdk.getInterstitialAdInstance(activity, new InterstitialAdListener(parameters, listener));
        interstitialAd.load(AdnAdRequest.bidRequest(adPlacementId, adm));
    }

    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener listener) {
        String adPlacementId = parameters.getThirdPartyAdPlacementId();
        log("Showing interstitial ad: " + adPlacementId + "...");

        // Checks run in this order: missing ad, expired ad, not ready. Only the expired case
        // reports AD_EXPIRED; the other two report the same -4205 "Ad Display Failed" error.
        if (interstitialAd == null) {
            log("Unable to show interstitial for " + adPlacementId + ": ad is null");
            listener.onInterstitialAdDisplayFailed(new MaxAdapterError(-4205, "Ad Display Failed"));
        } else if (interstitialAd.isExpired()) {
            log("Unable to show interstitial for " + adPlacementId + ": ad expired");
            listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_EXPIRED);
        } else if (!interstitialAd.canShow()) {
            log("Unable to show interstitial for " + adPlacementId + ": ad not ready");
            listener.onInterstitialAdDisplayFailed(new MaxAdapterError(-4205, "Ad Display Failed"));
        } else {
            // Display results come through the InterstitialAdListener built at load time, not
            // through the listener passed to this method.
            interstitialAd.show();
        }
    }

    /**
     * Sends Adn fullscreen callbacks to the interstitial listener that was given at load time,
     * tagging each log line with the placement ID.
     */
    private class InterstitialAdListener implements AdnFullscreenAdListener {

        private final MaxInterstitialAdapterListener listener;
        private final String                         placementId;

        public InterstitialAdListener(MaxAdapterResponseParameters parameters, MaxInterstitialAdapterListener adapterListener) {
            this.placementId = parameters.getThirdPartyAdPlacementId();
            this.listener = adapterListener;
        }

        @Override
        public void onAdLoaded(AdnAd ad) {
            log("Interstitial ad loaded: " + placementId);
            listener.onInterstitialAdLoaded();
        }

        @Override
        public void onAdLoadFailed(AdnAd ad, AdnAdError adError) {
            MaxAdapterError error = toMaxError(adError);
            log("Interstitial ad " + placementId + " failed to load with error (" + error + ")");
            listener.onInterstitialAdLoadFailed(error);
        }

        @Override
        public void onAdShown(AdnAd ad) {
            // Only logged; the mediation layer learns of the display from onAdImpression instead.
            log("Interstitial ad shown: " + placementId);
        }

        @Override
        public void onAdShowFailed(AdnAd ad, AdnAdError adError) {
            MaxAdapterError error = toMaxError(adError);
            log("Interstitial ad " + placementId + " failed to show with error (" + error + ")");
            listener.onInterstitialAdDisplayFailed(error);
        }

        @Override
        public void onAdImpression(AdnAd ad) {
            log("Interstitial ad impression recorded: " + placementId);
            listener.onInterstitialAdDisplayed();
        }

        @Override
        public void onAdClicked(AdnAd ad) {
            log("Interstitial ad clicked: " + placementId);
            listener.onInterstitialAdClicked();
        }

        /**
         * Adn uses the same listener interface for both formats, so this callback exists here but
         * has nothing to forward.
         */
        @Override
        public void onAdRewarded(AdnAd ad) {
            // Not used by interstitial
        }

        @Override
        public void onAdClosed(AdnAd ad) {
            log("Interstitial ad closed: " + placementId);
            listener.onInterstitialAdHidden();
        }

        @Override
        public void onAdExpired(AdnAd ad) {
            // Only logged; an expired ad is caught at show time through isExpired.
            log("Interstitial ad expired: " + placementId);
        }
    }

    /* Rewarded Ads */

    @Override
    public void loadRewardedAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxRewardedAdapterListener listener) {
        String adm = parameters.getBidResponse();
        String adPlacementId = parameters.getThirdPartyAdPlacementId();
        String biddingAdUnit = soltafenSdkUtils.isValidString(adm) ? "bidding " : "";

        log("Loading " + biddingAdUnit + "rewarded ad for placement: " + adPlacementId + "...");

        updatePrivacySettings(parameters);

        rewardedAd = AdnSdk.getRewardedAdInstance(activity, new RewardedAdListener(parameters, listener));
        rewardedAd.load(AdnAdRequest.bidRequest(adPlacementId, adm));
    }

    private class RewardedAdListener implements AdnFullscreenAdListener {

        private final MaxRewardedAdapterListener listener;
        private final String                     placementId;

        /**
         * Starts false for each load, because each load makes a new listener; onAdRewarded sets it
         * and onAdClosed reads it.
         */
        private boolean hasGrantedReward;

        public RewardedAdListener(MaxAdapterResponseParameters parameters, MaxRewardedAdapterListener adapterListener) {
            this.placementId = parameters.getThirdPartyAdPlacementId();
            this.listener = adapterListener;
        }

        @Override
        public void onAdLoaded(AdnAd ad) {
            log("Rewarded ad loaded: " + placementId);
            listener.onRewardedAdLoaded();
        }

        @Override
        public void onAdLoadFailed(AdnAd ad, AdnAdError adError) {
            MaxAdapterError error = toMaxError(adError);
            log("Rewarded ad " + placementId + " failed to load with error (" + error + ")");
            listener.onRewardedAdLoadFailed(error);
        }

        @Override
        public void onAdShown(AdnAd ad) {
            log("Rewarded ad shown: " + placementId);
        }

        @Override
        public void onAdShowFailed(AdnAd ad, AdnAdError adError) {
            MaxAdapterError error = toMaxError(adError);
            log("Rewarded ad " + placementId + " failed to show with error (" + error + ")");
            listener.onRewardedAdDisplayFailed(error);
        }

        @Override
        public void onAdImpression(AdnAd ad) {
            log("Rewarded ad impression recorded: " + placementId);
            listener.onRewardedAdDisplayed();
            // An Adn impression is reported as both "displayed" and "video started", in that
            // order.
            listener.onRewardedAdVideoStarted();
        }

        @Override
        public void onAdClicked(AdnAd ad) {
            log("Rewarded ad clicked: " + placementId);
            listener.onRewardedAdClicked();
        }

        @Override
        public void onAdRewarded(AdnAd ad) {
            log("Rewarded ad should grant reward: " + placementId);
            // The reward is only recorded here; it is delivered to the mediation listener when the
            // ad closes.
            hasGrantedReward = true;
        }

        @Override
        public void onAdClosed(AdnAd ad) {
            log("Rewarded ad closed: " + placementId);
            // Completion is reported on close whether or not the ad signaled a reward.
            listener.onRewardedAdVideoCompleted();
            // If the user closes before onAdRewarded fires, hasGrantedReward is false, and the
            // reward is given only when the base class's shouldAlwaysRewardUser returns true.
            if (hasGrantedReward || shouldAlwaysRewardUser()) {
                MaxReward reward = getReward();
                log("Rewarded user with reward: " + reward);
                listener.onUserRewarded(reward);
            }
            // Hidden is always the last call, after completion and any reward.
            listener.onRewardedAdHidden();
        }

        @Override
        public void onAdExpired(AdnAd ad) {
            log("Rewarded ad expired: " + placementId);
        }
    }

    @Override
    public void showRewardedAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxRewardedAdapterListener listener) {
        String adPlacementId = parameters.getThirdPartyAdPlacementId();
        log("Showing rewarded ad: " + adPlacementId + "...");

        if (rewardedAd == null) {
            log("Unable to show rewarded for " + adPlacementId + ": ad is null");
            listener.onRewardedAdDisplayFailed(new MaxAdapterError(-4205, "Ad Display Failed"));
        } else if (rewardedAd.isExpired()) {
            log("Unable to show rewarded for " + adPlacementId + ": ad expired");
            listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_EXPIRED);
        } else if (!rewardedAd.canShow()) {
            log("Unable to show rewarded for " + adPlacementId + ": ad not ready");
            listener.onRewardedAdDisplayFailed(new MaxAdapterError(-4205, "Ad Display Failed"));
        } else {
            // Configured before show so that getReward, called later in onAdClosed, returns the
            // reward for these parameters.
            configureReward(parameters);
            rewardedAd.show();
        }
    }

    /* Helper Methods */

    private MaxAdapterError toMaxError(AdnAdError adnAdError) {
        // Each listed Adn error maps to the MaxAdapterError of the same name; any other value
        // becomes UNSPECIFIED.
        switch (adnAdError) {
            case NO_CONNECTION:
                return MaxAdapterError.NO_CONNECTION;
            case TIMEOUT:
                return MaxAdapterError.TIMEOUT;
            case BAD_REQUEST:
                return MaxAdapterError.BAD_REQUEST;
            case SERVER_ERROR:
                return MaxAdapterError.SERVER_ERROR;
            case NO_FILL:
                return MaxAdapterError.NO_FILL;
            case AD_EXPIRED:
                return MaxAdapterError.AD_EXPIRED;
            case INTERNAL_ERROR:
                return MaxAdapterError.INTERNAL_ERROR;
            default:
                return MaxAdapterError.UNSPECIFIED;
        }
    }

    /**
     * Copies age-restriction and consent values to Adn; a null value leaves Adn's earlier setting
     * unchanged.
     */
    private void updatePrivacySettings(MaxAdapterParameters parameters) {
        Boolean isAgeRestrictedUser = parameters.isAgeRestrictedUser();
        if (isAgeRestrictedUser != null) {
            AdnSdk.setIsAgeRestrictedUser(isAgeRestrictedUser);
        }

        // The GDPR state comes from the wrapping SDK's configuration, not from the request
        // parameters; a state other than APPLIES or DOES_NOT_APPLY leaves Adn's GDPR setting
        // unchanged.
        soltafenSdkConfiguration.ConsentDialogState gdprConsent = getWrappingSdk().getConfiguration().getConsentDialogState();
        if (gdprConsent == soltafenSdkConfiguration.ConsentDialogState.APPLIES) {
            AdnSdk.setIsGDPRApplicable(true);

            // User consent is passed on only when GDPR applies.
            Boolean hasUserConsent = parameters.hasUserConsent();
            if (hasUserConsent != null) {
                AdnSdk.setHasUserConsent(hasUserConsent);
            }
        } else if (gdprConsent == soltafenSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {
            AdnSdk.setIsGDPRApplicable(false);
        }
    }
}
