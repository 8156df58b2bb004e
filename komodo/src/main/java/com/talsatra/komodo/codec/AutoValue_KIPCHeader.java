/*
 * Immutable value holding a KIPC header's byte order, its uninterpreted fourth header byte and the
 * payload size. equals and hashCode compare these values against any KIPCHeader.
 */
package com.talsatra.komodo.codec;

import java.nio.ByteOrder;

final class AutoValue_KIPCHeader extends KIPCHeader {

  private final ByteOrder byteOrder;
  private final byte fourthHeaderByte;
  private final int size;

  AutoValue_KIPCHeader(
      ByteOrder byteOrder,
      byte fourthHeaderByte,
      int size) {
    // Only byteOrder is an object, so only it needs a null check. equals and hashCode later use it
    // without testing for null.
    if (byteOrder == null) {
      throw new NullPointerException("Null byteOrder");
    }
    this.byteOrder = byteOrder;
    this.fourthHeaderByte = fourthHeaderByte;
    this.size = size;
  }

  @Override
  public ByteOrder getByteOrder() {
    return byteOrder;
  }

  @Override
  public byte getFourthHeaderByte() {
    return fourthHeaderByte;
  }

  @Override
  public int getSize() {
    return size;
  }

  @Override
  public String toString() {
    return "KIPCHeader{"
        + "byteOrder=" + byteOrder + ", "
        + "fourthHeaderByte=" + fourthHeaderByte + ", "
        + "size=" + size
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof KIPCHeader) {
      KIPCHeader that = (KIPCHeader) o;
      return (this.byteOrder.equals(that.getByteOrder()))
          && (this.fourthHeaderByte == that.getFourthHeaderByte())
          && (this.size == that.getSize());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each field is folded in by multiplying by 1000003 and then XORing, so field order matters.
    // The byte is sign-extended to int before the XOR.
    h$ *= 1000003;
    h$ ^= byteOrder.hashCode();
    h$ *= 1000003;
    h$ ^= fourthHeaderByte;
    h$ *= 1000003;
    h$ ^= size;
    return h$;
  }

}
