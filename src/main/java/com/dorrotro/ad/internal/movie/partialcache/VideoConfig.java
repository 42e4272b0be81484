/*
 * Settings a video decoder needs for one track: the frame width and height, the SPS and PPS
 * parameter sets as buffers, and the profile and level numbers.
 */
package com.dorrotro.ad.internal.movie.partialcache;

import java.nio.ByteBuffer;

public class VideoConfig {

    public final int width;
    public final int height;
    public final ByteBuffer sps;
    public final ByteBuffer pps;
    public final int profile;
    public final int level;

    public VideoConfig(int width, int height, ByteBuffer sps, ByteBuffer pps, int profile, int level) {
        this.width = width;
        this.height = height;
        this.sps = sps;
        this.pps = pps;
        this.profile = profile;
        this.level = level;
    }
}
