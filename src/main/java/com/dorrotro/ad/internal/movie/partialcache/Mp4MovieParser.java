/*
 * Tracks the state of one MP4 load: the box reader and moov box, the duration and sample tables
 * once the metadata is parsed, and the next sample index of each track. SampleTable turns an stbl
 * box's size, time, chunk and sync tables into flat arrays indexed by sample from 0. findChild and
 * findDescriptor search one level of boxes or descriptors.
 */
package com.dorrotro.ad.internal.movie.partialcache;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * The state of reading one MP4 file as its bytes arrive: the metadata once the moov box is in,
 * then the index of the next sample of each track.
 */
public class Mp4MovieParser extends AbstractMovieParser {

    public final Logger logger = Logger.getLogger(Mp4MovieParser.class.getName());

    public boolean metadataParsed;
    public Mp4.BoxReader boxReader;
    public Mp4.MoovBox moovBox;
    public int durationMs;
    public SampleTable videoTrack;
    public SampleTable audioTrack;
    public int videoSampleIndex;
    public int audioSampleIndex;

    /**
     * Returns the first direct child that is an instance of type, or null; subclasses match too,
     * so asking for MovieHeaderBox also finds an mdhd.
     */
    public static <T extends Mp4.Box> T findChild(Mp4.Box parent, Class<T> type) {
        for (Mp4.Box child : parent.children) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        return null;
    }

    public static <T extends Mp4.EsdsBox.Descriptor> T findDescriptor(Mp4.EsdsBox.Descriptor descriptor, Class<T> type) {
        for (Mp4.EsdsBox.Descriptor child : descriptor.children) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        return null;
    }

    /**
     * Where each sample of a track lies in the file, its size, its presentation time and
     * duration in microseconds, and whether it is a sync sample.
     */
    public static class SampleTable {

        public final int sampleCount;
        public final long[] timestamps;
        private final int[] durations;
        private final int[] sizes;
        private final int[] offsets;
        private final boolean[] syncSamples;

        public SampleTable(long timescale, Mp4.SampleTableBox table, Logger logger) {
            // stsz, stts, stsc and stco must all be present: for a missing one findChild returns
            // null and the constructor throws NullPointerException.
            Mp4.SampleSizeBox sampleSizes = findChild(table, Mp4.SampleSizeBox.class);
            sampleCount = sampleSizes.sampleCount;
            sizes = new int[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                // A nonzero fixed size applies to every sample; otherwise sample i takes the i-th
                // entry.
                sizes[i] = sampleSizes.sampleSize != 0 ? sampleSizes.sampleSize : sampleSizes.values[i];
            }

            timestamps = new long[sampleCount];
            durations = perSample(findChild(table, Mp4.TimeToSampleBox.class).values, sampleCount);
            Mp4.CompositionOffsetBox compositionOffsetBox = findChild(table, Mp4.CompositionOffsetBox.class);
            // Without ctts every composition offset is 0, so presentation time equals decoding
            // time.
            int[] compositionOffsets = compositionOffsetBox == null ? new int[sampleCount] : perSample(compositionOffsetBox.values, sampleCount);
            long decodingTime = 0;
            for (int i = 0; i < sampleCount; i++) {
                // With timescale 90000 and durations of 3000 ticks, sample 2 decodes at 6000
                // ticks, which gives 6000 * 1000000 / 90000 = 66666 us; a ctts offset adds its
                // ticks before the conversion.
                timestamps[i] = (decodingTime + compositionOffsets[i]) * 1_000_000L / timescale;
                // Decoding time is summed in ticks before durations[i] is converted, so rounding
                // errors do not build up from sample to sample.
                decodingTime += durations[i];
                durations[i] = (int) (durations[i] * 1_000_000L / timescale);
            }

            offsets = new int[sampleCount];
            int[] sampleToChunk = findChild(table, Mp4.SampleToChunkBox.class).values;
            int[] chunkOffsets = findChild(table, Mp4.ChunkOffsetBox.class).values;
            int sample = 0;
            int entry = 0;
            // Example: stsc entries (1, 2, 1) and (3, 1, 1) over 4 chunks put 2 samples in each of
            // chunks 1 and 2, and 1 sample in each of chunks 3 and 4.
            for (int chunk = 0; chunk < chunkOffsets.length && sample < sampleCount; chunk++) {
                // the last entry whose first chunk (counted from 1) is at or before this chunk
                while (entry + 3 < sampleToChunk.length && sampleToChunk[entry + 3] <= chunk + 1) {
                    entry += 3;
                }
                int offset = chunkOffsets[chunk];
                // Samples in a chunk lie back to back from the chunk's offset, so each sample's
                // offset is the previous one plus the previous sample's size.
                for (int i = 0; i < sampleToChunk[entry + 1] && sample < sampleCount; i++, sample++) {
                    offsets[sample] = offset;
                    offset += sizes[sample];
                }
            }

            Mp4.SyncSampleBox syncSampleBox = findChild(table, Mp4.SyncSampleBox.class);
            syncSamples = new boolean[sampleCount];
            // With no stss every sample is a sync sample; with one, only the listed numbers are,
            // and numbers outside 1 to sampleCount are ignored.
            Arrays.fill(syncSamples, syncSampleBox == null);
            if (syncSampleBox != null) {
                for (int number : syncSampleBox.values) {
                    if (number >= 1 && number <= sampleCount) {
                        syncSamples[number - 1] = true;
                    }
                }
            }
            logger.fine("sample table of " + sampleCount + " samples in " + chunkOffsets.length + " chunks");
        }

        /**
         * Each sample's value from a table of (sample count, value) pairs.
         */
        private static int[] perSample(int[] pairs, int sampleCount) {
            // Example: the pairs (2, 3000) and (1, 1500) give 3000, 3000, 1500; samples past the
            // table's total stay 0, and an unpaired last value is ignored.
            int[] values = new int[sampleCount];
            int sample = 0;
            for (int entry = 0; entry + 1 < pairs.length; entry += 2) {
                for (int i = 0; i < pairs[entry] && sample < sampleCount; i++, sample++) {
                    values[sample] = pairs[entry + 1];
                }
            }
            return values;
        }

        public int getOffset(int index) {
            return offsets[index];
        }

        public int getSize(int index) {
            return sizes[index];
        }

        public int getDuration(int index) {
            return durations[index];
        }

        public boolean isSyncSample(int index) {
            return syncSamples[index];
        }
    }
}
