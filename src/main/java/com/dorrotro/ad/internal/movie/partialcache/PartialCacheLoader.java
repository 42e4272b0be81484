/*
 * Handles one block of received movie bytes for a request. It first drops deliveries that are
 * stale, then appends the block at the end of the request's contiguous byte buffer and moves the
 * request forward. While metadata is pending, it resumes a step-by-step MP4 box scan until the
 * whole moov box is buffered. From that box it extracts the duration, the sample tables and the
 * codec configs, builds MediaFormats and posts the metadata to the player's handler. From then on
 * it pulls each fully buffered sample in file-offset order, mixing video and audio, and passes
 * them to the manager. The scan position, the sample indices and the formats live on the request's
 * parser, so blocks must arrive in file order.
 */
package com.dorrotro.ad.internal.movie.partialcache;

import android.media.MediaFormat;

import com.dorrotro.ad.internal.ErrorInfo;
import com.dorrotro.ad.internal.InternalErrorCode;
import com.dorrotro.ad.internal.handler.Callback;
import com.dorrotro.ad.internal.movie.MetadataNotifier;
import com.dorrotro.ad.internal.movie.MovieMetadata;
import com.dorrotro.ad.internal.movie.MoviePlayer;
import com.dorrotro.ad.internal.util.ByteBufferChain;
import com.dorrotro.ad.internal.util.Result;
import com.dorrotro.ad.internal.util.Results;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class PartialCacheLoader implements Callback {

    /**
     * Gets errors and sample lists from this loader, and its listener is the player that receives
     * the metadata.
     */
    public final DataManager manager;
    /**
     * Source that delivered this block; a request whose receiver has since changed ignores the
     * block.
     */
    public final DataSource resource;

    /**
     * Number of bytes in this block; must be positive or the request is failed.
     */
    public final int size;
    /**
     * Index in data where this block's bytes start.
     */
    public final int offsetInData;
    /**
     * Position in the movie file of this block's first byte; it must equal the buffer's current
     * limit or the append fails.
     */
    public final int offsetInFile;
    /**
     * Array holding the block; it is handed to the buffer chunk together with offsetInData and
     * size.
     */
    public final byte[] data;

    public PartialCacheLoader(DataManager manager, DataSource resource, int size, int offsetInData, int offsetInFile, byte[] data) {
        this.manager = manager;
        this.resource = resource;
        this.size = size;
        this.offsetInData = offsetInData;
        this.offsetInFile = offsetInFile;
        this.data = data;
    }

    /**
     * Appends the received bytes to the request's buffer, then reads the metadata
     * or the samples that are available so far.
     */
    @Override
    public void call(Object target) {
        // The target must be a PartialCacheRequest; any other object makes this cast throw
        // ClassCastException.
        PartialCacheRequest request = (PartialCacheRequest) target;
        // Blocks for a request that has already failed, or that now reads from another source, are
        // ignored without any error.
        if (request.state == PartialCacheRequest.RequestState.ERROR || request.receiver != this.resource) {
            return;
        }

        // A non-positive size fails the request before the buffer is touched, so the buffer limit
        // stays unchanged.
        if (this.size <= 0) {
            this.manager.onError(request, new ErrorInfo(InternalErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_DATA_MANAGER_RECEIVED_DATA_NON_POSITIVE_SIZE, String.format("onLoadNewData: offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d", this.offsetInData, this.size, this.offsetInFile)));
            return;
        }

        ByteBufferChain buffer = request.buffer;
        // The limit is the absolute file offset just past the last buffered byte, so a new block
        // must start exactly there. For example, with a limit of 4096, a block at 4096 of 1024
        // bytes is appended and moves the limit to 5120, while a block at 5000 yields a
        // discontinuity error.
        int limit = buffer.limit;
        Result appendResult;
        if (this.offsetInFile != limit) {
            appendResult = Results.error(new ErrorInfo(InternalErrorCode.BYTE_BUFFER_CHAIN_APPEND_DISCONTINUITY, String.format("mPosition: %d, mLimit: %d, offsetInData: %d, size: %d, offsetInFile: %d", buffer.position, buffer.limit, this.offsetInData, this.size, this.offsetInFile)));
        } else if (this.size <= 0) {
            appendResult = Results.error(new ErrorInfo(InternalErrorCode.BYTE_BUFFER_CHAIN_APPEND_NON_POSITIVE_SIZE, String.format("mPosition: %d, mLimit: %d, offsetInData: %d, size: %d, offsetInFile: %d", buffer.position, buffer.limit, this.offsetInData, this.size, this.offsetInFile)));
        } else {
            // The chunk records its starting file offset (the old limit), so later seeks and
            // slices by absolute offset can find these bytes.
            buffer.chunks.addLast(new ByteBufferChain.Chunk(this.data, this.offsetInData, this.size, limit));
            buffer.limit += this.size;
            appendResult = Results.ok();
        }

        // A failed append goes to the manager, and processing stops for this block.
        if (!appendResult.ok) {
            this.manager.onError(request, appendResult.error);
            return;
        }

        // Metadata phase: this runs again on each block until the moov box is parsed.
        if (request.state == PartialCacheRequest.RequestState.WAITING_METADATA) {
            ByteBufferChain requestBuffer = request.buffer;
            Mp4MovieParser parser = (Mp4MovieParser) request.parser;
            boolean metadataReady;
            // Once metadataParsed is set, later calls skip the box scan entirely.
            if (parser.metadataParsed) {
                metadataReady = true;
            } else {
                // The reader is created once over the request buffer and kept on the parser, so a
                // header split across blocks resumes where it stopped.
                if (parser.boxReader == null) {
                    parser.boxReader = new Mp4.BoxReader(requestBuffer, parser.logger);
                }
                Mp4.BoxReader reader = parser.boxReader;
                if (reader.moovBox == null) {
                    // State machine: each case either consumes bytes and advances the state, which
                    // continues the loop, or leaves with break readLoop when too few bytes are
                    // buffered, keeping the state so the next block retries the same step.
                    readLoop:
                    while (true) {
                        switch (reader.state) {
                            case BeforeBox: {
                                // read the 32-bit box size
                                reader.headerSize = 0L;
                                ByteBufferChain chain = reader.chain;
                                // Needs 4 buffered bytes past the current position; both values
                                // are absolute file offsets.
                                if (chain.limit < chain.position + 4) {
                                    break readLoop;
                                }
                                // Read as unsigned, so 32-bit sizes of 2^31 and above stay
                                // positive.
                                reader.boxSize = Mp4.toUnsignedLong(chain.readInt());
                                reader.state = Mp4.BoxReader.State.AfterSize;
                                // headerSize adds up the header bytes consumed, so InBox can find
                                // the end of the payload.
                                reader.headerSize += 4L;
                                break;
                            }
                            case AfterSize: {
                                // read the box type
                                ByteBufferChain chain = reader.chain;
                                if (chain.limit < chain.position + 4) {
                                    break readLoop;
                                }
                                chain.read(reader.boxType);
                                reader.state = Mp4.BoxReader.State.AfterType;
                                reader.headerSize += 4L;
                                break;
                            }
                            case AfterType: {
                                // a size of 1 is followed by a 64-bit size
                                long boxSize = reader.boxSize;
                                // A size of 0 moves on to the next header step but ends this pass;
                                // scanning resumes with the next block.
                                if (boxSize == 0L) {
                                    reader.state = Mp4.BoxReader.State.AfterExtendedSize;
                                    break readLoop;
                                }
                                // A 32-bit size of 1 means a 64-bit size follows; this makes the
                                // header 16 bytes.
                                if (boxSize == 1L) {
                                    ByteBufferChain chain = reader.chain;
                                    if (chain.limit < chain.position + 8) {
                                        break readLoop;
                                    }
                                    reader.boxSize = chain.readLong();
                                    reader.state = Mp4.BoxReader.State.AfterExtendedSize;
                                    reader.headerSize += 8L;
                                } else {
                                    reader.state = Mp4.BoxReader.State.AfterExtendedSize;
                                }
                                break;
                            }
                            case AfterExtendedSize: {
                                // uuid boxes carry an extended type
                                if (Arrays.equals(reader.boxType, Mp4.Box.UUID_TYPE)) {
                                    ByteBufferChain chain = reader.chain;
                                    byte[] extendedType = reader.extendedType;
                                    if (chain.limit < chain.position + extendedType.length) {
                                        break readLoop;
                                    }
                                    chain.read(extendedType);
                                    reader.state = Mp4.BoxReader.State.InBox;
                                    reader.headerSize += 16L;
                                } else {
                                    reader.state = Mp4.BoxReader.State.InBox;
                                }
                                break;
                            }
                            case InBox: {
                                // parse the moov box once it is complete, skip any other box
                                long boxEndInFile = reader.chain.position + reader.boxSize - reader.headerSize;
                                // A size smaller than its own header, or an end past int range,
                                // stops the scan with the reader left in InBox and no error
                                // raised.
                                if (reader.boxSize < reader.headerSize || boxEndInFile > Integer.MAX_VALUE) {
                                    break readLoop;
                                }
                                int boxEnd = (int) boxEndInFile;
                                ByteBufferChain chain = reader.chain;
                                // The moov box is parsed only when it is completely buffered;
                                // parseBox reads it from the current position using the header
                                // values collected above.
                                if (Arrays.equals(reader.boxType, Mp4.Box.typeOf(Mp4.MoovBox.class))) {
                                    if (chain.limit < boxEnd) {
                                        break readLoop;
                                    }
                                    try {
                                        reader.moovBox = (Mp4.MoovBox) Mp4.parseBox(chain, reader.boxSize, reader.boxType, reader.extendedType, (int) reader.headerSize, reader.logger);
                                    } catch (Mp4.ParseException e) {
                                        // A malformed moov fails the request and ends this call.
                                        manager.onError(request, new ErrorInfo(InternalErrorCode.MOVIE_FILE_PARSE_ERROR, e.getMessage()));
                                        return;
                                    }
                                    // The loop ends once moov is parsed, and the non-null moovBox
                                    // skips scanning on later calls.
                                    break readLoop;
                                }
                                // Any other box is skipped only when its end lies within the
                                // buffered range; the reader then seeks to that end and reads the
                                // next header.
                                if (chain.limit < boxEnd) {
                                    break readLoop;
                                }
                                chain.seek(boxEnd);
                                reader.state = Mp4.BoxReader.State.BeforeBox;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                // Track extraction starts only once the scan has produced a moov box; until then
                // metadataReady stays false.
                if (!parser.metadataParsed) {
                    Mp4.MoovBox moovBox = parser.boxReader.moovBox;
                    if (moovBox != null) {
                        parser.moovBox = moovBox;
                        boolean tracksValid;
                        // tracksValid becomes true only when every track passes all checks. A
                        // missing movie header, or any break out of the track loop, reaches
                        // tracksValid = false and the RuntimeException below.
                        checkTracks:
                        {
                            if (moovBox != null) {
                                Mp4.MovieHeaderBox movieHeader = Mp4MovieParser.findChild(moovBox, Mp4.MovieHeaderBox.class);
                                if (movieHeader != null) {
                                    // Duration in ms = duration * 1000 / timescale; for example,
                                    // 90000 at timescale 600 gives 150000 ms.
                                    parser.durationMs = (int) (movieHeader.duration * 1000L / movieHeader.timescale);
                                    ArrayList<Mp4.Box> tracks = new ArrayList<>();
                                    // Only the direct TrackBox children of moov are checked, in
                                    // file order.
                                    Iterator<Mp4.Box> children = moovBox.children.iterator();
                                    while (children.hasNext()) {
                                        Mp4.Box child = children.next();
                                        if (child instanceof Mp4.TrackBox) {
                                            tracks.add(child);
                                        }
                                    }
                                    Iterator<Mp4.Box> trackIterator = tracks.iterator();
                                    while (true) {
                                        if (!trackIterator.hasNext()) {
                                            tracksValid = true;
                                            break checkTracks;
                                        }
                                        Mp4.MediaBox mediaBox = Mp4MovieParser.findChild(trackIterator.next(), Mp4.MediaBox.class);
                                        if (mediaBox == null) {
                                            break;
                                        }
                                        Mp4.MediaHeaderBox mediaHeader = Mp4MovieParser.findChild(mediaBox, Mp4.MediaHeaderBox.class);
                                        Mp4.HandlerBox handlerBox = Mp4MovieParser.findChild(mediaBox, Mp4.HandlerBox.class);
                                        if (handlerBox == null) {
                                            break;
                                        }
                                        // A track with handler "vide" supplies the video sample
                                        // table and the H.264 config.
                                        if (Arrays.equals(handlerBox.handlerType, "vide".getBytes())) {
                                            Mp4.MediaInformationBox mediaInformation = Mp4MovieParser.findChild(mediaBox, Mp4.MediaInformationBox.class);
                                            if (mediaInformation == null) {
                                                break;
                                            }
                                            Mp4.SampleTableBox sampleTableBox = Mp4MovieParser.findChild(mediaInformation, Mp4.SampleTableBox.class);
                                            if (mediaHeader == null) {
                                                break;
                                            }
                                            parser.videoTrack = new Mp4MovieParser.SampleTable(mediaHeader.timescale, sampleTableBox, parser.logger);

                                            if (sampleTableBox == null) {
                                                break;
                                            }
                                            Mp4.SampleDescriptionBox sampleDescription = Mp4MovieParser.findChild(sampleTableBox, Mp4.SampleDescriptionBox.class);
                                            if (sampleDescription == null) {
                                                break;
                                            }
                                            Mp4.VisualSampleEntry videoEntry = Mp4MovieParser.findChild(sampleDescription, Mp4.AvcSampleEntry.class);
                                            if (videoEntry == null) {
                                                break;
                                            }
                                            Mp4.AvcConfigurationBox avcConfig = Mp4MovieParser.findChild(videoEntry, Mp4.AvcConfigurationBox.class);
                                            if (avcConfig == null) {
                                                break;
                                            }
                                            // Only the first SPS and the first PPS are used, and
                                            // both must be present and non-null.
                                            if (avcConfig.sps == null || avcConfig.sps.length == 0 || avcConfig.sps[0] == null
                                                    || avcConfig.pps == null || avcConfig.pps.length == 0 || avcConfig.pps[0] == null) {
                                                break;
                                            }

                                            // codec specific data with an Annex B start code
                                            ByteBuffer sps = ByteBuffer.allocate(avcConfig.sps[0].length + 4);
                                            // Each parameter set gets a 4-byte start code 00 00 00
                                            // 01 in front, so a 20-byte SPS becomes a 24-byte
                                            // buffer. The rewind resets the position to 0 so the
                                            // whole buffer is readable as codec data.
                                            sps.put(new byte[]{0, 0, 0, 1});
                                            sps.put(avcConfig.sps[0]);
                                            ((Buffer) sps).rewind();
                                            ByteBuffer pps = ByteBuffer.allocate(avcConfig.pps[0].length + 4);
                                            pps.put(new byte[]{0, 0, 0, 1});
                                            pps.put(avcConfig.pps[0]);
                                            ((Buffer) pps).rewind();
                                            parser.videoConfig = new VideoConfig(videoEntry.width, videoEntry.height, sps, pps, avcConfig.profile, avcConfig.level);
                                        }
                                        // A track with handler "soun" supplies the audio sample
                                        // table and the AAC config. The config comes from the esds
                                        // box, going from the decoder config descriptor to its
                                        // decoder-specific info.
                                        if (Arrays.equals(handlerBox.handlerType, "soun".getBytes())) {
                                            Mp4.MediaInformationBox mediaInformation = Mp4MovieParser.findChild(mediaBox, Mp4.MediaInformationBox.class);
                                            if (mediaInformation == null) {
                                                break;
                                            }
                                            Mp4.SampleTableBox sampleTableBox = Mp4MovieParser.findChild(mediaInformation, Mp4.SampleTableBox.class);
                                            if (mediaHeader == null) {
                                                break;
                                            }
                                            parser.audioTrack = new Mp4MovieParser.SampleTable(mediaHeader.timescale, sampleTableBox, parser.logger);

                                            if (sampleTableBox == null) {
                                                break;
                                            }
                                            Mp4.SampleDescriptionBox sampleDescription = Mp4MovieParser.findChild(sampleTableBox, Mp4.SampleDescriptionBox.class);
                                            if (sampleDescription == null) {
                                                break;
                                            }
                                            Mp4.AudioSampleEntry audioEntry = Mp4MovieParser.findChild(sampleDescription, Mp4.Mp4aSampleEntry.class);
                                            if (audioEntry == null) {
                                                break;
                                            }
                                            Mp4.EsdsBox esdsBox = Mp4MovieParser.findChild(audioEntry, Mp4.EsdsBox.class);
                                            if (esdsBox == null) {
                                                break;
                                            }
                                            Mp4.EsdsBox.DecoderConfigDescriptor decoderConfig = Mp4MovieParser.findDescriptor(esdsBox.descriptor, Mp4.EsdsBox.DecoderConfigDescriptor.class);
                                            if (decoderConfig == null) {
                                                break;
                                            }
                                            Mp4.EsdsBox.DecoderSpecificInfo specificInfo = Mp4MovieParser.findDescriptor(decoderConfig, Mp4.EsdsBox.DecoderSpecificInfo.class);
                                            if (specificInfo == null) {
                                                break;
                                            }

                                            // The decoder-specific info bytes are wrapped as the
                                            // codec-specific data for the audio format.
                                            parser.audioConfig = new AudioConfig(audioEntry.sampleRate, audioEntry.channelCount, ByteBuffer.wrap(specificInfo.data));
                                        }
                                    }
                                }
                            }
                            tracksValid = false;
                        }
                        if (!tracksValid) {
                            throw new RuntimeException();
                        }
                        // The reader is released once parsing succeeds; metadataParsed prevents
                        // any rescanning.
                        parser.boxReader = null;
                        parser.metadataParsed = true;
                        metadataReady = true;
                    } else {
                        metadataReady = false;
                    }
                } else {
                    metadataReady = false;
                }
            }

            if (metadataReady) {
                // The state changes before the formats are built, so the sample phase below also
                // runs in this same call.
                request.state = PartialCacheRequest.RequestState.RECEIVED_METADATA;

                MovieParser movieParser = request.parser;
                int durationMs = ((Mp4MovieParser) movieParser).durationMs;
                AbstractMovieParser videoParser = (AbstractMovieParser) movieParser;
                MediaFormat videoFormat;
                // The MediaFormats are built once and cached on the parser, so later calls reuse
                // the same objects.
                if (videoParser.videoFormat == null) {
                    VideoConfig videoConfig = videoParser.videoConfig;
                    if (videoConfig == null) {
                        videoFormat = null;
                    } else {
                        // AVC format carrying SPS as csd-0, PPS as csd-1, plus profile and level
                        // from the avcC box.
                        MediaFormat format = MediaFormat.createVideoFormat("video/avc", videoConfig.width, videoConfig.height);
                        format.setByteBuffer("csd-0", videoConfig.sps);
                        format.setByteBuffer("csd-1", videoConfig.pps);
                        format.setInteger("profile", videoConfig.profile);
                        format.setInteger("level", videoConfig.level);
                        videoParser.videoFormat = format;
                        videoFormat = videoParser.videoFormat;
                    }
                } else {
                    videoFormat = videoParser.videoFormat;
                }

                AbstractMovieParser audioParser = (AbstractMovieParser) request.parser;
                MediaFormat audioFormat;
                if (audioParser.audioFormat == null) {
                    AudioConfig audioConfig = audioParser.audioConfig;
                    if (audioConfig == null) {
                        audioFormat = null;
                    } else {
                        // AAC format whose csd-0 is the decoder-specific info.
                        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", audioConfig.sampleRate, audioConfig.channelCount);
                        format.setByteBuffer("csd-0", audioConfig.codecSpecificData);
                        audioParser.audioFormat = format;
                        audioFormat = audioParser.audioFormat;
                    }
                } else {
                    audioFormat = audioParser.audioFormat;
                }

                // Audio samples are sent to the manager only when an audio format could be built.
                request.hasAudioTrack = audioFormat != null;

                MoviePlayer player = manager.listener;
                MovieMetadata metadata = new MovieMetadata(player, durationMs, videoFormat, audioFormat);

                // The metadata is posted to the player's handler instead of being delivered here,
                // so the player receives it on that handler's thread.
                player.handler.post(new MetadataNotifier(player, metadata));
            }
        }

        // Sample phase: each call takes every sample that is now fully buffered.
        if (request.state == PartialCacheRequest.RequestState.RECEIVED_METADATA) {
            ByteBufferChain requestBuffer = request.buffer;
            Mp4MovieParser parser = (Mp4MovieParser) request.parser;

            ArrayList<Sample> videoSamples = new ArrayList<>();
            ArrayList<Sample> audioSamples = new ArrayList<>();
            Result samplesResult;
            // takes the samples in file order for as long as they are fully buffered
            while (true) {
                int videoIndex = parser.videoSampleIndex;
                Mp4MovieParser.SampleTable videoTrack = parser.videoTrack;
                int videoOffset;
                if (videoTrack != null && videoIndex < videoTrack.sampleCount) {
                    videoOffset = videoTrack.getOffset(videoIndex);
                } else {
                    videoOffset = Integer.MAX_VALUE;
                }
                int audioOffset;
                // Audio is considered only when an audio config exists, and the audio sample table
                // is then used as set during metadata parsing.
                if (parser.audioConfig != null) {
                    int audioIndex = parser.audioSampleIndex;
                    Mp4MovieParser.SampleTable audioTrack = parser.audioTrack;
                    if (audioIndex < audioTrack.sampleCount) {
                        audioOffset = audioTrack.getOffset(audioIndex);
                    } else {
                        audioOffset = Integer.MAX_VALUE;
                    }
                } else {
                    audioOffset = Integer.MAX_VALUE;
                }
                long time = -1L;
                Result readResult;
                if (videoOffset < audioOffset) {
                    int sampleOffset = parser.videoTrack.getOffset(parser.videoSampleIndex);
                    int sampleSize = parser.videoTrack.getSize(parser.videoSampleIndex);
                    Mp4MovieParser.SampleTable track = parser.videoTrack;
                    int index = parser.videoSampleIndex;
                    long[] timestamps = track.timestamps;
                    // The time stays -1 when the timestamps array has no entry for this index.
                    if (timestamps.length > index) {
                        time = timestamps[index];
                    }
                    int duration = track.getDuration(index);
                    boolean syncSample = parser.videoTrack.isSyncSample(parser.videoSampleIndex);

                    // The loop stops at the first sample that is not fully buffered, leaving the
                    // index unchanged so the next block retries it. For example, a sample at 5000
                    // of 800 bytes with limit 5500 waits for more data.
                    if (sampleOffset + sampleSize > requestBuffer.limit) {
                        samplesResult = Result.ofValue(new MovieParser.Samples(videoSamples, audioSamples));
                        break;
                    }
                    // Seek to the sample's absolute offset, then slice it. Only on success is the
                    // index advanced and the sample recorded with the slice's array and offset.
                    readResult = requestBuffer.seek(sampleOffset);
                    if (readResult.ok) {
                        readResult = requestBuffer.readSlice(sampleSize);
                        if (readResult.ok) {
                            ByteBufferChain.Slice slice = (ByteBufferChain.Slice) readResult.value;
                            parser.videoSampleIndex++;
                            videoSamples.add(new Sample(slice.data, slice.offset, sampleSize, time, duration, syncSample));
                            continue;
                        }
                    }
                } else {
                    // Reaching this point with audioOffset >= videoOffset means both offsets are
                    // equal, which includes both tracks being finished at Integer.MAX_VALUE, so
                    // this pass is done.
                    if (audioOffset >= videoOffset) {
                        samplesResult = Result.ofValue(new MovieParser.Samples(videoSamples, audioSamples));
                        break;
                    }

                    int sampleOffset = parser.audioTrack.getOffset(parser.audioSampleIndex);
                    int sampleSize = parser.audioTrack.getSize(parser.audioSampleIndex);
                    Mp4MovieParser.SampleTable track = parser.audioTrack;
                    int index = parser.audioSampleIndex;
                    long[] timestamps = track.timestamps;
                    if (timestamps.length > index) {
                        time = timestamps[index];
                    }
                    int duration = track.getDuration(index);
                    boolean syncSample = parser.audioTrack.isSyncSample(parser.audioSampleIndex);

                    if (sampleOffset + sampleSize > requestBuffer.limit) {
                        samplesResult = Result.ofValue(new MovieParser.Samples(videoSamples, audioSamples));
                        break;
                    }
                    readResult = requestBuffer.seek(sampleOffset);
                    if (readResult.ok) {
                        readResult = requestBuffer.readSlice(sampleSize);
                        if (readResult.ok) {
                            ByteBufferChain.Slice slice = (ByteBufferChain.Slice) readResult.value;
                            parser.audioSampleIndex++;
                            audioSamples.add(new Sample(slice.data, slice.offset, sampleSize, time, duration, syncSample));
                            continue;
                        }
                    }
                }
                // A failed seek or slice ends the loop with that error, which is then reported to
                // the manager.
                samplesResult = Result.ofError(readResult.error);
                break;
            }

            if (!samplesResult.ok) {
                manager.onError(request, samplesResult.error);
                return;
            }

            // Video samples are always passed on, even an empty list; audio samples only when the
            // request has an audio track. The source is notified only if every call returned true.
            boolean accepted = manager.onVideoSamples(((MovieParser.Samples) samplesResult.value).video);
            if (request.hasAudioTrack) {
                accepted &= manager.onAudioSamples(((MovieParser.Samples) samplesResult.value).audio);
            }
            if (accepted) {
                ((CachedDataSource) request.receiver).onSamplesAvailable();
            }
            return;
        }
    }

}
