package com.dorrotro.ad.internal.movie.partialcache;

import com.dorrotro.ad.internal.movie.MoviePlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A movie file already in the cache, read from its head in chunks.
 */
public class CachedDataSource implements DataSource {

    private static final int CHUNK_SIZE = 4096;

    private final File movieFile;
    private final DataManager manager;

    public CachedDataSource(File movieFile, DataManager manager) {
        this.movieFile = movieFile;
        this.manager = manager;
    }

    /**
     * Reads the file on the calling thread until its end or until the request has failed.
     */
    public void start() throws IOException {
        manager.start(this);
        PartialCacheRequest request = manager.request;
        try (InputStream in = new FileInputStream(movieFile)) {
            int offsetInFile = 0;
            while (request.state != PartialCacheRequest.RequestState.ERROR) {
                byte[] data = new byte[CHUNK_SIZE];
                int n = in.read(data);
                if (n < 0) {
                    break;
                }
                manager.onLoadNewData(this, data, 0, n, offsetInFile);
                offsetInFile += n;
            }
        }
    }

    public void onSamplesAvailable() {
        MoviePlayer player = manager.listener;
        player.handler.post(player.listener::onSamplesAvailable);
    }
}
