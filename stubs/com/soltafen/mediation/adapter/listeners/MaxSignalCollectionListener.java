package com.soltafen.mediation.adapter.listeners;

/** Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */
public interface MaxSignalCollectionListener {

    void onSignalCollected(String signal);

    void onSignalCollectionFailed(String errorMessage);
}
