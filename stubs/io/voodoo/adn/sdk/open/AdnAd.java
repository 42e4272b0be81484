package io.voodoo.adn.sdk.open;

/** Stand-in for the ad network SDK, an ad service that is not rebuilt: only what the adapter uses. */
public interface AdnAd {
}
