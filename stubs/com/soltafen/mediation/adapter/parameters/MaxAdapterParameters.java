package com.soltafen.mediation.adapter.parameters;

/** Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */
public interface MaxAdapterParameters {

    boolean isTesting();

    /**
     * Null where the host does not know.
     */
    Boolean isAgeRestrictedUser();

    Boolean hasUserConsent();
}
