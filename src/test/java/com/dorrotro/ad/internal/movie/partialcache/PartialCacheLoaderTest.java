/*
 * Feeds an MP4 file from the test resources into a DataManager whose MoviePlayer listener records
 * metadata, sample-available calls and errors in this instance's lists, then checks what was
 * parsed. Bytes reach the manager either through CachedDataSource.start or through load, which
 * hands over 7-byte pieces continuing from the request buffer's limit, so parsing has to cope with
 * boxes and samples split across many deliveries. The player was given a Handler on the main
 * looper, so tests idle that looper before reading the listener's lists. The cases cover track
 * formats and sample timing, the error code for each kind of bad input, dropped bytes, incremental
 * parsing, single-track movies and ByteBufferChain reads and seeks.
 */
package com.dorrotro.ad.internal.movie.partialcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.dorrotro.ad.FiveAdErrorCode;
import com.dorrotro.ad.internal.ErrorInfo;
import com.dorrotro.ad.internal.InternalErrorCode;
import com.dorrotro.ad.internal.movie.MovieMetadata;
import com.dorrotro.ad.internal.movie.MoviePlayer;
import com.dorrotro.ad.internal.util.ByteBufferChain;
import com.dorrotro.ad.internal.util.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartialCacheLoaderTest {

    /**
     * The relative path is resolved against the working directory of the test run; the file is
     * expected to hold a one-second movie with one H.264 and one AAC track.
     */
    private static final File MOVIE = new File("src/test/resources/movie.mp4");

    /**
     * JUnit creates a new instance for each test method, so these lists and the counter start
     * empty in every test.
     */
    private final List<MovieMetadata> metadata = new ArrayList<>();
    private final List<ErrorInfo> errors = new ArrayList<>();
    private int samplesAvailable;

    /**
     * The listener only records; tests assert on these records rather than on return values. The
     * reference DataManager built later reuses manager.listener, so its callbacks land in the same
     * lists.
     */
    private final DataManager manager = new DataManager(new MoviePlayer(new Handler(Looper.getMainLooper()), new MoviePlayer.Listener() {
        @Override
        public void onMetadata(MovieMetadata movieMetadata) {
            metadata.add(movieMetadata);
        }

        @Override
        public void onSamplesAvailable() {
            samplesAvailable++;
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            errors.add(errorInfo);
        }
    }));

    @Test
    public void loadsCachedMovieAsItsBytesArrive() throws Exception {
        // start makes the source deliver the file to manager; idling then runs what the player
        // posted to the main looper, which is when metadata and errors fill.
        new CachedDataSource(MOVIE, manager).start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(), errors);
        MovieMetadata movie = metadata.get(0);
        assertEquals(1000, movie.durationMs);
        MediaFormat video = movie.video;
        assertEquals("video/avc", video.getString(MediaFormat.KEY_MIME));
        assertEquals(160, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(120, video.getInteger(MediaFormat.KEY_HEIGHT));
        // The codec-specific data uses Annex B start codes: csd-0 must open with the sequence
        // parameter set, NAL header 0x67, and csd-1 with the picture parameter set, 0x68.
        assertStartCodeThen(0x67, video.getByteBuffer("csd-0"));
        assertStartCodeThen(0x68, video.getByteBuffer("csd-1"));
        // Profile 100 is H.264 High profile and level 10 is level 1.0, given as the stream's own
        // numbers.
        assertEquals(100, video.getInteger("profile"));
        assertEquals(10, video.getInteger("level"));
        MediaFormat audio = movie.audio;
        assertEquals("audio/mp4a-latm", audio.getString(MediaFormat.KEY_MIME));
        assertEquals(22050, audio.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // AAC LC, 22050 Hz, two channels, then the SBR signalling that the encoder adds
        assertEquals(ByteBuffer.wrap(new byte[]{0x13, (byte) 0x90, 0x56, (byte) 0xe5, 0x00}), audio.getByteBuffer("csd-0"));

        PartialCacheRequest request = manager.request;
        // 15 video frames of 1024 ticks at 15360 Hz make 15360 ticks, exactly one second; 23 audio
        // frames are 22 × 1024 + 546 = 23074 ticks at 22050 Hz, about 1.046 s.
        assertEquals(15, request.videoSamples.size());
        assertEquals(23, request.audioSamples.size());
        assertTrue(samplesAvailable > 0);
        // frames of 1024 ticks at 15360 Hz, shown from the composition offset of two frames on,
        // with a key frame every eight
        List<Long> times = new ArrayList<>();
        int index = 0;
        for (Sample sample : request.videoSamples) {
            // Durations are truncated to whole microseconds: 1024 × 1,000,000 / 15360 = 66666.67
            // gives 66666.
            assertEquals(66666, sample.duration);
            // Of the 15 samples, the sync ones are indices 0 and 8.
            assertEquals(index % 8 == 0, sample.syncSample);
            // Unlike csd, sample bytes carry 4-byte lengths instead of start codes.
            assertLengthPrefixedNalUnits(sample);
            times.add(sample.time);
            index++;
        }
        // Presentation times in sample order need not rise, so they are sorted and then must be
        // consecutive frames.
        times.sort(null);
        for (int frame = 0; frame < times.size(); frame++) {
            // Sorted frame 0 is expected at (0 + 2) × 1024 × 1,000,000 / 15360 = 133333 µs; the L
            // suffix makes the product long before the division.
            assertEquals((frame + 2) * 1024 * 1_000_000L / 15360, (long) times.get(frame));
        }
        // frames of 1024 ticks at 22050 Hz but the last, cut to 546; without stss, all are sync samples
        long time = 0;
        for (Sample sample : request.audioSamples) {
            // time counts ticks; the third frame starts at 2048, so 2048 × 1,000,000 / 22050 =
            // 92879 µs after truncation.
            assertEquals(time * 1_000_000L / 22050, sample.time);
            // Only the frame starting at tick 22528 = 22 × 1024 is short: 546 × 1,000,000 / 22050
            // = 24761.9 truncates to 24761, while full frames give 46439.
            assertEquals(time < 22 * 1024 ? 46439 : 24761, sample.duration);
            assertTrue(sample.syncSample);
            time += 1024;
        }
    }

    @Test
    public void reportsEachFailureWithItsInternalErrorCode() throws Exception {
        byte[] movie = Files.readAllBytes(MOVIE.toPath());
        DataSource source = new CachedDataSource(MOVIE, manager);
        // Calling start before each case lets each failure be reported against its own start;
        // errors then lists them in order.
        manager.start(source);
        // The arguments are the array, an offset into it, a length and a file position, as in
        // load. Eight bytes for file position 8 arrive while nothing is buffered, so they cannot
        // follow position 0 and the chain reports a discontinuity, code 903.
        manager.onLoadNewData(source, movie, 8, 100, 8);
        manager.start(source);
        // A zero-length delivery gives code 3401.
        manager.onLoadNewData(source, movie, 0, 0, 0);
        manager.start(source);
        // Renaming the avcC box leaves the video sample entry without its decoder configuration;
        // that failure surfaces through the manager's uncaught-exception code 3400, and no
        // metadata is reported.
        load(source, replace(movie, "avcC", "free"), movie.length);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, errors.size());
        // Of these three codes only the discontinuity has flag set; all three map to
        // INTERNAL_ERROR publicly.
        assertErrorCode(903, true, errors.get(0).code);
        assertEquals(InternalErrorCode.BYTE_BUFFER_CHAIN_APPEND_DISCONTINUITY, errors.get(0).code);
        assertErrorCode(3401, false, errors.get(1).code);
        assertEquals(InternalErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_RECEIVED_DATA_NON_POSITIVE_SIZE, errors.get(1).code);
        assertErrorCode(3400, false, errors.get(2).code);
        assertEquals(InternalErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_UNCAUGHT_EXCEPTION, errors.get(2).code);
        assertEquals(List.of(), metadata);
    }

    private static void assertErrorCode(int code, boolean flag, InternalErrorCode errorCode) {
        assertEquals(code, errorCode.code);
        assertEquals(FiveAdErrorCode.INTERNAL_ERROR, errorCode.publicErrorCode);
        assertEquals(flag, errorCode.flag);
    }

    @Test
    public void ignoresBytesFromAnotherSourceAndAfterAFailure() throws Exception {
        byte[] movie = Files.readAllBytes(MOVIE.toPath());
        DataSource source = new CachedDataSource(MOVIE, manager);
        manager.start(source);
        // The anonymous DataSource is a different object from the one started, so its bytes are
        // dropped and the buffer stays empty.
        load(new DataSource() {
        }, movie, movie.length);
        assertEquals(0, manager.request.buffer.limit);

        // This zero-length delivery from the started source puts the request in ERROR; the full
        // load that follows is then dropped too, leaving one error and an empty buffer.
        manager.onLoadNewData(source, movie, 0, 0, 0);
        load(source, movie, movie.length);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PartialCacheRequest.RequestState.ERROR, manager.request.state);
        assertEquals(0, manager.request.buffer.limit);
        assertEquals(1, errors.size());
        assertEquals(List.of(), metadata);
    }

    @Test
    public void readsMetadataOnceMoovIsInAndEachSampleOnceWhole() throws Exception {
        byte[] movie = Files.readAllBytes(MOVIE.toPath());
        // ByteBuffer reads big-endian by default, so getInt(32) is the size field of the box at
        // offset 32; adding 32 gives the end of moov, which this file places right after a 32-byte
        // first box.
        int moovEnd = 32 + ByteBuffer.wrap(movie).getInt(32);
        DataSource source = new CachedDataSource(MOVIE, manager);
        manager.start(source);
        // One byte short of moov's end, no metadata may be reported yet.
        load(source, movie, moovEnd - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), metadata);

        // load resumes at the buffer's limit, so this hands over only the last byte of moov;
        // metadata then arrives once, and no sample, since no sample bytes have arrived.
        load(source, movie, moovEnd);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, metadata.size());
        assertEquals(0, manager.request.videoSamples.size() + manager.request.audioSamples.size());

        load(source, movie, movie.length);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), errors);
        // A second manager loads the file through start as the reference; samples assembled from
        // 7-byte pieces must equal its samples in time, duration, sync flag and bytes. It shares
        // the listener, so its metadata also goes into the same list.
        DataManager wholeChunks = new DataManager(manager.listener);
        new CachedDataSource(MOVIE, wholeChunks).start();
        assertSameSamples(wholeChunks.request.videoSamples, manager.request.videoSamples);
        assertSameSamples(wholeChunks.request.audioSamples, manager.request.audioSamples);
    }

    @Test
    public void movieWithOneTrackLoadsThatTrackAlone() throws Exception {
        byte[] movie = Files.readAllBytes(MOVIE.toPath());
        DataSource source = new CachedDataSource(MOVIE, manager);
        manager.start(source);
        // replace swaps the first match anywhere in the file; the test relies on it hitting the
        // audio track's handler type so that track is not taken as audio.
        load(source, replace(movie, "soun", "text"), movie.length);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(metadata.get(0).audio);
        assertFalse(manager.request.hasAudioTrack);
        assertEquals(15, manager.request.videoSamples.size());
        assertEquals(0, manager.request.audioSamples.size());

        // start begins again with the same listener, so the second run's metadata sits at index 1.
        manager.start(source);
        load(source, replace(movie, "vide", "text"), movie.length);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(), errors);
        assertNull(metadata.get(1).video);
        assertEquals(0, manager.request.videoSamples.size());
        assertEquals(23, manager.request.audioSamples.size());
    }

    @Test
    public void byteBufferChainReportsMovesAndReadsOutOfRange() {
        ByteBufferChain chain = new ByteBufferChain();
        byte[] first = {1, 2, 3, 4};
        // A Chunk is built from an array, an offset, a length and a file position: the second
        // exposes bytes 5 and 6 at positions 4 and 5, skipping the leading 9, and limit 6 marks
        // the end of data.
        chain.chunks.addLast(new ByteBufferChain.Chunk(first, 0, 4, 0));
        chain.chunks.addLast(new ByteBufferChain.Chunk(new byte[]{9, 5, 6}, 1, 2, 4));
        chain.limit = 6;

        // A read inside one chunk returns a slice over that chunk's own array: assertEquals on
        // arrays compares identity, so this passes only for the same array object.
        Result inOneChunk = chain.readSlice(2);
        assertEquals(first, ((ByteBufferChain.Slice) inOneChunk.value).data);
        // Position is now 2, so three bytes span both chunks and come back as a copy, 3, 4, 5,
        // leaving position at 5.
        Result acrossChunks = chain.readSlice(3);
        ByteBufferChain.Slice copy = (ByteBufferChain.Slice) acrossChunks.value;
        assertArrayEquals(new byte[]{3, 4, 5}, Arrays.copyOfRange(copy.data, copy.offset, copy.offset + 3));

        // Two bytes from position 5 would reach past limit 6.
        assertEquals(InternalErrorCode.BYTE_BUFFER_CHAIN_GET_PRECONDITION_NOT_SATISFIED_RANGE_NO_ENOUGH_DATA, chain.readSlice(2).error.code);
        // Seeking to 4 from 5 goes backward and 7 lies past the limit, while 6, equal to the
        // limit, is allowed.
        assertEquals(InternalErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_BACKWARD, chain.seek(4).error.code);
        assertEquals(InternalErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_LARGE, chain.seek(7).error.code);
        assertTrue(chain.seek(6).ok);
        assertEquals(6, chain.position);
    }

    /**
     * Hands the request the bytes from its buffer's limit up to end, in chunks of 7 bytes.
     */
    private void load(DataSource source, byte[] movie, int end) {
        // Starting at the buffer's limit lets repeated calls continue where the data stops: after
        // moovEnd - 1 bytes, a call with end moovEnd sends one byte. Each piece is copied into a
        // fresh array at offset 0 and tagged with its file position.
        for (int offset = manager.request.buffer.limit; offset < end; offset += 7) {
            int size = Math.min(7, end - offset);
            manager.onLoadNewData(source, Arrays.copyOfRange(movie, offset, offset + size), 0, size, offset);
        }
    }

    private static byte[] replace(byte[] movie, String boxType, String newType) {
        // ISO-8859-1 maps every byte to one char and back, so length and all other bytes are kept;
        // replaceFirst takes a regex, which these plain box names match literally.
        String text = new String(movie, StandardCharsets.ISO_8859_1);
        return text.replaceFirst(boxType, newType).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void assertSameSamples(Iterable<Sample> expected, Iterable<Sample> actual) {
        List<String> expectedSamples = new ArrayList<>();
        for (Sample sample : expected) {
            expectedSamples.add(describe(sample));
        }
        List<String> actualSamples = new ArrayList<>();
        for (Sample sample : actual) {
            actualSamples.add(describe(sample));
        }
        assertEquals(expectedSamples, actualSamples);
    }

    private static String describe(Sample sample) {
        // Bytes are compared by value over the sample's own range, since the two loads may hold
        // the data in different arrays.
        return sample.time + "/" + sample.duration + "/" + sample.syncSample + "/"
                + Arrays.toString(Arrays.copyOfRange(sample.data, sample.offset, sample.offset + sample.size));
    }

    private static void assertStartCodeThen(int nalHeader, ByteBuffer csd) {
        // getInt reads big-endian, so the first four bytes must be 00 00 00 01.
        assertEquals(0x00000001, csd.getInt(0));
        assertEquals(nalHeader, csd.get(4));
    }

    /**
     * An H.264 sample is NAL units each behind its 4-byte length, filling it exactly.
     */
    private static void assertLengthPrefixedNalUnits(Sample sample) {
        ByteBuffer bytes = ByteBuffer.wrap(sample.data, sample.offset, sample.size);
        while (bytes.hasRemaining()) {
            // Each step jumps over a length field and the unit it counts; a length that overruns
            // the sample moves past the limit, and position then throws IllegalArgumentException,
            // failing the test.
            bytes.position(bytes.position() + 4 + bytes.getInt(bytes.position()));
        }
        assertEquals(sample.offset + sample.size, bytes.position());
    }
}
