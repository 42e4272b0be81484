/*
 * Holds per-request state kept between loader calls: the source it listens to, the parser and the
 * byte buffer carried across blocks, a state that starts at WAITING_METADATA, and the video and
 * audio sample queues, each with its own lock object.
 */
package com.dorrotro.ad.internal.movie.partialcache;

import com.dorrotro.ad.internal.util.ByteBufferChain;

import java.util.ArrayDeque;

public class PartialCacheRequest {

    public RequestState state = RequestState.WAITING_METADATA;

    public DataSource receiver;
    public MovieParser parser;
    public ByteBufferChain buffer;

    public Object videoLock = new Object();
    public ArrayDeque<Sample> videoSamples = new ArrayDeque<>();
    public boolean hasAudioTrack;
    public Object audioLock = new Object();
    public ArrayDeque<Sample> audioSamples = new ArrayDeque<>();

    public enum RequestState {
        WAITING_METADATA,
        RECEIVED_METADATA,
        ERROR
    }

}
