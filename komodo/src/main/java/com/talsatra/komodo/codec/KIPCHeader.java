package com.talsatra.komodo.codec;

import com.talsatra.komodo.api.AutoGson;
import com.google.auto.value.AutoValue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.nio.ByteOrder;

import komodo.shaded.com.google.common.base.Preconditions;

@AutoGson
@AutoValue
public abstract class KIPCHeader {

  // 4 bytes of flags (byte order, two unused bytes, fourth header byte)
  // followed by a 4 byte message size
  public static final int HEADER_SIZE = 8;

  /**
   * Consumes exactly the 8 header bytes; the size is read in the order given by the first byte.
   */
  public static KIPCHeader from(ByteBuf bytes) {
    Preconditions.checkArgument(bytes.readableBytes() >= HEADER_SIZE);

    ByteOrder order = order(bytes.readByte());
    // skip two bytes
    bytes.skipBytes(2);
    // the fourth header byte is kept without being interpreted
    byte fourthHeaderByte = bytes.readByte();

    return new AutoValue_KIPCHeader(order, fourthHeaderByte, bytes.order(order).readInt());
  }

  /**
   * Only zero means big-endian; any other flag value is treated as little-endian.
   */
  public static ByteOrder order(byte b) {
    return b == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
  }

  public static KIPCHeader fromParts(ByteOrder order, byte fourthHeaderByte, int size) {
    return new AutoValue_KIPCHeader(order, fourthHeaderByte, size);
  }

  /**
   * The caller owns the returned 8-byte buffer and must release it.
   */
  ByteBuf asByteBuf(ByteOrder order) {
    ByteBuf bb = ByteBufAllocator.DEFAULT.buffer(HEADER_SIZE).order(order);
    writeTo(bb, order);
    return bb;
  }

  public void writeTo(ByteBuf out, ByteOrder order) {
    // The header must start the message, so the buffer has to be empty.
    Preconditions.checkArgument(out.writerIndex() == 0, "Writer index was not zero. Was: %s", out.writerIndex());
    // 0 for big endian, 1 for little endian
    out.writeByte(order == ByteOrder.BIG_ENDIAN ? 0 : 1);
    // two unused bytes, then the fourth header byte
    out.writeByte(0)
      .writeByte(0)
      .writeByte(getFourthHeaderByte());
    // The size is encoded in the given order even when out uses the other order, so it matches the
    // flag byte.
    KIPCUtils.writeInt(order, out, getSize());
  }

  public abstract ByteOrder getByteOrder();
  public abstract byte getFourthHeaderByte();
  public abstract int getSize();

  /**
   * Unlike writeTo, the flag and the size follow out's own order, and the writer index does not
   * move.
   */
  public void writeToOffset(ByteBuf out, int writeOffset) {

    out.setByte(writeOffset + 0, out.order() == ByteOrder.BIG_ENDIAN ? 0 : 1)
        .setByte(writeOffset + 1, 0)
        .setByte(writeOffset + 2, 0)
        .setByte(writeOffset + 3, getFourthHeaderByte())
        .setInt(writeOffset + 4, getSize());
  }
}
