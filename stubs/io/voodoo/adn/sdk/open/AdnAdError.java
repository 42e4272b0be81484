/* Stand-in for the ad network SDK, an ad service that is not rebuilt: only what the adapter uses. */

package io.voodoo.adn.sdk.open;

public enum AdnAdError {
    NO_CONNECTION,
    TIMEOUT,
    BAD_REQUEST,
    SERVER_ERROR,
    NO_FILL,
    AD_EXPIRED,
    INTERNAL_ERROR
}
