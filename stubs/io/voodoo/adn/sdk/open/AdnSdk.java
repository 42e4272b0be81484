/* Stand-in for the ad network SDK, an ad service that is not rebuilt: only what the adapter uses. */

package io.voodoo.adn.sdk.open;

import android.app.Activity;
import android.content.Context;

public final class AdnSdk {

    private static boolean verbose;
    private static boolean testMode;
    private static Boolean ageRestrictedUser;
    private static Boolean gdprApplicable;
    private static Boolean hasUserConsent;
    private static boolean initialized;

    private AdnSdk() {
    }

    public static void setVerbose(boolean value) {
        verbose = value;
    }

    public static void setTestMode(boolean value) {
        testMode = value;
    }

    public static void setIsAgeRestrictedUser(boolean value) {
        ageRestrictedUser = value;
    }

    public static void setIsGDPRApplicable(boolean value) {
        gdprApplicable = value;
    }

    public static void setHasUserConsent(boolean value) {
        hasUserConsent = value;
    }

    /**
     * Succeeds with an application context, fails without one.
     */
    public static void initialize(Context context, AdnMediationType mediationType, AdnInitializationCallback callback) {
        initialized = context != null;
        callback.onInitializationComplete(initialized);
    }

    public static String getVersion() {
        return "1.0.2";
    }

    /**
     * A token made from the current settings, which the bidder reads; unset ones are null.
     */
    public static void getBidToken(AdnBidTokenCallback callback) {
        if (!initialized) {
            callback.onFailed(AdnAdError.INTERNAL_ERROR);
            return;
        }
        callback.onAcquired("verbose=" + verbose + ";test=" + testMode + ";ageRestricted=" + ageRestrictedUser
                + ";gdpr=" + gdprApplicable + ";consent=" + hasUserConsent);
    }

    public static AdnFullscreenAd getInterstitialAdInstance(Activity activity, AdnFullscreenAdListener listener) {
        return new AdnFullscreenAd(listener, false);
    }

    public static AdnFullscreenAd getRewardedAdInstance(Activity activity, AdnFullscreenAdListener listener) {
        return new AdnFullscreenAd(listener, true);
    }
}
