/*
 * Drives AdnMediationAdapter as the mediation host would, through Host: the adapter is loaded by
 * class name, given proxy parameters that answer getters from a map, and proxy listeners that
 * append each callback, with its arguments, to calls. Those strings are what the tests assert on,
 * so their order is the order of the callbacks. The adapter keeps its initialization in a static
 * flag shared by its instances, which the @Before method resets. The cases cover first and
 * repeated initialization, privacy fields in the collected signal, one show per load, reward
 * order, and failed loads and shows.
 */
package com.soltafen.mediation.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltafen.mediation.MaxReward;
import com.soltafen.mediation.adapter.MaxAdapter;
import com.soltafen.mediation.adapter.MaxInterstitialAdapter;
import com.soltafen.mediation.adapter.MaxRewardedAdapter;
import com.soltafen.mediation.adapter.MaxSignalProvider;
import com.soltafen.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.soltafen.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.soltafen.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.soltafen.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.soltafen.sdk.soltafenSdk;
import com.soltafen.sdk.soltafenSdkConfiguration.ConsentDialogState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AdnMediationAdapterTest {

    /**
     * The text is MaxAdapterError.toString for code -4205, which the listeners receive as an
     * argument.
     */
    private static final String DISPLAY_FAILED = "MaxAdapterError{code=-4205, message=Ad Display Failed}";
    /**
     * Arrays.toString of the listener's arguments prints this through MaxReward.toString as "5
     * coins".
     */
    private static final MaxReward REWARD = new MaxReward("coins", 5);

    private final List<String> calls = new ArrayList<>();
    /**
     * This sdk carries the Robolectric application as context; cases needing a failed
     * initialization build one with null instead.
     */
    private final soltafenSdk sdk = new soltafenSdk(RuntimeEnvironment.getApplication());

    /**
     * The adapter initializes the ad SDK once a process; each test starts as a new process would.
     */
    @Before
    public void forgetInitialization() throws ReflectiveOperationException {
        // The private static field is read with get(null); if it is renamed or its type changes,
        // every test fails here before running.
        Field initialized = AdnMediationAdapter.class.getDeclaredField("INITIALIZED");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
    }

    @Test
    public void initializesTheAdSdkOnceAndAnswersLaterCallsWithTheStoredStatus() throws Exception {
        MaxAdapter adapter = Host.loadAdapter(sdk);
        adapter.initialize(Host.parameters(Map.of("isTesting", true)), null, Host.listener(MaxAdapter.OnCompletionListener.class, calls));
        // This adapter has no context yet expects success, because initialization already happened
        // in this process and the stored status is answered.
        MaxAdapter withoutContext = Host.loadAdapter(new soltafenSdk(null));
        withoutContext.initialize(Host.parameters(Map.of()), null, Host.listener(MaxAdapter.OnCompletionListener.class, calls));

        assertEquals(List.of("onCompletion[INITIALIZED_SUCCESS, null]", "onCompletion[INITIALIZED_SUCCESS, null]"), calls);
        // The signal, collected by yet another adapter, still shows test=true from the first
        // initialize's isTesting answer.
        assertTrue(collectSignal(Map.of()).startsWith("onSignalCollected[verbose=true;test=true;"));
    }

    @Test
    public void failsToInitializeWithoutAContextAndThenToCollectASignal() throws Exception {
        // Without a context initialize reports failure, and the signal then fails with
        // INTERNAL_ERROR even though collectSignal builds its adapter with the context-bearing
        // sdk.
        MaxAdapter adapter = Host.loadAdapter(new soltafenSdk(null));
        adapter.initialize(Host.parameters(Map.of()), null, Host.listener(MaxAdapter.OnCompletionListener.class, calls));

        assertEquals(List.of("onCompletion[INITIALIZED_FAILURE, null]"), calls);
        assertEquals("onSignalCollectionFailed[INTERNAL_ERROR]", collectSignal(Map.of()));
    }

    @Test
    public void forwardsPrivacySettingsAsTheConsentStateAllows() throws Exception {
        Host.loadAdapter(sdk).initialize(Host.parameters(Map.of()), null, Host.listener(MaxAdapter.OnCompletionListener.class, calls));

        // The consent dialog state is read when the signal is collected: with APPLIES, gdpr is
        // true and the host's answers pass through.
        sdk.getConfiguration().setConsentDialogState(ConsentDialogState.APPLIES);
        assertEquals("ageRestricted=true;gdpr=true;consent=true]", privacyIn(collectSignal(Map.of("isAgeRestrictedUser", true, "hasUserConsent", true))));
        // Under DOES_NOT_APPLY and UNKNOWN, gdpr is false and consent is expected true even where
        // the host answered false.
        sdk.getConfiguration().setConsentDialogState(ConsentDialogState.DOES_NOT_APPLY);
        assertEquals("ageRestricted=false;gdpr=false;consent=true]", privacyIn(collectSignal(Map.of("isAgeRestrictedUser", false, "hasUserConsent", false))));
        sdk.getConfiguration().setConsentDialogState(ConsentDialogState.UNKNOWN);
        assertEquals("ageRestricted=false;gdpr=false;consent=true]", privacyIn(collectSignal(Map.of("hasUserConsent", false))));

        // a load forwards them too
        sdk.getConfiguration().setConsentDialogState(ConsentDialogState.APPLIES);
        ((MaxInterstitialAdapter) Host.loadAdapter(sdk)).loadInterstitialAd(Host.parameters(Map.of("hasUserConsent", false)), null, Host.listener(MaxInterstitialAdapterListener.class, calls));
        // The signal's own map is empty, so consent=false is expected from what the
        // loadInterstitialAd call forwarded.
        assertEquals("ageRestricted=false;gdpr=true;consent=false]", privacyIn(collectSignal(Map.of())));
    }

    @Test
    public void showsALoadedInterstitialOnce() throws Exception {
        MaxInterstitialAdapter adapter = (MaxInterstitialAdapter) Host.loadAdapter(sdk);
        MaxAdapterResponseParameters parameters = Host.parameters(Map.of("getBidResponse", "bid", "getThirdPartyAdPlacementId", "placement"));
        MaxInterstitialAdapterListener listener = Host.listener(MaxInterstitialAdapterListener.class, calls);
        adapter.loadInterstitialAd(parameters, null, listener);
        // The first show uses up the loaded ad, so the second fails with display failed; displayed
        // and hidden come before that failure.
        adapter.showInterstitialAd(parameters, null, listener);
        adapter.showInterstitialAd(parameters, null, listener);

        assertEquals(List.of("onInterstitialAdLoaded", "onInterstitialAdDisplayed", "onInterstitialAdHidden",
                "onInterstitialAdDisplayFailed[" + DISPLAY_FAILED + "]"), calls);
    }

    @Test
    public void showsALoadedRewardedAdAndPaysTheHostsRewardBeforeHidden() throws Exception {
        MaxRewardedAdapter adapter = (MaxRewardedAdapter) Host.loadAdapter(sdk);
        MaxAdapterResponseParameters parameters = Host.parameters(Map.of("getBidResponse", "bid", "getThirdPartyAdPlacementId", "placement", "getReward", REWARD));
        MaxRewardedAdapterListener listener = Host.listener(MaxRewardedAdapterListener.class, calls);
        adapter.loadRewardedAd(parameters, null, listener);
        // The reward comes from the parameters' getReward, and onUserRewarded must come after
        // video completed and before hidden.
        adapter.showRewardedAd(parameters, null, listener);

        assertEquals(List.of("onRewardedAdLoaded", "onRewardedAdDisplayed", "onRewardedAdVideoStarted", "onRewardedAdVideoCompleted",
                "onUserRewarded[5 coins]", "onRewardedAdHidden"), calls);
    }

    @Test
    public void failsToShowWithoutAnAdAnExpiredAdOrAnUnfilledOne() throws Exception {
        // The concrete type gives one instance both formats plus onDestroy, so the state each call
        // leaves feeds the next.
        AdnMediationAdapter adapter = (AdnMediationAdapter) Host.loadAdapter(sdk);
        MaxAdapterResponseParameters filled = Host.parameters(Map.of("getBidResponse", "bid"));
        MaxAdapterResponseParameters unfilled = Host.parameters(Map.of("getBidResponse", ""));
        MaxInterstitialAdapterListener interstitial = Host.listener(MaxInterstitialAdapterListener.class, calls);
        MaxRewardedAdapterListener rewarded = Host.listener(MaxRewardedAdapterListener.class, calls);

        // Showing before any load fails with display failed.
        adapter.showInterstitialAd(filled, null, interstitial);
        adapter.showRewardedAd(filled, null, rewarded);
        adapter.loadInterstitialAd(filled, null, interstitial);
        adapter.loadRewardedAd(filled, null, rewarded);
        // An hour on Robolectric's clock is enough for both loaded ads to count as expired at
        // show.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        adapter.showInterstitialAd(filled, null, interstitial);
        adapter.showRewardedAd(filled, null, rewarded);
        // An empty bid response loads nothing and fails with no fill.
        adapter.loadInterstitialAd(unfilled, null, interstitial);
        adapter.loadRewardedAd(unfilled, null, rewarded);
        // The expired ads are gone by now, so these shows fail with display failed, not expired.
        adapter.showInterstitialAd(unfilled, null, interstitial);
        adapter.showRewardedAd(unfilled, null, rewarded);
        adapter.loadInterstitialAd(filled, null, interstitial);
        adapter.loadRewardedAd(filled, null, rewarded);
        // onDestroy drops the ads just loaded, so the shows after it fail.
        adapter.onDestroy();
        adapter.showInterstitialAd(filled, null, interstitial);
        adapter.showRewardedAd(filled, null, rewarded);

        String expired = "MaxAdapterError{code=-4207, message=Ad Expired}";
        String noFill = "MaxAdapterError{code=-4201, message=No Fill}";
        assertEquals(List.of("onInterstitialAdDisplayFailed[" + DISPLAY_FAILED + "]", "onRewardedAdDisplayFailed[" + DISPLAY_FAILED + "]",
                "onInterstitialAdLoaded", "onRewardedAdLoaded",
                "onInterstitialAdDisplayFailed[" + expired + "]", "onRewardedAdDisplayFailed[" + expired + "]",
                "onInterstitialAdLoadFailed[" + noFill + "]", "onRewardedAdLoadFailed[" + noFill + "]",
                "onInterstitialAdDisplayFailed[" + DISPLAY_FAILED + "]", "onRewardedAdDisplayFailed[" + DISPLAY_FAILED + "]",
                "onInterstitialAdLoaded", "onRewardedAdLoaded",
                "onInterstitialAdDisplayFailed[" + DISPLAY_FAILED + "]", "onRewardedAdDisplayFailed[" + DISPLAY_FAILED + "]"), calls);
    }

    /**
     * Each call loads a new adapter, so what the signal reflects has to outlive single instances;
     * the listener records into a local list, whose first entry is returned.
     */
    private String collectSignal(Map<String, Object> answers) throws ReflectiveOperationException {
        List<String> signal = new ArrayList<>();
        ((MaxSignalProvider) Host.loadAdapter(sdk)).collectSignal(Host.parameters(answers), null, Host.listener(MaxSignalCollectionListener.class, signal));
        return signal.get(0);
    }

    private static String privacyIn(String signal) {
        // Everything before the privacy fields is dropped, and the trailing bracket comes from
        // Arrays.toString; a signal without "ageRestricted" makes indexOf give -1 and substring
        // throw.
        return signal.substring(signal.indexOf("ageRestricted"));
    }
}
