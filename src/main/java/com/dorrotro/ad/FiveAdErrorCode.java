package com.dorrotro.ad;

/**
 * Public error reported to the library's caller; each InternalErrorCode names one.
 */
public enum FiveAdErrorCode {
    INTERNAL_ERROR,
    BAD_APP_ID,
    BAD_SLOT_ID,
    NO_AD,
    INVALID_STATE,
    NETWORK_ERROR,
    STORAGE_ERROR,
    SUPPRESSED,
    PLAYER_ERROR
}
