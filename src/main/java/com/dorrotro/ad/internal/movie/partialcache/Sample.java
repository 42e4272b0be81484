package com.dorrotro.ad.internal.movie.partialcache;

/**
 * One sample's bytes, data[offset] to data[offset + size], with its time and duration in
 * microseconds.
 */
public class Sample {

    public final byte[] data;
    public final int offset;
    public final int size;
    public final long time;
    public final int duration;
    public final boolean syncSample;

    public Sample(byte[] data, int offset, int size, long time, int duration, boolean syncSample) {
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.time = time;
        this.duration = duration;
        this.syncSample = syncSample;
    }
}
