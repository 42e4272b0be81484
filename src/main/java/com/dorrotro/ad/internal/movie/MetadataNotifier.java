/*
 * A Runnable that hands a movie's metadata to its player's listener, on whichever thread runs it,
 * such as one a Handler posts to.
 */
package com.dorrotro.ad.internal.movie;

public class MetadataNotifier implements Runnable {

    private final MoviePlayer player;
    private final MovieMetadata metadata;

    public MetadataNotifier(MoviePlayer player, MovieMetadata metadata) {
        this.player = player;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        player.listener.onMetadata(metadata);
    }
}
