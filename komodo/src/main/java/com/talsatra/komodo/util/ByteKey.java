/*
 * Wraps a byte array so maps and sets compare keys by content, with a hex toString.
 */
package com.talsatra.komodo.util;

import java.util.Arrays;

import javax.annotation.concurrent.Immutable;

/**
 * A byte array compared by value, for use as a map key.
 */
@Immutable
public final class ByteKey {
  private final byte[] bytes;

  public ByteKey(byte[] bytes) {
    // Copies the array, so later changes to the caller's array cannot change this key's hash while
    // it is in a map. A null array throws here.
    this.bytes = bytes.clone();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ByteKey && Arrays.equals(bytes, ((ByteKey) o).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("ByteKey{");
    for (byte b : bytes) {
      // Prints two lowercase hex digits per byte, negative bytes included, so the bytes {10, -1}
      // print as ByteKey{0aff}.
      sb.append(String.format("%02x", b));
    }
    return sb.append('}').toString();
  }
}
