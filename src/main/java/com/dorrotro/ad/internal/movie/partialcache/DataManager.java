/*
 * Keeps one current PartialCacheRequest and routes a data source's bytes to it. start builds the
 * request with a fresh Mp4MovieParser and ByteBufferChain. Each onLoadNewData call then wraps its
 * chunk in a new PartialCacheLoader and runs it on that request. A RuntimeException from the
 * loader, or any onError call, puts the request in ERROR and posts the error to the player's
 * listener on its handler. Sample lists go into the request's video or audio queue under that
 * track's lock, and are refused once the request is in ERROR.
 */
package com.dorrotro.ad.internal.movie.partialcache;

import com.dorrotro.ad.internal.ErrorInfo;
import com.dorrotro.ad.internal.InternalErrorCode;
import com.dorrotro.ad.internal.handler.Callback;
import com.dorrotro.ad.internal.movie.MoviePlayer;
import com.dorrotro.ad.internal.util.ByteBufferChain;

import java.util.Collection;
import java.util.List;

/**
 * Hands each chunk of the current request's bytes to a new PartialCacheLoader and keeps the
 * samples it takes.
 */
public class DataManager {

    public final MoviePlayer listener;
    public PartialCacheRequest request;

    public DataManager(MoviePlayer listener) {
        this.listener = listener;
    }

    /**
     * Replaces any earlier request, so it must run before the first onLoadNewData, which reads
     * request.
     */
    public void start(DataSource source) {
        PartialCacheRequest newRequest = new PartialCacheRequest();
        newRequest.receiver = source;
        newRequest.parser = new Mp4MovieParser();
        newRequest.buffer = new ByteBufferChain();
        request = newRequest;
    }

    public void onLoadNewData(DataSource resource, byte[] data, int offsetInData, int size, int offsetInFile) {
        PartialCacheRequest current = request;
        Callback loader = new PartialCacheLoader(this, resource, size, offsetInData, offsetInFile, data);
        try {
            loader.call(current);
        } catch (RuntimeException e) {
            onError(current, new ErrorInfo(InternalErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_UNCAUGHT_EXCEPTION, String.valueOf(e)));
        }
    }

    public void onError(PartialCacheRequest failed, ErrorInfo errorInfo) {
        failed.state = PartialCacheRequest.RequestState.ERROR;
        listener.handler.post(() -> listener.listener.onError(errorInfo));
    }

    public boolean onVideoSamples(List<Sample> samples) {
        return addSamples(request.videoLock, request.videoSamples, samples);
    }

    public boolean onAudioSamples(List<Sample> samples) {
        return addSamples(request.audioLock, request.audioSamples, samples);
    }

    /**
     * Returns false without adding anything when the request is already in ERROR, so the caller
     * can tell that its samples were dropped.
     */
    private boolean addSamples(Object lock, Collection<Sample> queue, List<Sample> samples) {
        synchronized (lock) {
            if (request.state == PartialCacheRequest.RequestState.ERROR) {
                return false;
            }
            queue.addAll(samples);
            return true;
        }
    }
}
