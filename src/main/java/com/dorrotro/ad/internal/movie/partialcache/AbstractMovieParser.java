/*
 * Base parser holding each track's decoder configuration and MediaFormat; all four fields stay
 * null until a parser sets them.
 */
package com.dorrotro.ad.internal.movie.partialcache;

import android.media.MediaFormat;

public abstract class AbstractMovieParser implements MovieParser {

    public VideoConfig videoConfig;
    public AudioConfig audioConfig;
    public MediaFormat videoFormat;
    public MediaFormat audioFormat;
}
