/*
 * Parses MP4 boxes into typed Box objects. parseBox takes one box body from a ByteBufferChain, and
 * newBox picks the box's class by its four-character type through BOX_CLASSES and calls that
 * class's read. Container and sample-entry boxes call readChildren, which parses each nested box
 * the same way on its own slice of the parent. Typed boxes keep the fields they read: timescale,
 * handler type, frame size, parameter sets, the esds descriptor tree and the tables' 32-bit
 * entries. An overrun inside a box body surfaces as a ParseException. BoxReader holds the state
 * for following top-level box headers as the bytes arrive.
 */
package com.dorrotro.ad.internal.movie.partialcache;

import com.dorrotro.ad.internal.util.ByteBufferChain;
import com.dorrotro.ad.internal.util.Result;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Reads the boxes of an MP4 file (ISO/IEC 14496-12) that the partial-cache loader needs.
 */
public final class Mp4 {

    /**
     * The box classes by their 4-byte type; any other box is kept as a plain Box.
     */
    private static final Map<String, Class<? extends Box>> BOX_CLASSES = new LinkedHashMap<>();

    static {
        BOX_CLASSES.put("moov", MoovBox.class);
        BOX_CLASSES.put("mvhd", MovieHeaderBox.class);
        BOX_CLASSES.put("trak", TrackBox.class);
        BOX_CLASSES.put("mdia", MediaBox.class);
        BOX_CLASSES.put("mdhd", MediaHeaderBox.class);
        BOX_CLASSES.put("hdlr", HandlerBox.class);
        BOX_CLASSES.put("minf", MediaInformationBox.class);
        BOX_CLASSES.put("stbl", SampleTableBox.class);
        BOX_CLASSES.put("stsd", SampleDescriptionBox.class);
        BOX_CLASSES.put("avc1", AvcSampleEntry.class);
        BOX_CLASSES.put("avcC", AvcConfigurationBox.class);
        BOX_CLASSES.put("mp4a", Mp4aSampleEntry.class);
        BOX_CLASSES.put("esds", EsdsBox.class);
        BOX_CLASSES.put("stts", TimeToSampleBox.class);
        BOX_CLASSES.put("ctts", CompositionOffsetBox.class);
        BOX_CLASSES.put("stss", SyncSampleBox.class);
        BOX_CLASSES.put("stsz", SampleSizeBox.class);
        BOX_CLASSES.put("stsc", SampleToChunkBox.class);
        BOX_CLASSES.put("stco", ChunkOffsetBox.class);
    }

    private Mp4() {
    }

    /**
     * Reads a 32-bit field as unsigned, so -1 becomes 4294967295.
     */
    public static long toUnsignedLong(int value) {
        return value & 0xffffffffL;
    }

    /**
     * Reads one whole box whose header has been read, with its children, and leaves the chain
     * after it.
     */
    public static Box parseBox(ByteBufferChain chain, long boxSize, byte[] boxType, byte[] extendedType, int headerSize, Logger logger) throws ParseException {
        // A 1000-byte box with an 8-byte header has a 992-byte body; the body must fit in an int.
        int bodySize = (int) (boxSize - headerSize);
        // Fails with ParseException while fewer than bodySize bytes lie between position and
        // limit, and leaves the chain where it was.
        Result result = chain.readSlice(bodySize);
        if (!result.ok) {
            throw new ParseException(result.error.message);
        }
        ByteBufferChain.Slice slice = (ByteBufferChain.Slice) result.value;
        // slice() restarts positions at 0 on the body's first byte, so the absolute offsets the
        // read methods use, such as position(8), count from the body and not from the chain's
        // array.
        Box box = newBox(boxType, ByteBuffer.wrap(slice.data, slice.offset, bodySize).slice());
        logger.fine("parsed box " + new String(boxType, StandardCharsets.ISO_8859_1) + " of " + boxSize + " bytes");
        return box;
    }

    private static Box newBox(byte[] boxType, ByteBuffer body) throws ParseException {
        // A type missing from BOX_CLASSES becomes a plain Box, whose read ignores the body, so its
        // contents and any boxes inside it are skipped.
        Class<? extends Box> boxClass = BOX_CLASSES.getOrDefault(new String(boxType, StandardCharsets.ISO_8859_1), Box.class);
        try {
            // Each box class needs a no-argument constructor; if one cannot be built, the error is
            // unchecked rather than a ParseException.
            Box box = boxClass.getDeclaredConstructor().newInstance();
            try {
                // A ParseException from a nested readChildren passes through unchanged and keeps
                // the innermost box's message.
                box.read(body);
            } catch (RuntimeException e) {
                // a field or a child runs past the end of the box
                throw new ParseException("truncated box " + boxClass.getSimpleName() + ": " + e);
            }
            return box;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The next size bytes of buffer as a buffer of their own; buffer moves past them.
     */
    private static ByteBuffer take(ByteBuffer buffer, int size) {
        // Example: with buffer at position 10, take(buffer, 20) returns bytes 10 to 29, renumbered
        // 0 to 19, and leaves buffer at 30.
        ByteBuffer part = buffer.slice();
        // A size beyond buffer's remaining bytes throws IllegalArgumentException here; inside a
        // read, newBox reports it as a truncated box.
        part.limit(size);
        buffer.position(buffer.position() + size);
        return part;
    }

    public static class ParseException extends Exception {

        public ParseException(String message) {
            super(message);
        }
    }

    /**
     * Follows the top-level boxes of a file as its bytes arrive, until the moov box is read.
     */
    public static class BoxReader {

        public final ByteBufferChain chain;
        public final Logger logger;
        public State state = State.BeforeBox;
        public long headerSize;
        public long boxSize;
        public final byte[] boxType = new byte[4];
        public final byte[] extendedType = new byte[16];
        public MoovBox moovBox;

        public BoxReader(ByteBufferChain chain, Logger logger) {
            this.chain = chain;
            this.logger = logger;
        }

        /**
         * The states follow a box header's layout: a 32-bit size, the 4-byte type, a 64-bit size
         * when the 32-bit size is 1, then the body.
         */
        public enum State {
            BeforeBox,
            AfterSize,
            AfterType,
            AfterExtendedSize,
            InBox
        }
    }

    public static class Box {

        /**
         * A box of this type carries a 16-byte extended type after its type, which readChildren
         * skips and counts as part of the header.
         */
        public static final byte[] UUID_TYPE = {'u', 'u', 'i', 'd'};

        public final List<Box> children = new ArrayList<>();

        /**
         * Compares classes by identity, so a subclass never matches its parent's entry; Box,
         * ContainerBox and VisualSampleEntry give null.
         */
        public static byte[] typeOf(Class<? extends Box> boxClass) {
            for (Map.Entry<String, Class<? extends Box>> entry : BOX_CLASSES.entrySet()) {
                if (entry.getValue() == boxClass) {
                    return entry.getKey().getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            return null;
        }

        /**
         * Reads the box's own fields from its body; a plain box keeps nothing.
         */
        void read(ByteBuffer body) throws ParseException {
        }

        void readChildren(ByteBuffer body) throws ParseException {
            // A header needs at least 8 bytes, for the size and the type; up to 7 trailing bytes
            // are left unread.
            while (body.remaining() >= 8) {
                long size = toUnsignedLong(body.getInt());
                byte[] type = new byte[4];
                body.get(type);
                int headerSize = 8;
                // A size of 1 means a 64-bit size follows the type, which makes the header 16
                // bytes.
                if (size == 1) {
                    size = body.getLong();
                    headerSize += 8;
                } else if (size == 0) {
                    // A size of 0 means the box runs to the end of its parent: with 100 bytes
                    // left, size becomes 108 and the body 100.
                    size = body.remaining() + headerSize;
                }
                if (Arrays.equals(type, UUID_TYPE)) {
                    body.position(body.position() + 16);
                    headerSize += 16;
                }
                // Rejects a size smaller than its own header, such as 4 against an 8-byte header,
                // and a body longer than what the parent has left; this also keeps the int cast
                // below in range.
                if (size < headerSize || size - headerSize > body.remaining()) {
                    throw new ParseException("box size " + size + " does not fit its parent");
                }
                // Each child reads only its own slice, so a child cannot consume its siblings'
                // bytes.
                children.add(newBox(type, take(body, (int) (size - headerSize))));
            }
        }
    }

    /**
     * A box that holds nothing but other boxes.
     */
    public static class ContainerBox extends Box {

        @Override
        void read(ByteBuffer body) throws ParseException {
            readChildren(body);
        }
    }

    public static class MoovBox extends ContainerBox {
    }

    public static class TrackBox extends ContainerBox {
    }

    public static class MediaBox extends ContainerBox {
    }

    public static class MediaInformationBox extends ContainerBox {
    }

    public static class SampleTableBox extends ContainerBox {
    }

    public static class MovieHeaderBox extends Box {

        public long timescale;
        public long duration;

        @Override
        void read(ByteBuffer body) {
            // Byte 0 is the full-box version and bytes 1 to 3 are the flags, so the timescale sits
            // at 4 + 4 + 4 = 12 in version 0 and at 4 + 8 + 8 = 20 in version 1.
            int version = body.get(0);
            // version 1 has 64-bit creation and modification times
            body.position(version == 1 ? 20 : 12);
            timescale = toUnsignedLong(body.getInt());
            duration = version == 1 ? body.getLong() : toUnsignedLong(body.getInt());
        }
    }

    /**
     * mdhd has mvhd's layout up to the duration.
     */
    public static class MediaHeaderBox extends MovieHeaderBox {
    }

    public static class HandlerBox extends Box {

        public final byte[] handlerType = new byte[4];

        @Override
        void read(ByteBuffer body) {
            // Skips the version, the flags and a 4-byte predefined field to reach the handler
            // type.
            body.position(8);
            body.get(handlerType);
        }
    }

    public static class SampleDescriptionBox extends Box {

        @Override
        void read(ByteBuffer body) throws ParseException {
            // Skips the version, the flags and the entry count; the entries follow as child boxes
            // such as avc1 or mp4a.
            body.position(8);
            readChildren(body);
        }
    }

    public static class VisualSampleEntry extends Box {

        public int width;
        public int height;

        @Override
        void read(ByteBuffer body) throws ParseException {
            // 24 bytes: the 8-byte sample entry header, which holds reserved bytes and the data
            // reference index, then 16 predefined and reserved bytes.
            body.position(24);
            // The mask reads the 16-bit value as unsigned, so 0x8000 gives 32768 rather than
            // -32768.
            width = body.getShort() & 0xffff;
            height = body.getShort() & 0xffff;
            // 78 is the end of the fixed fields (resolutions, frame count, compressor name,
            // depth); child boxes such as avcC come after it.
            body.position(78);
            readChildren(body);
        }
    }

    public static class AvcSampleEntry extends VisualSampleEntry {
    }

    public static class AvcConfigurationBox extends Box {

        public byte[][] sps;
        public byte[][] pps;
        public int profile;
        public int level;

        @Override
        void read(ByteBuffer body) {
            // Absolute gets: byte 1 is the profile and byte 3 the level; byte 4 holds the NAL
            // length size, which is not kept.
            profile = body.get(1) & 0xff;
            level = body.get(3) & 0xff;
            body.position(5);
            // Only the low 5 bits give the SPS count, so 0xE1 means one SPS; the relative gets
            // read all the SPS bytes before the PPS count byte, so their order matters.
            sps = readParameterSets(body, body.get() & 0x1f);
            pps = readParameterSets(body, body.get() & 0xff);
        }

        private static byte[][] readParameterSets(ByteBuffer body, int count) {
            byte[][] sets = new byte[count][];
            for (int i = 0; i < count; i++) {
                // Each set has a 16-bit unsigned length before its bytes; a count of 0 gives an
                // empty array.
                sets[i] = new byte[body.getShort() & 0xffff];
                body.get(sets[i]);
            }
            return sets;
        }
    }

    public static class AudioSampleEntry extends Box {

        public int sampleRate;
        public int channelCount;

        @Override
        void read(ByteBuffer body) throws ParseException {
            // The channel count sits after the 8-byte sample entry header and 8 reserved bytes.
            body.position(16);
            channelCount = body.getShort() & 0xffff;
            // Skips the sample size and reserved fields to reach the rate; the unsigned shift
            // keeps rates of 32768 Hz and above positive, so 48000 << 16, which is negative as an
            // int, shifts back to 48000.
            body.position(24);
            // 16.16 fixed point
            sampleRate = body.getInt() >>> 16;
            readChildren(body);
        }
    }

    public static class Mp4aSampleEntry extends AudioSampleEntry {
    }

    public static class EsdsBox extends Box {

        public Descriptor descriptor;

        @Override
        void read(ByteBuffer body) {
            // Skips the full-box version and flags; the rest of the body is one top-level
            // descriptor.
            body.position(4);
            descriptor = readDescriptor(body);
        }

        /**
         * Reads one descriptor (ISO/IEC 14496-1) with the descriptors inside it.
         */
        private static Descriptor readDescriptor(ByteBuffer buffer) {
            int tag = buffer.get() & 0xff;
            int size = 0;
            int sizeByte;
            // The size takes 7 bits from each byte for as long as the high bit is set: 0x81 0x05
            // gives 1 * 128 + 5 = 133.
            do {
                sizeByte = buffer.get() & 0xff;
                size = size << 7 | sizeByte & 0x7f;
            } while ((sizeByte & 0x80) != 0);
            // The descriptor is parsed only within its own size, and buffer moves on to whatever
            // follows it.
            ByteBuffer body = take(buffer, size);
            Descriptor descriptor;
            if (tag == 3) {
                // ES_Descriptor: ES_ID, then flags for the optional fields before its descriptors
                descriptor = new Descriptor();
                body.position(2);
                int flags = body.get();
                // 0x80 marks a 2-byte ES_ID this stream depends on, 0x40 a URL preceded by a
                // 1-byte length, and 0x20 a 2-byte OCR stream ID; each field that is present is
                // skipped.
                if ((flags & 0x80) != 0) {
                    body.position(body.position() + 2);
                }
                if ((flags & 0x40) != 0) {
                    body.position(body.position() + (body.get() & 0xff));
                }
                if ((flags & 0x20) != 0) {
                    body.position(body.position() + 2);
                }
            } else if (tag == 4) {
                descriptor = new DecoderConfigDescriptor();
                // 13 fixed bytes: object type, stream type, a 24-bit buffer size, and 32-bit
                // maximum and average bit rates; nested descriptors follow.
                body.position(13);
            } else if (tag == 5) {
                DecoderSpecificInfo info = new DecoderSpecificInfo();
                info.data = new byte[size];
                body.get(info.data);
                return info;
            } else {
                return new Descriptor();
            }
            // Each remaining byte must belong to a nested descriptor; a stray trailing byte makes
            // the size read run out, and newBox reports that as a truncated box.
            while (body.hasRemaining()) {
                descriptor.children.add(readDescriptor(body));
            }
            return descriptor;
        }

        public static class Descriptor {

            public final List<Descriptor> children = new ArrayList<>();
        }

        public static class DecoderConfigDescriptor extends Descriptor {
        }

        public static class DecoderSpecificInfo extends Descriptor {

            public byte[] data;
        }
    }

    /**
     * A full box whose entries, after the entry count, are 32-bit values.
     */
    public static class TableBox extends Box {

        public int[] values;

        @Override
        void read(ByteBuffer body) {
            // Skips the version, the flags and the 32-bit entry count.
            body.position(8);
            readValues(body);
        }

        void readValues(ByteBuffer body) {
            // The count comes from the bytes left, not from the stored entry count, so 1 to 3
            // trailing bytes are dropped; ByteBuffer's default big-endian order matches the file.
            values = new int[body.remaining() / 4];
            body.asIntBuffer().get(values);
        }
    }

    /**
     * stts: pairs of sample count and sample delta.
     */
    public static class TimeToSampleBox extends TableBox {
    }

    /**
     * ctts: pairs of sample count and composition offset.
     */
    public static class CompositionOffsetBox extends TableBox {
    }

    /**
     * stss: the numbers, from 1, of the sync samples.
     */
    public static class SyncSampleBox extends TableBox {
    }

    /**
     * stsc: triples of first chunk (from 1), samples per chunk and sample description index.
     */
    public static class SampleToChunkBox extends TableBox {
    }

    /**
     * stco: each chunk's offset in the file.
     */
    public static class ChunkOffsetBox extends TableBox {
    }

    /**
     * stsz: one size for every sample, or where that is 0, a size for each.
     */
    public static class SampleSizeBox extends TableBox {

        public int sampleSize;
        public int sampleCount;

        @Override
        void read(ByteBuffer body) {
            // After the version and flags come the fixed sample size and the sample count; the
            // per-sample sizes, present when the fixed size is 0, fill values.
            body.position(4);
            sampleSize = body.getInt();
            sampleCount = body.getInt();
            readValues(body);
        }
    }
}
