/* Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */

package com.soltafen.sdk;

public class soltafenSdkConfiguration {

    private ConsentDialogState consentDialogState = ConsentDialogState.UNKNOWN;

    public ConsentDialogState getConsentDialogState() {
        return consentDialogState;
    }

    public void setConsentDialogState(ConsentDialogState consentDialogState) {
        this.consentDialogState = consentDialogState;
    }

    /**
     * Whether GDPR applies to the user, as the host's consent flow found.
     */
    public enum ConsentDialogState {
        APPLIES,
        DOES_NOT_APPLY,
        UNKNOWN
    }
}
