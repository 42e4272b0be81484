/*
 * Settings an audio decoder needs for one track: its sample rate, its channel count and the
 * codec-specific bytes, handed over as a ByteBuffer.
 */
package com.dorrotro.ad.internal.movie.partialcache;

import java.nio.ByteBuffer;

public class AudioConfig {

    public final int sampleRate;
    public final int channelCount;
    public final ByteBuffer codecSpecificData;

    public AudioConfig(int sampleRate, int channelCount, ByteBuffer codecSpecificData) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.codecSpecificData = codecSpecificData;
    }
}
