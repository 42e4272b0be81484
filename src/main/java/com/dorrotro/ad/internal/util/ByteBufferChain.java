/*
 * Chunks sit in a deque in the order they were queued. Reads move position across chunk boundaries
 * and drop each chunk once position passes its end. seek and readSlice check their range against
 * position and limit and, when the range is out, return an error Result without moving. readInt,
 * readLong and read check nothing, so their callers must know the bytes are already there.
 */
package com.dorrotro.ad.internal.util;

import com.dorrotro.ad.internal.ErrorInfo;
import com.dorrotro.ad.internal.InternalErrorCode;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A file's bytes received so far, as chunks read front to back. position and limit are offsets
 * from the file's head; chunks wholly behind position are dropped.
 */
public class ByteBufferChain {

    /**
     * Reads assume the first chunk holds the byte at position, so chunks must be queued in file
     * order with no gaps.
     */
    public final Deque<Chunk> chunks = new ArrayDeque<>();
    public int position;
    public int limit;

    /**
     * Big-endian: the bytes 00 00 01 02 give 258.
     */
    public int readInt() {
        return (readByte() & 0xff) << 24 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 8 | (readByte() & 0xff);
    }

    public long readLong() {
        // The mask keeps a negative low word from setting all 32 high bits; without it, a low word
        // of 0xFFFFFFFF would turn the whole result into -1.
        return (long) readInt() << 32 | (readInt() & 0xffffffffL);
    }

    public void read(byte[] dst) {
        for (int i = 0; i < dst.length; i++) {
            dst[i] = readByte();
        }
    }

    public Result seek(int newPosition) {
        // Only forward moves are allowed, since chunks behind position may already be gone.
        if (newPosition < position) {
            return Results.error(new ErrorInfo(InternalErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_BACKWARD, String.format("mPosition: %d, mLimit: %d, newPosition: %d", position, limit, newPosition)));
        }
        if (newPosition > limit) {
            return Results.error(new ErrorInfo(InternalErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_LARGE, String.format("mPosition: %d, mLimit: %d, newPosition: %d", position, limit, newPosition)));
        }
        position = newPosition;
        dropReadChunks();
        return Results.ok();
    }

    /**
     * The next size bytes, in the chunk's own array where they lie in one chunk, else in a copy.
     */
    public Result readSlice(int size) {
        // Errors leave position unchanged, so the same call can succeed once limit covers the
        // range.
        if (position + size > limit) {
            return Results.error(new ErrorInfo(InternalErrorCode.BYTE_BUFFER_CHAIN_GET_PRECONDITION_NOT_SATISFIED_RANGE_NO_ENOUGH_DATA, String.format("mPosition: %d, mLimit: %d, size: %d", position, limit, size)));
        }
        Chunk first = chunks.peekFirst();
        // No copy is made when the whole range lies in the first chunk: a first chunk at file
        // offset 4096 with offsetInData 0 and a position of 5000 gives a slice at offset 904.
        if (first != null && position + size <= first.offsetInFile + first.size) {
            Slice slice = new Slice(first.data, first.offsetInData + position - first.offsetInFile);
            position += size;
            dropReadChunks();
            return Result.ofValue(slice);
        }
        // A range that crosses chunks, or a size of 0 with no chunks queued, goes into a fresh
        // array; the limit check above keeps readByte from running out of chunks.
        byte[] copy = new byte[size];
        read(copy);
        return Result.ofValue(new Slice(copy, 0));
    }

    private byte readByte() {
        Chunk chunk = chunks.getFirst();
        byte value = chunk.data[chunk.offsetInData + position - chunk.offsetInFile];
        position++;
        dropReadChunks();
        return value;
    }

    private void dropReadChunks() {
        while (!chunks.isEmpty() && chunks.peekFirst().offsetInFile + chunks.peekFirst().size <= position) {
            chunks.removeFirst();
        }
    }

    public static class Chunk {

        public final byte[] data;
        public final int offsetInData;
        public final int size;
        public final int offsetInFile;

        public Chunk(byte[] data, int offsetInData, int size, int offsetInFile) {
            this.data = data;
            this.offsetInData = offsetInData;
            this.size = size;
            this.offsetInFile = offsetInFile;
        }
    }

    public static class Slice {

        public final byte[] data;
        public final int offset;

        public Slice(byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }
    }
}
