/*
 * Common type of the movie parsers; Samples pairs a list of video samples with a list of audio
 * samples.
 */
package com.dorrotro.ad.internal.movie.partialcache;

import java.util.List;

public interface MovieParser {

    class Samples {

        public final List<Sample> video;
        public final List<Sample> audio;

        public Samples(List<Sample> video, List<Sample> audio) {
            this.video = video;
            this.audio = audio;
        }
    }
}
