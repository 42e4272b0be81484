/*
 * Carries what a movie load learns up front: the player that loaded it, the duration in
 * milliseconds, and the MediaFormat of the video and audio tracks.
 */
package com.dorrotro.ad.internal.movie;

import android.media.MediaFormat;

public class MovieMetadata {

    public final MoviePlayer player;
    public final int durationMs;
    /**
     * Null where the movie has no such track.
     */
    public final MediaFormat video;
    public final MediaFormat audio;

    public MovieMetadata(MoviePlayer player, int durationMs, MediaFormat video, MediaFormat audio) {
        this.player = player;
        this.durationMs = durationMs;
        this.video = video;
        this.audio = audio;
    }
}
