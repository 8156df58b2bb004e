package com.talsatra.komodo.util;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Converts UUIDs to and from the 16 bytes that carry them on the wire, most significant long first.
 */
public final class UUIDUtils {
  private static final int UUID_LENGTH = 16;

  private UUIDUtils() {
  }

  /**
   * ByteBuffer is big-endian by default, so byte 0 is the top byte of the most significant long.
   */
  public static byte[] uuidToByteArray(UUID uuid) {
    return ByteBuffer.allocate(UUID_LENGTH)
        .putLong(uuid.getMostSignificantBits())
        .putLong(uuid.getLeastSignificantBits())
        .array();
  }

  public static UUID byteArrayToUUID(byte[] bytes) {
    // Arguments are evaluated left to right, so the first 8 bytes become the most significant
    // long. Bytes past 16 are ignored, and fewer than 16 throw BufferUnderflowException.
    final ByteBuffer buffer = ByteBuffer.wrap(bytes);
    return new UUID(buffer.getLong(), buffer.getLong());
  }
}
