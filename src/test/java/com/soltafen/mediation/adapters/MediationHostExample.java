/*
 * Plays a host's sequence against one adapter with no assertions: two initializations, a signal, a
 * load and show of each format, an unfilled load, then onDestroy, printing every callback as it is
 * recorded.
 */
package com.soltafen.mediation.adapters;

import com.soltafen.mediation.MaxReward;
import com.soltafen.mediation.adapter.MaxAdapter;
import com.soltafen.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.soltafen.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.soltafen.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.soltafen.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.soltafen.sdk.soltafenSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The mediation host's part: loads the adapter by class name, drives it, and prints each callback
 * that reaches the host's listeners. Run by name; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationHostExample {

    @Test
    public void driveAdapter() throws Exception {
        // Overriding add prints each callback the moment a listener proxy records it, so the
        // output follows call order.
        List<String> callbacks = new ArrayList<String>() {
            @Override
            public boolean add(String callback) {
                System.out.println("host heard: " + callback);
                return super.add(callback);
            }
        };
        soltafenSdk sdk = new soltafenSdk(RuntimeEnvironment.getApplication());
        AdnMediationAdapter adapter = (AdnMediationAdapter) Host.loadAdapter(sdk);
        System.out.println("loaded " + Host.ADAPTER_CLASS + " " + adapter.getAdapterVersion() + " on ad SDK " + adapter.getSdkVersion());

        adapter.initialize(Host.parameters(Map.of("isTesting", true)), null, Host.listener(MaxAdapter.OnCompletionListener.class, callbacks));
        // The second initialize shows the answer given to an adapter already initialized.
        adapter.initialize(Host.parameters(Map.of("isTesting", true)), null, Host.listener(MaxAdapter.OnCompletionListener.class, callbacks));
        adapter.collectSignal(Host.parameters(Map.of("hasUserConsent", true)), null, Host.listener(MaxSignalCollectionListener.class, callbacks));

        // One proxy serves both formats; the reward of 10 coins should print as onUserRewarded[10
        // coins].
        MaxAdapterResponseParameters bid = Host.parameters(Map.of("getBidResponse", "bid-response", "getThirdPartyAdPlacementId", "placement-1", "getReward", new MaxReward("coins", 10)));
        MaxInterstitialAdapterListener interstitialListener = Host.listener(MaxInterstitialAdapterListener.class, callbacks);
        adapter.loadInterstitialAd(bid, null, interstitialListener);
        adapter.showInterstitialAd(bid, null, interstitialListener);
        MaxRewardedAdapterListener rewardedListener = Host.listener(MaxRewardedAdapterListener.class, callbacks);
        adapter.loadRewardedAd(bid, null, rewardedListener);
        adapter.showRewardedAd(bid, null, rewardedListener);

        // An empty bid response, as in the tests, should end in onInterstitialAdLoadFailed with No
        // Fill.
        MaxAdapterResponseParameters noBid = Host.parameters(Map.of("getBidResponse", "", "getThirdPartyAdPlacementId", "placement-2"));
        adapter.loadInterstitialAd(noBid, null, interstitialListener);
        // onDestroy ends the run; nothing is loaded or shown after it.
        adapter.onDestroy();
    }
}
