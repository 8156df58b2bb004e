/*
 * Writes the payload encoding from KPayloadEncoderBase straight into a Netty ByteBuf, in the byte
 * order the buffer reports. Every value passed to writeK ends by zero-padding the buffer up to a
 * multiple of eight bytes, and header() writes the eight-byte HEADER array.
 */
package com.talsatra.komodo.codec;

import io.netty.buffer.ByteBuf;

import komodo.shaded.com.google.common.base.Preconditions;

public class KPayloadEncoder extends KPayloadEncoderBase {

    private static final byte[] HEADER = new byte[8];

    private final ByteBuf buffer;

    public KPayloadEncoder(ByteBuf buffer) {
        super(Preconditions.checkNotNull(buffer).order(), HEADER);
        this.buffer = buffer;
    }

    @Override
    protected void writeDirectByteArray(byte[] ba, int offset, int length) {
        this.buffer.writeBytes(ba, offset, length);
    }

    @Override
    public void writeDirectInt(int v) {
        this.buffer.writeInt(v);
    }

    @Override
    protected void end() {
        padToEightBytes(this.buffer);
    }

    public ByteBuf getByteBuf() {
        return this.buffer;
    }

    /**
     * Pads from the absolute writer index, not from the reader index. For example, writerIndex 13
     * gives pad 5, so the loop runs for i = 5, 6, 7 and leaves the index at 16. An index already
     * on a multiple of eight gets no padding.
     */
    static ByteBuf padToEightBytes(ByteBuf buffer) {
        int pad = buffer.writerIndex() % ALIGNMENT;
        if (pad > 0) {
            for (int i = pad; i < ALIGNMENT; ++i) {
                buffer.writeByte(0);
            }
        }
        return buffer;
    }

}
