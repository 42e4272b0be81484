package com.dorrotro.ad.internal.movie;

import android.os.Handler;

import com.dorrotro.ad.internal.ErrorInfo;

/**
 * The caller's side of a movie load: its listener hears of the load on handler.
 */
public class MoviePlayer {

    public final Handler handler;
    public final Listener listener;

    public MoviePlayer(Handler handler, Listener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public interface Listener {

        void onMetadata(MovieMetadata metadata);

        void onSamplesAvailable();

        void onError(ErrorInfo errorInfo);
    }
}
