/*
 * Streams the same payload encoding to an OutputStream, turning each int into bytes in the chosen
 * order and counting every byte written in pos. The begin and end hooks use that count to align
 * values on eight-byte boundaries, filling the gap with leading bytes of the order-specific header
 * array. Signals are rejected, and IOExceptions from the stream are rethrown unchecked.
 */
package com.talsatra.komodo.codec;

import com.talsatra.komodo.codec.types.Signal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

import komodo.shaded.com.google.common.base.Preconditions;
import komodo.shaded.com.google.common.primitives.Ints;

public class KPayloadEncoderOutputStream extends KPayloadEncoderBase {

    private static final byte[] BIG_ENDIAN_HEADER = new byte[] { -1, -1, -1, -3, 0, 0, 0, 1 };
    private static final byte[] LITTLE_ENDIAN_HEADER = new byte[] { -3, -1, -1, -1, 1, 0, 0, 0 };

    private final OutputStream buffer;
    /**
     * Bytes written so far through the two direct writers. Alignment is computed from this count
     * alone.
     */
    private long pos;

    public KPayloadEncoderOutputStream(OutputStream buffer, ByteOrder byteOrder) {
        super(byteOrder, byteOrder == ByteOrder.LITTLE_ENDIAN ? LITTLE_ENDIAN_HEADER : BIG_ENDIAN_HEADER);
        this.buffer = Preconditions.checkNotNull(buffer);
        this.pos = 0;
    }

    public static byte[] convertIntToBytes(int v, ByteOrder byteOrder) {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            return Ints.toByteArray(v);
        } else {
            // Reversing first makes Ints.toByteArray, which is big-endian, emit the low byte
            // first.
            return Ints.toByteArray(Integer.reverseBytes(v));
        }
    }

    @Override
    public void writeDirectInt(int v) {
        try {
            byte[] bytes = convertIntToBytes(v, this.byteOrder);
            this.buffer.write(bytes);
            this.pos += 4L;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void writeDirectByteArray(byte[] ba, int offset, int length) {
        try {
            this.buffer.write(ba, offset, length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.pos += length;
    }

    @Override
    public void writeKSignal(Signal s) {
        throw new IllegalArgumentException("Unsupported value type: Signal");
    }

    /**
     * Returns the number of bytes needed to reach the next multiple of eight; for example,
     * position 12 gives offset 4 and a gap of 4. On an exact multiple it returns 0, or a full 8
     * when allowAlignOnOffset0 is set.
     */
    private int gap(long position, boolean allowAlignOnOffset0) {
        int offsetWithinAlignment = (int) (position % ALIGNMENT);
        // should never be < 0 but just in case
        if (offsetWithinAlignment < 0) {
            offsetWithinAlignment += ALIGNMENT;
        }
        if (offsetWithinAlignment == 0) {
            return allowAlignOnOffset0 ? ALIGNMENT : 0;
        } else {
            return ALIGNMENT - offsetWithinAlignment;
        }
    }

    @Override
    public void begin() {
        // At position 0 this writes the whole eight-byte header, and any value that starts on a
        // boundary gets eight more bytes.
        this.writeAlign(true);
    }

    @Override
    public void end() {
        this.writeAlign(false);
    }

    private void writeAlign(boolean allowAlignOnOffset0) {
        int gap = gap(this.pos, allowAlignOnOffset0);
        if (gap > 0) {
            // The gap is at most eight, which matches the length of both header arrays.
            this.writeDirectByteArray(this.header, 0, gap);
        }
    }

    public long bytesWritten() {
        return this.pos;
    }

}
