/*
 * Loads a movie through the partial cache the way a library caller does and prints what arrives.
 * CachedDataSource reads the whole file on the test thread. The main looper is then idled so that
 * the callbacks the load posted can run, and finally the request's video and audio sample queues
 * are printed.
 */
package com.dorrotro.ad.internal.movie.partialcache;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.dorrotro.ad.internal.ErrorInfo;
import com.dorrotro.ad.internal.movie.MovieMetadata;
import com.dorrotro.ad.internal.movie.MoviePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The library caller's part: loads the movie named by -Dmovie=PATH (the committed one by
 * default) and prints what the listener hears. Run by name; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class PartialCacheExample {

    @Test
    public void loadMovie() throws Exception {
        File movie = new File(System.getProperty("movie", "src/test/resources/movie.mp4"));
        // The listener's callbacks are posted to the main looper, so they print only when that
        // looper is idled.
        DataManager manager = new DataManager(new MoviePlayer(new Handler(Looper.getMainLooper()), new MoviePlayer.Listener() {
            @Override
            public void onMetadata(MovieMetadata metadata) {
                System.out.println("duration: " + metadata.durationMs + " ms");
                System.out.println("video: " + metadata.video);
                System.out.println("audio: " + metadata.audio);
            }

            @Override
            public void onSamplesAvailable() {
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                System.out.println("error " + errorInfo.code.code + " " + errorInfo.code + " (public " + errorInfo.code.publicErrorCode + "): " + errorInfo.message);
            }
        }));
        System.out.println("loading " + movie);
        // Returns once the file has been read to its end or the request has failed.
        new CachedDataSource(movie, manager).start();
        shadowOf(Looper.getMainLooper()).idle();

        // The queues hold whatever samples were added before any failure.
        PartialCacheRequest request = manager.request;
        print("video", request.videoSamples);
        print("audio", request.audioSamples);
    }

    /**
     * Prints the first 5 samples and counts all of them.
     */
    private static void print(String track, Iterable<Sample> samples) {
        int count = 0;
        for (Sample sample : samples) {
            if (count < 5) {
                System.out.println(track + " sample " + count + ": " + sample.time + " us, " + sample.duration + " us, " + sample.size + " bytes" + (sample.syncSample ? ", sync" : ""));
            }
            count++;
        }
        System.out.println(track + " samples: " + count);
    }
}
