/* Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */

package com.soltafen.mediation.adapter.parameters;

public interface MaxAdapterParameters {

    boolean isTesting();

    /**
     * Null where the host does not know.
     */
    Boolean isAgeRestrictedUser();

    Boolean hasUserConsent();
}
